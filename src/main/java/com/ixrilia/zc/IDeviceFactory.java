package com.ixrilia.zc;

/**
 * Creates the device search and the stream connectors of one platform.
 */
interface IDeviceFactory {

  public IDeviceSearch getDeviceSearch();

  public IStreamConnector getStreamConnector(String name, String uri);
}
