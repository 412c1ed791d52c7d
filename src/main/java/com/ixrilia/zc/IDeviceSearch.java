package com.ixrilia.zc;

import java.util.Vector;

/**
 * Searches for the devices that a controller can connect to.
 */
public interface IDeviceSearch {

  /**
   * Searches until done or cancelled, telling the monitor how it goes.
   */
  public void findDevices(IProgressMonitor monitor);

  /**
   * @return the IStreamConnector of each device found.
   */
  public Vector getStreamConnectorList();

  public boolean isSearching();

  public void cancel();
}
