package com.ixrilia.zc;

/**
 * Told how a long operation goes.
 */
public interface IProgressMonitor {

  public void setMessage(String message);
}
