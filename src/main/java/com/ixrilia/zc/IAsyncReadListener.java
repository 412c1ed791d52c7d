package com.ixrilia.zc;

/**
 * Receives what a stream connector reads on its own thread.
 */
interface IAsyncReadListener {

  /**
   * @return how many of the given bytes were used.
   */
  public int dataRead(byte[] data, int offset, int length);

  public void readError(int readResult);
}
