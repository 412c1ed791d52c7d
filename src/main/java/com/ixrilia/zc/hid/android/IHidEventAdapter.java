package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;

/**
 * Interface for adapters receiving Human Interface Device (HID) hard button and joystick events.
 */
public interface IHidEventAdapter extends IStreamConnector {

    // Dialog ID field
    public static final int HID_DEVICE_CHECK_DIALOG_ID = 0xf001;

    /**
     * Prefixes for connector URIs; a trailing slash separates the prefix from the device part.
     */
    String URI_PREFIX_HID_GAMEPAD = "hid://gamepad/";
    String URI_PREFIX_HID_KEYBOARD = "hid://keyboard/";

    /**
     * e.g. KeyEvent.KEYCODE_BUTTON_L1
     */
    boolean onKeyDown(int keyCode, KeyEvent event);


    /**
     * e.g. KeyEvent.KEYCODE_BUTTON_L1
     */
    boolean onKeyUp(int keyCode, KeyEvent event);

    /**
     * occurs when the User operates their joystick
     */
    boolean onGenericMotionEvent(MotionEvent event);

    /**
     * Redeclared from IStreamConnector so callers through this type see that connect may throw
     * IOException.
     */
    @Override
    public void connect() throws IOException;

}
