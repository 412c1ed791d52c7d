package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * An event fired by a controller; the base of every controller event.
 */
public class ControllerEvent {

  private final Controller controller;

  public ControllerEvent(final Controller controller) {
    this.controller = controller;
  }

  /**
   * @return The controller that fired this event.
   */
  public Controller getController() {
    return controller;
  }
}
