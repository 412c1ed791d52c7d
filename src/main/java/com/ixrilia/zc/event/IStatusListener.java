package com.ixrilia.zc.event;

public interface IStatusListener {

  void connected(ControllerEvent event);

  void disconnected(DisconnectEvent event);

  void batteryUpdate(BatteryEvent event);
}
