package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Fired when a controller disconnects, whether asked to or not.
 */
public class DisconnectEvent extends ControllerEvent {

  private final boolean unexpected;

  public DisconnectEvent(final Controller controller, final boolean unexpected) {
    super(controller);
    this.unexpected = unexpected;
  }

  /**
   * @return true when the link was lost, false when disconnect() ended it.
   */
  public boolean isUnexpected() {
    return unexpected;
  }
}
