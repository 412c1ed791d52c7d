package com.ixrilia.zc.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IxriliaActivityManager;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.MessageDialogState;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.StateManager;
import com.ixrilia.zc.ui.UserChoiceState;

/**
 * Shows the controller menus of a StateManager as dialogs on the running activity and moves the
 * states on: choices and buttons when the user presses them, processing states once their worker
 * is done, messages with a timeout once it ends. Runs on the UI thread.
 */
public class ControllerAndroidUi implements DialogInterface.OnClickListener, Runnable, IStatusListener {

    private static final long POLL_MS = 100;

    private final StateManager stateManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    public ControllerAndroidUi(Context context, Controller controller) {
        stateManager = StateManager.getStateManager(controller, AndroidApplicationStorage.getStorage(context));
        controller.addStatusListener(this);
    }

    public void showControllerMenu() {
        State state = stateManager.getCurrentState();
        if (state instanceof HiddenState) {
            show(((HiddenState) state).showMenu());
        }
    }

    public void startConnectionProcess() {
        State state = stateManager.getCurrentState();
        if (state instanceof HiddenState) {
            show(((HiddenState) state).startConnectionProcess());
        }
    }

    /**
     * Replaces the dialog by the one of the given state; the hidden state shows none.
     */
    private void show(State state) {
        handler.removeCallbacks(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (state instanceof HiddenState) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(IxriliaActivityManager.getActivity())
                .setTitle(state.getTitle())
                .setCancelable(false);
        if (state instanceof UserChoiceState) {
            UserChoiceState choice = (UserChoiceState) state;
            builder.setItems(choice.getChoiceList(), this)
                    .setNegativeButton(choice.getBackCommandMessage(), this);
        } else if (state instanceof ProcessingDialogState) {
            ProcessingDialogState processing = (ProcessingDialogState) state;
            builder.setMessage(processing.getMessage());
            if (processing.isCancelable()) {
                builder.setNegativeButton(Strings.getStrings().get(6), this);
            }
            handler.postDelayed(this, POLL_MS);
        } else {
            MessageDialogState message = (MessageDialogState) state;
            builder.setMessage(message.getMessage())
                    .setPositiveButton(Strings.getStrings().get(7), this);
            if (message.getTimeoutMS() >= 0) {
                handler.postDelayed(this, message.getTimeoutMS());
            }
        }
        dialog = builder.show();
    }

    /**
     * The user picked a choice (which >= 0) or pressed the dialog's button.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        State state = stateManager.getCurrentState();
        if (which >= 0) {
            show(((UserChoiceState) state).select(which));
        } else if (state instanceof UserChoiceState) {
            show(((UserChoiceState) state).back());
        } else if (state instanceof ProcessingDialogState) {
            show(((ProcessingDialogState) state).cancel());
        } else {
            show(((MessageDialogState) state).close());
        }
    }

    /**
     * Posted for the states that move on by themselves: a message once its timeout ends, a
     * processing state once its worker is done (checked every POLL_MS).
     */
    public void run() {
        State state = stateManager.getCurrentState();
        if (state instanceof MessageDialogState) {
            show(((MessageDialogState) state).close());
        } else if (((ProcessingDialogState) state).isDone()) {
            show(((ProcessingDialogState) state).next());
        } else {
            handler.postDelayed(this, POLL_MS);
        }
    }

    public void connected(ControllerEvent event) {
    }

    /**
     * Comes on the controller's thread; a lost link is told to the user while no menu shows.
     */
    public void disconnected(DisconnectEvent event) {
        if (event.isUnexpected()) {
            handler.post(new Runnable() {
                public void run() {
                    State state = stateManager.getCurrentState();
                    if (state instanceof HiddenState) {
                        show(((HiddenState) state).showUnexpectedDisconnect());
                    }
                }
            });
        }
    }

    public void batteryUpdate(BatteryEvent event) {
    }
}
