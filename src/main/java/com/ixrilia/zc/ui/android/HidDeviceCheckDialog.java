/*
 * Shows a dialog that reads key presses from one HID device to decide whether it acts as a
 * keyboard or in arcade mode. waitForUserChoice blocks its caller: it stores the device id and
 * resets the static fields, posts showDialog to the main looper, and polls every 500 ms until
 * doChecking becomes false. The dialog's key handler sets checkResult and calls requestDismiss,
 * which removes the dialog and clears doChecking. Dismissing the dialog any other way also clears
 * doChecking but leaves checkResult at 0, which the waiter turns into an IOException.
 */
package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IxriliaActivityManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.io.IOException;

public class HidDeviceCheckDialog extends AlertDialog {

	static final int	RESULT_KEYBOARD	= 1;

	static final int	RESULT_ARCADE	= 2;

	static volatile boolean	doChecking		= false;

	static volatile int	checkResult		= 0;

	static int			keyDeviceId		= 0;

	private int			prevKey, keyUp, keyDown, keyCount;

	// Pairs of keys which, pressed one after the other, identify an arcade mode device
	public static final int[][] mArcadeKeySet = {
		{ KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E },
		{ KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_C },
		{ KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Z },
		{ KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Q },
		{ KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_T },
		{ KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_R },
		{ KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_F },
		{ KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_N },
		{ KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_M },
		{ KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_P },
		{ KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_G },
		{ KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_V },
	};

	/**
	 * Returns true when this key completes a pair whose first key is prevKey. On a match prevKey
	 * is left unchanged; otherwise it becomes this key. Example: W then E matches, while W then D
	 * stores D, so a following C matches.
	 */
	private final boolean checkArcadeKey(int key) {
		boolean result = true;
		for (int[] keys : mArcadeKeySet) {
			if (prevKey == keys[0] && key == keys[1]) {
				return result;
			}
		}
		prevKey = key;
		result = false;
		return result;
	}

	/**
	 * Returns null unless an activity is registered and a check is in progress, so the dialog is
	 * only built while waitForUserChoice is waiting.
	 */
	public static final HidDeviceCheckDialog create(Context context) {
		if (IxriliaActivityManager.getActivity() != null && doChecking == true) {
			return new HidDeviceCheckDialog(context);
		} else {
			return null;
		}
	}
	
	public static final void requestDismiss() {
		Activity activity = IxriliaActivityManager.getActivity();
		if (activity != null) {
			activity.removeDialog(IHidEventAdapter.HID_DEVICE_CHECK_DIALOG_ID);
		}
		doChecking = false;
	}

	/**
	 * Returns true for arcade and false for keyboard. A missing activity, an interruption, a
	 * change of activity during the wait, or a dismissal without a result all raise IOException.
	 * The finally block resets the static fields, so a later check starts from zeroed values.
	 */
	public static final boolean waitForUserChoice(int deviceId) throws IOException {
		boolean result = true;
		final Activity activity = IxriliaActivityManager.getActivity();
		if (activity == null) {
			throw new IOException();
		}
		try {
			HidDeviceCheckDialog.keyDeviceId = deviceId;
			HidDeviceCheckDialog.checkResult = 0;
			HidDeviceCheckDialog.doChecking = true;
			new Handler(activity.getMainLooper()).post(new Runnable() {
				public void run() {
					activity.showDialog(IHidEventAdapter.HID_DEVICE_CHECK_DIALOG_ID);
				}
			});
			while (doChecking) {
				Thread.sleep(500);
			}
			if (activity != IxriliaActivityManager.getActivity()) {
				throw new IOException();
			}
			if (checkResult == 0) {
				throw new IOException();
			}
			result = (checkResult == RESULT_ARCADE);
		} catch (InterruptedException e) {
			throw new IOException();
		} finally {
			doChecking = false;
			keyDeviceId = 0;
			checkResult = 0;
		}
		return result;
	}

	private final OnDismissListener mOnDismissListener = new OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			doChecking = false;
		}
	};
	
	private HidDeviceCheckDialog(Context context) {
		super(context);
		Strings strings = Strings.getStrings();
		setTitle(strings.get(31));
		setMessage(strings.get(32));
		setOnDismissListener(mOnDismissListener);
	}

	/**
	 * Back is consumed without reaching the superclass, so it cannot close the dialog. Keys from
	 * other devices, or any key when no device id is set, go straight to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			result = true;
		} else {
			if (keyDeviceId != 0 && event.getDeviceId() == keyDeviceId) {
				switch (event.getAction()) {
					case KeyEvent.ACTION_DOWN: {
						keyDown = event.getKeyCode();
					}
					break;
					case KeyEvent.ACTION_UP: {
						if (keyDown != 0) {
							keyUp = event.getKeyCode();
						}
					}
					break;
				}
				// A press counts only when its up event matches its down event. Enter means
				// keyboard and a completed arcade pair means arcade. On the third counted press
				// the dialog closes whether or not a result was found, and without a result
				// checkResult stays 0.
				if (keyUp != 0) {
					if (keyUp == keyDown) {
						if (keyDown == KeyEvent.KEYCODE_ENTER) {
							checkResult = RESULT_KEYBOARD;
							requestDismiss();
						} else if (checkArcadeKey(keyUp)) {
							checkResult = RESULT_ARCADE;
							requestDismiss();
						}
						if (++keyCount > 2) {
							requestDismiss();
						}
					}
					keyDown = keyUp = 0;
				}
			}
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

}
