package com.ixrilia.zc.util;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.util.Vector;

/**
 * Utility listener converting joystick events to button events. Listeners that
 * listen for button events and are not interested in joystick events can wrap
 * themselves and fool the physical controller to work as if it were a
 * controller with real buttons.
 * 
 */
public final class JoystickToButtonAdapter implements IJoystickListener {

    private final static int CENTER = 0;
    
    // The default "dead zone" (number from 1 to 99) for the joystick's *regions*, 
    // as proportion of the joystick's range.
    public static final int DEFAULT_DEAD_ZONE = 60;
    
    /*
     * This is the number value range used to scale the joystick's range in the JoystickEvent.getScaledX()
     * and JoystickEvent.getScaledY() methods used.
     */
    private final static int SCALE = 100;
                    
    private final Object eventListenerLock = new Object();
    private final int deadZone;

    private Vector buttonListenerList = null;
    private int lastXKey = CENTER;
    private int lastYKey = CENTER;

    public JoystickToButtonAdapter() {
        this(DEFAULT_DEAD_ZONE);
    }
    
    /**
     * The dead zone is the proportion of the joystick's range where no action is registered,
     * when converting joystick events into button events. It is expressed as a
     * positive integer number from 1 to 99 where 20 means 20%, 80 means 80%,
     * etc. The default value, in the default constructor, is 60.
     * 
     * @param deadZone The region size
     */
    public JoystickToButtonAdapter(final int deadZone) {
        // Values outside 1..99 are rejected because at 0 any tiny deflection presses, and at 100
        // or more the scaled value, at most 100, can never pass the strict threshold.
        if (deadZone < 1 || deadZone > 99) {
            throw new IllegalArgumentException();
        }
        this.deadZone = deadZone;
    }
    
    /**
     * The real button listeners are registered here. The events generated 
     * internally by this class will be relayed to these listeners.
     * 
     * @param lis The button listener to be notified.
     * @throws java.lang.NullPointerException if the argument is null.
     * @see #removeButtonListener(com.ixrilia.zc.event.IButtonListener) 
     */
    public void addButtonListener(final IButtonListener lis) {
        if (lis == null) {
            throw new NullPointerException();
        }
        synchronized (eventListenerLock) {
            // The Vector is created lazily on the first add; before that, firing and removal do
            // nothing.
            if (buttonListenerList == null) {
                buttonListenerList = new Vector(1);
            }
            // Duplicates are not checked, so a listener added twice gets each event twice.
            buttonListenerList.addElement(lis);
        }
    }

    /**
     * 
     * These internal events will be generated inside the joystickMoved() method, and then be 
     * delivered to any wrapped button listener. 
     */
    @Override
    public void joystickMoved(final JoystickEvent e) {
        // Button codes: 1 = up, 2 = down, 3 = left, 4 = right
        int position = e.getScaledX(-SCALE, SCALE);
        int newXKey;
        // Thresholds are strict: with the default 60, a scaled value of -60 through 60 stays
        // CENTER, -61 gives left (3) and 61 gives right (4). A larger dead zone needs a larger
        // deflection before a press.
        if (position < -deadZone) {
            newXKey = Controller.GAME_LEFT;
        } else if (position > deadZone) {
            newXKey = Controller.GAME_RIGHT;
        } else {
            newXKey = CENTER;
        }
        
        // Each axis is tracked on its own, so a diagonal can hold one X and one Y button pressed
        // at once. Moving straight from left to right past the dead zone gives a release of 3
        // followed by a press of 4, never two pressed X buttons.
        if (newXKey != lastXKey) {
            if (lastXKey != CENTER) {
                // -1 is passed as the second ButtonEvent argument for every synthetic event, so
                // listeners cannot tell these events apart by that value.
                fireButtonReleased(new ButtonEvent(e.getController(), -1, lastXKey));
            }
            // lastXKey is updated before the press is fired so the event carries the new key; the
            // release above must use the old value first.
            lastXKey = newXKey;
            if (newXKey != CENTER) {
                fireButtonPressed(new ButtonEvent(e.getController(), -1, lastXKey));
            }
        }
        
        position = e.getScaledY(-SCALE, SCALE);
        int newYKey = CENTER;
        if (position < -deadZone) {
            newYKey = Controller.GAME_UP;
        } else if (position > deadZone) {
            newYKey = Controller.GAME_DOWN;
        }
        
        if (newYKey != lastYKey) {
            if (lastYKey != CENTER) {
                fireButtonReleased(new ButtonEvent(e.getController(), -1, lastYKey));
            }
            lastYKey = newYKey;
            if (newYKey != CENTER) {
                fireButtonPressed(new ButtonEvent(e.getController(), -1, lastYKey));
            }
        }
    }

    /**
     * Deregisters real listeners.
     * 
     * @see #addButtonListener(com.ixrilia.zc.event.IButtonListener) 
     * @param lis the listener to be removed. 
     */
    public void removeButtonListener(final IButtonListener lis) {
        synchronized (eventListenerLock) {
            if (buttonListenerList != null) {
                buttonListenerList.removeElement(lis);
            }
        }
    }
    
    private void fireButtonPressed(final ButtonEvent evt) {
        // Listeners are called while holding the lock, so a listener that adds or removes
        // listeners from another thread blocks until delivery ends. Removal from the same thread
        // during delivery shifts indices and can skip a listener.
        synchronized (eventListenerLock) {
            if (buttonListenerList != null) {
                for (int i = 0; i < buttonListenerList.size(); ++i) {
                    ((IButtonListener) buttonListenerList.elementAt(i)).buttonPressed(evt);
                }
            }
        }
    }

    private void fireButtonReleased(final ButtonEvent evt) {
        synchronized (eventListenerLock) {
            if (buttonListenerList != null) {
                for (int i = 0; i < buttonListenerList.size(); ++i) {
                    ((IButtonListener) buttonListenerList.elementAt(i)).buttonReleased(evt);
                }
            }
        }
    }

}
