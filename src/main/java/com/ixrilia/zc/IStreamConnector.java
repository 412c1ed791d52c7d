package com.ixrilia.zc;

import java.io.IOException;

/**
 * Defines the interface of an abstract stream connector object implementation.
 * Such an object is used to control the actual device I/O communication link.
 * Stream connectors object are mainly used jointly with Controller objects, so
 * that devices input and output data can be easily exchanged through the
 * controller, on behalf of the stream connector.
 * 
 */
public interface IStreamConnector {

  /**
   * @hide
   * 
   */
  static final String URI_PREFIX_BLUETOOTH = "btspp:";

  /**
   * Controller.connect() calls this directly only for EventAdapter connectors; any other connector
   * is handed to a ZcpProtocolHandler instead.
   */
  public void connect() throws IOException;

  /**
   * Terminate the connection.
   */
  public void disconnect();

  /**
   * @return the name of the connected device
   */
  public String getName();

  /**
   * @return the URI used to connect to the device.
   */
  public String getUri();

  /**
   * Used by the Controller objects methods in order to find out whether the
   * stream connector is correctly connected or not.
   * 
   * @return boolean value mirroring the StreamConnector state (as expected).
   */
  public boolean isConnected();

  /**
   * Perform a synchronous read from the device.
   * 
   * @param data The data block to read into.
   * @return The data read.
   * @throws IOException in case of a read error.
   * @see #supportsAsyncReading()
   * @see #setAsyncReadListener(IAsyncReadListener)
   */
  public byte[] read(byte[] data) throws IOException;

  /**
   * Sets the async read listener object. Such an object will be notified
   * whenever new data is ready to be read from the target device.
   * 
   * @param asyncReadListener The asynchronous read listener object.
   * @throws IOException in case of a read error.
   * @see IAsyncReadListener
   * @see #supportsAsyncReading()
   */
  public void setAsyncReadListener(IAsyncReadListener asyncReadListener)
      throws IOException;

  /**
   * Writes the specified data block to the target device.
   * 
   * @param data The data block to write.
   * @throws IOException in case of a write error.
   * @see #supportsAsyncReading()
   */
  public void write(byte[] data) throws IOException;

  /**
   * Checks whether asynchronous reading is supported by this device stream
   * connection or not.
   * 
   * @return true supported, false otherwise.
   */
  public boolean supportsAsyncReading();
}
