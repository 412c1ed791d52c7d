package com.ixrilia.zc.event;

import com.ixrilia.zc.Configuration;
import com.ixrilia.zc.Controller;

/**
 * Fired when a button is pressed or released.
 */
public class ButtonEvent extends ControllerEvent {

  private final int buttonId;

  /**
   * The game action, or -1 to take it from the controller's configuration.
   */
  private final int gameAction;

  public ButtonEvent(final Controller controller, final int buttonId) {
    this(controller, buttonId, -1);
  }

  public ButtonEvent(final Controller controller, final int buttonId,
      final int gameAction) {
    super(controller);
    this.buttonId = buttonId;
    this.gameAction = gameAction;
  }

  public int getButtonID() {
    return buttonId;
  }

  /**
   * @return The game action of the button, such as Controller.GAME_FIRE.
   */
  public int getButtonGameAction() {
    if (gameAction != -1) {
      return gameAction;
    }
    final Configuration configuration = getController().getConfiguration();
    return configuration == null ? -1 : configuration.getButtonGameAction(buttonId);
  }
}
