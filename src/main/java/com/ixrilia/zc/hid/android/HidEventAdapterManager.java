/*
 * Sends Android key and motion events to every adapter in a list that the concrete subclass
 * supplies through getAdapters, and reports whether any adapter consumed the event. The single
 * shared instance is an AndroidHidEventAdapterManagerImpl created when the class loads. Each
 * dispatch locks the adapter list while looping over it. Key events reach adapters only if they
 * carry FLAG_FROM_SYSTEM and are down or up actions.
 */
package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.AndroidHidEventAdapterManagerImpl;

import java.util.List;

/**
 * Singleton class for dispatching HID key and motion events to the registered event adapters.
 *
 */
public abstract class HidEventAdapterManager {

    // singleton instance of this class
    private static final HidEventAdapterManager singleton_ =
            new AndroidHidEventAdapterManagerImpl();

    // get a reference to the singleton for all developer use
    public static HidEventAdapterManager getInstance() {
        return singleton_;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent evt) {
        boolean handled = false;

        List adapters = getAdapters();
        // Locks the list object itself, so the loop excludes any other code that synchronizes on
        // the same list.
        synchronized (adapters) {
            final int size = adapters.size();
            // Every adapter gets the event even after one handles it, so adapters returning false,
            // true, false give true.
            for (int i = 0; i < size; i++) {
                IHidEventAdapter a = (IHidEventAdapter) adapters.get(i);
                if (a.onGenericMotionEvent(evt)) {
                    handled = true;
                }
            }
        }
        return handled;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        // Key events without FLAG_FROM_SYSTEM skip all adapters and return false.
        if ((event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) != 0) {
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                List adapters = getAdapters();
                synchronized (adapters) {
                    final int size = adapters.size();

                    for (int i = 0; i < size; i++) {
                        IHidEventAdapter a = (IHidEventAdapter) adapters.get(i);
                        if (a.onKeyDown(event.getKeyCode(), event)) {
                            handled = true;
                        }
                    }
                }
                break;

            case KeyEvent.ACTION_UP:
                // Reuses the variable declared in the ACTION_DOWN case, which shares the switch
                // block's scope but is unassigned on this path.
                adapters = getAdapters();
                synchronized (adapters) {
                    final int size = adapters.size();
                    for (int i = 0; i < size; i++) {
                        IHidEventAdapter a = (IHidEventAdapter) adapters.get(i);
                        if (a.onKeyUp(event.getKeyCode(), event)) {
                            handled = true;
                        }
                    }
                }
                break;

            default:
                // Don't handle ACTION_MULTIPLE keystrokes
                break;
            }
        }
        return handled;
    }

    // abstract function for accessing the list of active adapters
    abstract protected List getAdapters();
}
