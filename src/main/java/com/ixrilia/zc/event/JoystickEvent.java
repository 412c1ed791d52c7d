package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Fired when a joystick moves: its position and the range of each axis.
 */
public class JoystickEvent extends ControllerEvent {

  private final int x;
  private final int y;
  private final int xMin;
  private final int xMax;
  private final int yMin;
  private final int yMax;

  public JoystickEvent(final Controller controller, final int joystickId,
      final int x, final int y, final int xMin, final int xMax, final int yMin,
      final int yMax) {
    super(controller);
    this.x = x;
    this.y = y;
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
  }

  /**
   * @return x mapped linearly from its range onto [min, max].
   */
  public int getScaledX(final int min, final int max) {
    return scale(x, xMin, xMax, min, max);
  }

  /**
   * @return y mapped linearly from its range onto [min, max].
   */
  public int getScaledY(final int min, final int max) {
    return scale(y, yMin, yMax, min, max);
  }

  private static int scale(final int value, final int from, final int to,
      final int min, final int max) {
    return (int) (min + ((long) value - from) * ((long) max - min) / ((long) to - from));
  }
}
