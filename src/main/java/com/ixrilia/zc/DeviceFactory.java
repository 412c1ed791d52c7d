/*
 * Picks one platform device factory on first use and caches it in a static field, so later
 * getDeviceSearch and getStreamConnector calls reuse it. Candidates are loaded by class name in a
 * fixed order: Android, then BlackBerry, then JSR-82. Each loader returns a fresh instance through
 * the class's no-argument constructor.
 */
package com.ixrilia.zc;

import android.util.Log;

public final class DeviceFactory {

  private static IDeviceFactory deviceFactory;

  private DeviceFactory() {
    super();
  }

  private static IDeviceFactory getDeviceFactory() {
    // Any Exception from one loader falls through to the next. Only a JSR-82 failure is rethrown,
    // wrapped in a RuntimeException. Nothing is cached in that case, so the next call tries all
    // three again.
    if (deviceFactory == null) {
      try {
        deviceFactory = loadAndroidDeviceFactory();
        return deviceFactory;
      } catch (Exception ae) {
        Log.i(IDeviceFactory.class.getSimpleName(), "not Android");
      }
      try {
        deviceFactory = loadBbDeviceFactory();
        return deviceFactory;
      } catch (Exception bbe) {
        Log.i(IDeviceFactory.class.getSimpleName(), "not BlackBerry");
      }
      try {
        deviceFactory = loadJsr82DeviceFactory();
        return deviceFactory;
      } catch (Exception jsr82e) {
        throw new RuntimeException(jsr82e);
      }
    }
    return deviceFactory;
  }

  public static IDeviceSearch getDeviceSearch() {
    return getDeviceFactory().getDeviceSearch();
  }

  public static IStreamConnector getStreamConnector(String uri, String name) {
    return getDeviceFactory().getStreamConnector(uri, name);
  }

  /**
   * Determines whether the SDK is based on BlackBerry
   * 
   * @return true if BlackBerry
   */
  static boolean isBlackberry() {
    boolean result = false;
    try {
      // Only checks whether this class can be loaded. A ClassNotFoundException leaves the result
      // false.
      Class.forName("net.rim.device.api.system.Device");
      result = true;
    } catch (ClassNotFoundException e) {
      // ignored
    }
    return result;
  }

  private static IDeviceFactory loadAndroidDeviceFactory()
      throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    // newInstance needs an accessible no-argument constructor. Otherwise it throws
    // InstantiationException or IllegalAccessException, which getDeviceFactory catches as
    // Exception.
    return (IDeviceFactory) Class.forName(
        "com.ixrilia.zc.AndroidDeviceFactory").newInstance();
  }

  private static IDeviceFactory loadBbDeviceFactory()
      throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    return (IDeviceFactory) Class.forName("com.ixrilia.zc.BbDeviceFactory")
        .newInstance();
  }

  private static IDeviceFactory loadJsr82DeviceFactory()
      throws ClassNotFoundException, IllegalAccessException,
      InstantiationException {
    return (IDeviceFactory) Class.forName(
        "com.ixrilia.zc.Jsr82DeviceFactory").newInstance();
  }
}
