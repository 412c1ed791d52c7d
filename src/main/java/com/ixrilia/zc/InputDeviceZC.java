/*
 * Wraps android.view.InputDevice and its MotionRange through reflection, so nothing here links
 * directly against those platform types. The static constants are read once, at class load, from
 * the platform's public static fields. Each method looks up its target method by name on every
 * call and invokes it on the wrapped object. Any failure is printed and gives a default: 0, null,
 * an empty array or an empty list. Instances are made only by getDevice.
 */
package com.ixrilia.zc;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class InputDeviceZC {

  private static final boolean DEBUG_REFLECTION = false;
  private static final String TAG_REFLECTION = "DEBUG";
  private static final Class mInputDeviceClass = LoadOrignClass("android.view.InputDevice");
  /**
   * Static initialisers run in textual order, so mInputDeviceClass must stay declared above these
   * constants. Otherwise InputDevice_get would see null and every constant would be 0.
   */
  static final int SOURCE_CLASS_MASK = InputDevice_get("SOURCE_CLASS_MASK");
  static final int SOURCE_KEYBOARD = InputDevice_get("SOURCE_KEYBOARD");
  static final int SOURCE_TOUCHSCREEN = InputDevice_get("SOURCE_TOUCHSCREEN");
  static final int KEYBOARD_TYPE_ALPHABETIC = InputDevice_get("KEYBOARD_TYPE_ALPHABETIC");
  static final int SOURCE_GAMEPAD = InputDevice_get("SOURCE_GAMEPAD");
  static final int SOURCE_JOYSTICK = InputDevice_get("SOURCE_JOYSTICK");
  private Object mInputDevice = null;

  private InputDeviceZC(Object inputDevice) {
    mInputDevice = inputDevice;
  }

  private static int InputDevice_get(String fieldName) {
    int ret = 0;
    // Below Gingerbread the field is not read and the constant stays 0, as it also does when the
    // lookup fails.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        ret = mInputDeviceClass.getField(fieldName).getInt(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  static Class LoadOrignClass(String clsName) {
    Class c = null;
    try {
      c = Class.forName(clsName);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return c;
  }

  static InputDeviceZC getDevice(int id) {
    InputDeviceZC ret = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Method m = mInputDeviceClass.getMethod("getDevice", new Class[] { int.class });
        // The id is boxed to match the int parameter. A null result, meaning no device with that
        // id, gives a null wrapper rather than an exception.
        Object inputDevice = m.invoke(null, new Integer(id));
        if (inputDevice != null) {
          ret = new InputDeviceZC(inputDevice);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  static int[] getDeviceIds() {
    int[] ret = new int[0];
    // Below Gingerbread, or when the call fails, an empty array is returned, so callers can loop
    // over it without a null check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Method m = mInputDeviceClass.getMethod("getDeviceIds", new Class[] {});
        ret = (int[]) m.invoke(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  int getId() {
    int ret = 0;
    try {
      Method m = mInputDeviceClass.getMethod("getId", new Class[] {});
      // A null or non-Integer result throws inside the try and is turned into 0.
      ret = ((Integer) m.invoke(mInputDevice)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public int getKeyboardType() {
    int ret = 0;
    try {
      Method m = mInputDeviceClass.getMethod("getKeyboardType", new Class[] {});
      ret = ((Integer) m.invoke(mInputDevice)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  List getMotionRanges() {
    List<MotionRangeZC> ret = new ArrayList<MotionRangeZC>();
    // Below Honeycomb MR1 the list is empty. If a failure happens partway through the iteration,
    // the ranges wrapped so far are still returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      try {
        Method m = mInputDeviceClass.getMethod("getMotionRanges", new Class[] {});
        List rawList = (List) m.invoke(mInputDevice);
        Iterator itr = rawList.iterator();
        while (itr.hasNext()) {
          Object motionRange = itr.next();
          ret.add(new MotionRangeZC(motionRange));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  String getName() {
    String ret = null;
    try {
      Method m = mInputDeviceClass.getMethod("getName", new Class[] {});
      ret = (String) m.invoke(mInputDevice);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  int getSources() {
    int ret = 0;
    try {
      Method m = mInputDeviceClass.getMethod("getSources", new Class[] {});
      ret = ((Integer) m.invoke(mInputDevice)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Uses the same reflective pattern for MotionRange objects. The nested class is loaded by its
   * binary name with '$'. Float getters return 0 on any failure.
   */
  final static class MotionRangeZC {

    private static final Class mMothionRangeClass =
        LoadOrignClass("android.view.InputDevice$MotionRange");
    private Object mMotionRange = null;

    MotionRangeZC(Object motionRange) {
      mMotionRange = motionRange;
    }

    public int getAxis() {
      int ret = 0;
      try {
        Method m = mMothionRangeClass.getMethod("getAxis", new Class[] {});
        ret = ((Integer) m.invoke(mMotionRange)).intValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return ret;
    }

    public float getFlat() {
      float ret = 0;
      try {
        Method m = mMothionRangeClass.getMethod("getFlat", new Class[] {});
        ret = ((Float) m.invoke(mMotionRange)).floatValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return ret;
    }

    public float getMax() {
      float ret = 0;
      try {
        Method m = mMothionRangeClass.getMethod("getMax", new Class[] {});
        ret = ((Float) m.invoke(mMotionRange)).floatValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return ret;
    }

    public float getMin() {
      float ret = 0;
      try {
        Method m = mMothionRangeClass.getMethod("getMin", new Class[] {});
        ret = ((Float) m.invoke(mMotionRange)).floatValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return ret;
    }
  }
}
