/*
 * Bridges a game controller library's listener callbacks to native game code. The constructor
 * registers this object as status, button and joystick listener on one Controller and builds a
 * ControllerAndroidUi around it; openSetup and startConnectionProcess just delegate to that UI.
 * Button and joystick events are copied into locals and handed to glView.queueEvent as Runnables
 * that call the native functions, rather than calling them directly. A connect event acquires a
 * screen wake lock that the disconnect event releases, so connected must run before disconnected.
 */
package com.BelvoNix.BeyondYnthXmas;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.ixrilia.zc.Configuration;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.ui.android.ControllerAndroidUi;

public class BYIxriliaSupport implements IButtonListener, IJoystickListener, IStatusListener
{
    Controller controller = new Controller(1);
    ControllerAndroidUi controllerUi;
    /**
     * Null until connected runs, and set back to null by disconnected; each connect creates a
     * fresh lock and overwrites this field.
     */
    PowerManager.WakeLock wakeLock;

    // Native functions
    static native void nativeButtonPressed(int buttonIndex, boolean pressed); 
    static native void nativeJoystickMoved(int x, int y);
    /**
     * Called once per connect event, after the wake lock has been acquired.
     */
    private static native void nativeIxriliaDidConnect();

    
    public BYIxriliaSupport()
    {
        controller.addStatusListener(this);
        controller.addButtonListener(this);
        controller.addJoystickListener(this);

        // The UI gets the same controller whose listeners were just registered, so its menu and
        // connection process drive the events handled below.
        controllerUi = new ControllerAndroidUi(BeyondYnthXmas.getAppContext(), controller);
    }

    /**
     * BEGIN IButtonListener implementation
     */
    public void buttonPressed(ButtonEvent evt)
    {
        // The ID is copied into a final local so the anonymous Runnable can capture it; the native
        // call only happens later, when glView's queue runs the Runnable.
        final int buttonID = evt.getButtonID();
        BeyondYnthXmas.instance.glView.queueEvent(new Runnable() {
          public void run() {
            nativeButtonPressed(buttonID, true);
          }});
    }

    public void buttonReleased(ButtonEvent evt)
    {
        final int buttonID = evt.getButtonID();
        BeyondYnthXmas.instance.glView.queueEvent(new Runnable() {
          public void run() {
            // The same native function with false marks a release, so native code pairs press and
            // release by button ID.
            nativeButtonPressed(buttonID, false);
          }});
    }
    /**
     * END IButtonListener implementation
     */


    /**
     * BEGIN IJoystickListener implementation
     */
    public void joystickMoved(JoystickEvent evt)
    {
        // Both axes are scaled into the range -100 to 100 before being queued for native code.
        final int scaledX = evt.getScaledX(-100, 100);
        final int scaledY = evt.getScaledY(-100, 100);
        BeyondYnthXmas.instance.glView.queueEvent(new Runnable() {
          public void run() {
            nativeJoystickMoved(scaledX, scaledY);
          }});
    }
    /**
     * END IJoystickListener implementation
     */


    /**
     * BEGIN IStatusListener implementation
     */
    public void connected(ControllerEvent evt)
    {
        Controller contr = evt.getController();
        Configuration conf = contr.getConfiguration();

        this.log("Connected to controller:");
        this.log("Num Buttons=" + conf.getButtonCount());
        this.log("Num Joysticks=" + conf.getJoystickCount());
        
        PowerManager pm = (PowerManager)BeyondYnthXmas.getAppContext().getSystemService(Context.POWER_SERVICE); 
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the controller
        // stays connected.
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"beyondynthxmas");
        this.wakeLock.acquire();

        nativeIxriliaDidConnect();
    }

    public void batteryUpdate(BatteryEvent evt)
    {
        // Battery levels are only logged; nothing else reacts to them.
        this.log("Battery Update: cur=" + evt.getCurrentLevel() + ", max=" + evt.getMaximumLevel() + ", warn=" + evt.getWarningLevel() + ", min=" + evt.getMinimumLevel());
    }

    public void disconnected(DisconnectEvent evt)
    {
        this.log("Disconnected from controller: " + ( evt.isUnexpected() ? "unexpected" : "expected" ) );
        if( evt.isUnexpected() == true )
            this.log("unexpected disconnect occurs");
        
        // This release depends on connected having set wakeLock first; clearing the field
        // afterwards marks that no lock is held.
        this.wakeLock.release();
        this.wakeLock = null;
    }
    /**
     * END IStatusListener implementation
     */


    protected String getButtonName(ButtonEvent evt)
    {
        int actionForButton = evt.getButtonGameAction();
        int idOfButton = evt.getButtonID();
        Configuration conf = evt.getController().getConfiguration();
        // For a button with ID 3 and action GAME_FIRE the result reads "button
        // id=3,label=<label>,action=GAME_FIRE"; the switch below appends the action name.
        String stringToReturn = "button id="+idOfButton+",label="+conf.getButtonLabel(idOfButton)+",action=";
        switch( actionForButton )
        {
        case Controller.GAME_UP:
            stringToReturn += "GAME_UP";
            break;
            
        case Controller.GAME_DOWN:
            stringToReturn += "GAME_DOWN";
            break;
            
        case Controller.GAME_LEFT:
            stringToReturn += "GAME_LEFT";
            break;
            
        case Controller.GAME_RIGHT:
            stringToReturn += "GAME_RIGHT";
            break;
            
        case Controller.GAME_FIRE:
            stringToReturn += "GAME_FIRE";
            break;
            
        case Controller.GAME_A:
            stringToReturn += "GAME_A";
            break;
            
        case Controller.GAME_B:
            stringToReturn += "GAME_B";
            break;
            
        case Controller.GAME_C:
            stringToReturn += "GAME_C";
            break;
            
        case Controller.GAME_D:
            stringToReturn += "GAME_D";
            break;
            
        default:
            // Any action value not matched above, including unmapped buttons, is reported as
            // GAME_UNKNOWN.
            stringToReturn += "GAME_UNKNOWN";
            break;
        }
        
        return stringToReturn;
    }


    protected void log(String msg)
    {
        // All messages from this class go to verbose level under one tag, so they can be filtered
        // together.
        Log.v("BY Ixrilia support", msg);
    }

    public void openSetup()
    {
        this.controllerUi.showControllerMenu();
    }
    

    public void startConnectionProcess()
    {
        this.controllerUi.startConnectionProcess();
    }
}
