package com.ixrilia.zc.hid.android;

import java.util.List;
import java.util.Set;

/**
 * Configuration of a Human Interface Device (HID) providing hard button and joystick events.
 *
 */
public abstract class HidEventConfigure {

    /**
     * Values returned by getDeviceType(); equals and hashCode compare this number along with the
     * name set.
     */
    public static final int DEVICE_TYPE_GAMEPAD  = 0;
    public static final int DEVICE_TYPE_KEYBOARD = 1;
    public static final int DEVICE_TYPE_ARCADE   = 2;


    // names of the input devices this configuration applies to
    abstract public Set getInputDeviceNameSet();

    /**
     * return the device type for configuration.  Should be one of the @ref DEVICE_TYPE constants
     * 
     * The default implementation assumes DEVICE_TYPE_GAMEPAD
     */
    public int getDeviceType() {
        return DEVICE_TYPE_GAMEPAD;
    }

    /**
     * get the joystick configuration of the input device.
     */
    public abstract List getJoystickList();

    /**
     * get the button configuration of the input device.
     */
    public abstract List getButtonList();

    @Override
    public String toString() {
        // A null name set prints as "Empty" and leaves out the device type.
        if (getInputDeviceNameSet() == null) {
            return "Empty";
        }
        return getInputDeviceNameSet().toString() + ";deviceType=" + getDeviceType();
    }

    @Override
    public int hashCode() {
        // Adds the device type to the set's hash, so a null set hashes to the type alone; this
        // matches equals, where equal objects share both.
        int hc = getDeviceType();
        if (getInputDeviceNameSet() == null) {
            return hc;
        }
        hc += getInputDeviceNameSet().hashCode();
        return hc;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and any object that is not a HidEventConfigure are never equal to this one.
        if (!(obj instanceof HidEventConfigure)) {
            return false;
        }
        // Two configurations with null name sets are equal when their device types match.
        if (getInputDeviceNameSet() == null) {
            return (((HidEventConfigure) obj).getInputDeviceNameSet() == null) &&
                   (getDeviceType()  == ((HidEventConfigure) obj).getDeviceType());
        }
        return (getInputDeviceNameSet().equals(((HidEventConfigure) obj).getInputDeviceNameSet())) &&
               (getDeviceType()  == ((HidEventConfigure) obj).getDeviceType());
    }

}
