/*
 * Checks that JoystickToButtonAdapter turns stick positions into direction press and release
 * events. A listener records each event as text, one adapter is fed a series of moves, and the
 * recorded list is compared with the expected order.
 */
package com.ixrilia.zc.util;

import static org.junit.Assert.assertEquals;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.JoystickEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class JoystickToButtonAdapterTest {

    /**
     * Filled by the listener in the order the adapter reports events; the assertion compares its
     * toString form.
     */
    private final List<String> events = new ArrayList<>();
    private final Controller controller = new Controller(1);

    @Test
    public void deflectionsPastTheDeadZonePressAndReleaseDirections() {
        JoystickToButtonAdapter adapter = new JoystickToButtonAdapter();
        adapter.addButtonListener(new IButtonListener() {
            public void buttonPressed(ButtonEvent e) {
                events.add("press " + e.getButtonGameAction());
            }

            public void buttonReleased(ButtonEvent e) {
                events.add("release " + e.getButtonGameAction());
            }
        });
        move(adapter, 70, 0); // 55 of 100: inside the dead zone
        move(adapter, 127, 0);
        move(adapter, -128, 0);
        // Negative y is expected to press UP, after LEFT is released.
        move(adapter, 0, -128);
        // The expected list handles x before y here: RIGHT is pressed, then UP is released and
        // DOWN pressed.
        move(adapter, 127, 127);
        move(adapter, 0, 0);
        assertEquals("[press " + Controller.GAME_RIGHT + ", release " + Controller.GAME_RIGHT
                + ", press " + Controller.GAME_LEFT + ", release " + Controller.GAME_LEFT
                + ", press " + Controller.GAME_UP + ", press " + Controller.GAME_RIGHT
                + ", release " + Controller.GAME_UP + ", press " + Controller.GAME_DOWN
                + ", release " + Controller.GAME_RIGHT + ", release " + Controller.GAME_DOWN + "]",
                events.toString());
    }

    /**
     * Every move uses the same controller and axis bounds, so only the position changes between
     * calls.
     */
    private void move(JoystickToButtonAdapter adapter, int x, int y) {
        adapter.joystickMoved(new JoystickEvent(controller, 0, x, y, -128, 127, -128, 127));
    }
}
