package com.ixrilia.zc;

import java.util.Vector;

/**
 * Remembers the devices last connected to and the auto-connect setting.
 */
public interface IStorage {

  public IStreamConnector getLastStreamConnector(int functionalityCode);

  public void setLastStreamConnector(int functionalityCode, IStreamConnector streamConnector);

  public Vector getQuickStreamConnectorList();

  public boolean isAutoConnectEnabled();

  public void setAutoConnectEnabled(boolean enabled);
}
