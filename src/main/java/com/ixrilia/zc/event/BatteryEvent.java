package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Fired when the controller reports its battery level, with the levels of its configuration.
 */
public class BatteryEvent extends ControllerEvent {

  private final int current;
  private final int maximum;
  private final int warning;
  private final int minimum;

  public BatteryEvent(final Controller controller, final int current,
      final int maximum, final int warning, final int minimum) {
    super(controller);
    this.current = current;
    this.maximum = maximum;
    this.warning = warning;
    this.minimum = minimum;
  }

  public int getCurrentLevel() {
    return current;
  }

  public int getMaximumLevel() {
    return maximum;
  }

  public int getWarningLevel() {
    return warning;
  }

  public int getMinimumLevel() {
    return minimum;
  }
}
