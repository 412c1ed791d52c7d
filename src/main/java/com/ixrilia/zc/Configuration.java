package com.ixrilia.zc;

/**
 * The configuration that a connected device reports: its buttons, joysticks, battery levels,
 * versions and model.
 */
public final class Configuration {

  private int buttonCount;
  private int[] buttonGameActions = new int[0];
  private String[] buttonLabels = new String[0];
  private int joystickCount;
  private int[] joystickBitsPerSample = new int[0];
  private int maximumBatteryLevel;
  private int minimumBatteryLevel;
  private int warningBatteryLevel;
  private int protocolVersionMajor;
  private int protocolVersionMinor;
  private int protocolVersionRevision;
  private int firmwareVersionMajor;
  private int firmwareVersionMinor;
  private int firmwareVersionRevision;
  private int platformId;
  private int modelId;
  private String modelName;

  public int getButtonCount() {
    return buttonCount;
  }

  /**
   * Sets the button count; the game actions and labels of the buttons are cleared.
   */
  void setButtonCount(final int buttonCount) {
    this.buttonCount = buttonCount;
    buttonGameActions = new int[Math.max(buttonCount, 0)];
    buttonLabels = new String[Math.max(buttonCount, 0)];
  }

  public int getButtonGameAction(final int buttonId) {
    return buttonGameActions[buttonId];
  }

  void setButtonGameAction(final int buttonId, final int gameAction) {
    buttonGameActions[buttonId] = gameAction;
  }

  public String getButtonLabel(final int buttonId) {
    return buttonLabels[buttonId];
  }

  void setButtonLabel(final int buttonId, final String label) {
    buttonLabels[buttonId] = label;
  }

  public int getJoystickCount() {
    return joystickCount;
  }

  /**
   * Sets the joystick count; the bits per sample of the joysticks are cleared.
   */
  void setJoystickCount(final int joystickCount) {
    this.joystickCount = joystickCount;
    joystickBitsPerSample = new int[Math.max(joystickCount, 0)];
  }

  void setJoystickBitsPerSample(final int joystickId, final int bitsPerSample) {
    joystickBitsPerSample[joystickId] = bitsPerSample;
  }

  /**
   * @return the smallest signed sample of the joystick's width, -128 for 8 bits.
   */
  public int getMinJoystickValue(final int joystickId) {
    return (int) -(1L << (joystickBitsPerSample[joystickId] - 1));
  }

  /**
   * @return the largest signed sample of the joystick's width, 127 for 8 bits.
   */
  public int getMaxJoystickValue(final int joystickId) {
    return (int) ((1L << (joystickBitsPerSample[joystickId] - 1)) - 1);
  }

  public int getMaximumBatteryLevel() {
    return maximumBatteryLevel;
  }

  void setMaximumBatteryLevel(final int level) {
    maximumBatteryLevel = level;
  }

  public int getMinimumBatteryLevel() {
    return minimumBatteryLevel;
  }

  void setMinimumBatteryLevel(final int level) {
    minimumBatteryLevel = level;
  }

  public int getWarningBatteryLevel() {
    return warningBatteryLevel;
  }

  void setWarningBatteryLevel(final int level) {
    warningBatteryLevel = level;
  }

  public int getProtocolVersionMajor() {
    return protocolVersionMajor;
  }

  void setProtocolVersionMajor(final int major) {
    protocolVersionMajor = major;
  }

  public int getProtocolVersionMinor() {
    return protocolVersionMinor;
  }

  void setProtocolVersionMinor(final int minor) {
    protocolVersionMinor = minor;
  }

  public int getProtocolVersionRevision() {
    return protocolVersionRevision;
  }

  void setProtocolVersionRevision(final int revision) {
    protocolVersionRevision = revision;
  }

  public int getFirmwareVersionMajor() {
    return firmwareVersionMajor;
  }

  void setFirmwareVersionMajor(final int major) {
    firmwareVersionMajor = major;
  }

  public int getFirmwareVersionMinor() {
    return firmwareVersionMinor;
  }

  void setFirmwareVersionMinor(final int minor) {
    firmwareVersionMinor = minor;
  }

  void setFirmwareVersionRevision(final int revision) {
    firmwareVersionRevision = revision;
  }

  void setPlatformId(final int platformId) {
    this.platformId = platformId;
  }

  public int getModelId() {
    return modelId;
  }

  void setModelId(final int modelId) {
    this.modelId = modelId;
  }

  void setModelName(final String modelName) {
    this.modelName = modelName;
  }

  /**
   * A configuration is valid when it has buttons or joysticks, every joystick has a sample width
   * of 1 to 32 bits, and the battery levels are ordered minimum, warning, maximum.
   */
  public boolean isValid() {
    if (buttonCount < 0 || joystickCount < 0 || buttonCount + joystickCount == 0) {
      return false;
    }
    for (int i = 0; i < joystickCount; i++) {
      if (joystickBitsPerSample[i] < 1 || joystickBitsPerSample[i] > 32) {
        return false;
      }
    }
    return minimumBatteryLevel <= warningBatteryLevel
        && warningBatteryLevel <= maximumBatteryLevel;
  }
}
