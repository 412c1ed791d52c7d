/*
 * Connector that Controller.connect binds with setController before calling connect; digital
 * output is unsupported by default.
 */
package com.ixrilia.zc;

/**
 * @hide
 * 
 */
abstract class EventAdapter implements IStreamConnector {

  EventAdapter() {
    super();
  }

  abstract void setController(Controller controller);

  public int sendDigitalOutputReport(boolean[] activeOutputs) {
    return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
  }
}
