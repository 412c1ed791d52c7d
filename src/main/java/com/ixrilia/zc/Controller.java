package com.ixrilia.zc;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * <p>
 * 
 * <b>The remote controller software object.</b>
 * </p>
 * 
 * <p>
 * This class is used to represent the remote controller software object,
 * allowing the application to communicate with remote controllers, and
 * adhering to a message passing (or event notification) methodology. The main
 * remote controller object is associated with events, which inform the
 * application of changes to the various controller states.
 * </p>
 * 
 * <p>
 * Once a IStreamConnector has been provided to the Controller instance, its
 * connect method is automatically called, using the connect(IStreamConnector)
 * method. Subsequently, the status listeners must be registered since the
 * connected event is the first one to be fired. Please refer the documentation
 * of the <A href="#connect(com.ixrilia.zc.IStreamConnector)">connect(
 * com.ixrilia.zc.IStreamConnector connector) </A> method. All those listeners
 * must implement the IStatusListener interface which basically allows for a
 * disconnection event to be fired. A disconnection event can result from two
 * sources:
 * 
 * <P>
 * The disconnect() method is called by the client application to formally
 * disconnect from the remote controller. The API then takes care of invoking
 * disconnect methods on :
 * 
 * <UL>
 * <LI>the connector needed to communicate with the device.</LI>
 * <LI>the connection listener to notify the client application of the link
 * termination. Refer to the See Also entry.</LI>
 * </UL>
 * 
 * </P>
 * 
 * <P>
 * A user has powered off the remote controller, moved outside of range of the
 * host device, or used the external user interface on the remote to terminate
 * the connection.
 * 
 * This current version manages only one connector at a time. You can't instance
 * several Controller objects and do encapsulation at one level to realize a
 * multi-connections manager.
 * 
 * 
 * @see com.ixrilia.zc.IDeviceSearch
 */
public final class Controller {

  /**
   * Tells whether a given button code has a digital output slot; only GAME_FIRE, GAME_A, GAME_B
   * and GAME_C do.
   */
  static final boolean DEBUG = false;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto directional buttons.
   * 
   * @see #GAME_DOWN
   * @see #GAME_UP
   * @see #GAME_LEFT
   * @see #GAME_RIGHT
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_UP = 1;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto directional buttons.
   * 
   * @see #GAME_UP
   * @see #GAME_LEFT
   * @see #GAME_RIGHT
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_DOWN = 2;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto directional buttons.
   * 
   * @see #GAME_UP
   * @see #GAME_DOWN
   * @see #GAME_RIGHT
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_LEFT = 3;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto directional buttons.
   * 
   * @see #GAME_UP
   * @see #GAME_DOWN
   * @see #GAME_LEFT
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_RIGHT = 4;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto action buttons allowing for firing.
   * 
   * @see #GAME_A
   * @see #GAME_B
   * @see #GAME_C
   * @see #GAME_D
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_FIRE = 5;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto action buttons allowing for firing.
   * 
   * @see #GAME_FIRE
   * @see #GAME_B
   * @see #GAME_C
   * @see #GAME_D
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_A = 6;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto action buttons allowing for firing.
   * 
   * @see #GAME_FIRE
   * @see #GAME_A
   * @see #GAME_C
   * @see #GAME_D
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_B = 7;

  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto action buttons allowing for firing.
   * 
   * @see #GAME_FIRE
   * @see #GAME_A
   * @see #GAME_B
   * @see #GAME_D
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_C = 8;
  /**
   * A label naming one of the game controls available on regular controllers
   * and typically mapped onto action buttons allowing for firing.
   * 
   * @see #GAME_FIRE
   * @see #GAME_A
   * @see #GAME_B
   * @see #GAME_C
   * @see com.ixrilia.zc.event.ButtonEvent#getGameAction()
   */
  public static final int GAME_D = 9;

  /**
   * Returned upon successful device handshake.
   * 
   */
  public static final int HANDSHAKE_SUCCESSFUL = 0;

  /**
   * Returned when the target device is not yet ready to process handshakes.
   * 
   */
  public static final int HANDSHAKE_NOT_READY = 1;

  /**
   * Returned when the device reported an invalid report id, leading to
   * handshake failure.
   * 
   */
  public static final int HANDSHAKE_ERR_INVALID_REPORT_ID = 2;

  /**
   * @hide Returned upon unsupported request.
   * 
   */
  public static final int HANDSHAKE_ERR_UNSUPPORTED_REQUEST = 3;

  /**
   * @hide Returned upon invalid parameter, leading to handshake failure.
   * 
   */
  public static final int HANDSHAKE_ERR_INVALID_PARAMETER = 4;

  /**
   * @hide Returned upon fatal error, leading to handshake failure.
   * 
   */
  public static final int HANDSHAKE_ERR_FATAL = 15;

  /**
   * @hide Returned upon unknown error, leading to handshake failure.
   * 
   */
  public static final int HANDSHAKE_ERR_UNKNOWN = 14;

  /**
   * Identifies the first game controller in the system.
   * 
   * @see #getId getId()
   * @see #CONTROLLER_2
   */
  public static final int CONTROLLER_1 = 1;

  /**
   * Identifies the second game controller in the system.
   * 
   * @see #getId getId()
   * @see #CONTROLLER_1
   */
  public static final int CONTROLLER_2 = 2;

  /**
   * Identifies the IxriliaJS1 device.
   * 
   */
  public static final int TYPE_JS1 = 0;

  /**
   * Identifies the IxriliaGP1 device.
   * 
   */
  public static final int TYPE_GP1 = 1;

  /**
   * Returned upon a protocol version mismatch with the device.
   * 
   */
  public static final int RESULT_PROTOCOL_VERSION_MISMATCH = -3;

  /**
   * Returned upon an unknown handshake result.
   * 
   */
  public static final int RESULT_UNKNOWN_HANDSHAKE = -2;

  /**
   * Returned when a controller tries to process an action while it is not
   * connected.
   * 
   */
  public static final int RESULT_NOT_CONNECTED = -1;

  /**
   * Upper bound on how long disconnect() waits for the protocol handler thread to finish after
   * stop().
   */
  private static final long JOIN_TIMEOUT_MS = 5000;
  /**
   * Cached after the first call, including the "0.0.0" fallback used when the resource is absent
   * or reading it fails.
   */
  private static String libraryVersion;

  /**
   * The event lock, used to ensure proper fire of events.
   */
  private final Object eventListenerLock = new Object();

  /**
   * The connection lock, guarding the reader and the event adapter.
   */
  private final Object connectionLock = new Object();

  /**
   * This vector maintains the registered status listeners objects.
   */
  private Vector statusListenerList = null;

  /**
   * This vector maintains the registered button listeners objects.
   */
  private Vector buttonListenerList = null;

  /**
   * This vector maintains the registered joystick listeners objects.
   */
  private Vector joystickListenerList = null;

  /**
   * Tells whether the events are enabled on the controller or not.
   */
  private volatile boolean isEnabled = true;

  /**
   * This object is used to handle read access to the remote.
   */
  private ZcpProtocolHandler reader = null;

  /**
   * Set only when connect() was given an EventAdapter, and only after its connect() returned.
   * Cleared by disconnect() and by fire_disconnectionEvent().
   */
  private EventAdapter eventAdapter_;

  /**
   * Null until setConfiguration() is called; not cleared on disconnection.
   */
  private Configuration configuration;

  /**
   * True for any disconnection not started by disconnect(). fire_disconnectionEvent() reports it,
   * then resets it to true for the next connection.
   */
  private boolean isUnexpectedDisconnect = true;

  /**
   * Always positive; the constructor rejects zero and negatives.
   */
  private int id;

  /**
   * Either TYPE_JS1 or TYPE_GP1; any other value is rejected at construction.
   */
  private final int type_;

  /**
   * Creates a controller of type TYPE_JS1 with the given id.
   * 
   * @param id
   */
  public Controller(final int id) {
    this(id, TYPE_JS1);
  }

  /**
   * @hide
   * 
   * @param id
   * @param type
   */
  public Controller(final int id, final int type) {
    // Zero and negative ids are rejected with IllegalArgumentException, so getId() is always at
    // least 1.
    if (id <= 0) {
      throw new IllegalArgumentException("id:" + id);
    }
    // The id is stored only once the type is known to be valid, so a rejected type leaves no
    // half-built object.
    switch (type) {
      case TYPE_JS1:
      case TYPE_GP1:
        this.id = id;
        type_ = type;
        break;
      default:
        throw new IllegalArgumentException("type:" + type);
    }
  }

  // Maps a game button code to its index in the digital output state.
  private int getDigitalOutput4NumberByButtonCode(final int buttonCode) {
    int digitalOutput4Number;
    switch (buttonCode) {
      case Controller.GAME_FIRE:
        digitalOutput4Number = 0;
        break;
      case Controller.GAME_A:
        digitalOutput4Number = 1;
        break;
      case Controller.GAME_B:
        digitalOutput4Number = 2;
        break;
      case Controller.GAME_C:
        digitalOutput4Number = 3;
        break;
      // GAME_D and the directional codes have no output slot. The exception reaches callers of
      // digitalOutputActivate/Inactivate, but only when connected, since the connection check runs
      // first.
      default:
        throw new IllegalArgumentException();
    }
    return digitalOutput4Number;
  }

  /**
   * @hide
   */
  public static String getLibraryVersion() {
    if (libraryVersion == null) {
      String localLibraryVersion = "0.0.0";
      InputStream inputStream = null;
      try {
        inputStream = Controller.class.getResourceAsStream("/zcv");
        if (inputStream != null) {
          // At most 16 bytes are read; anything beyond is ignored. The loop is needed because
          // read() may return fewer bytes than requested.
          final byte[] buf = new byte[16];
          int len = 0;
          while (len < buf.length) {
            final int count = inputStream.read(buf, len, buf.length - len);
            if (count < 0) {
              break;
            }
            len += count;
          }
          // The whole 16-byte buffer is decoded, unfilled zero bytes included. The cut at the
          // first newline and trim() remove them, since trim() strips every char up to U+0020. For
          // example, "1.2.3\n" leaves 10 zero bytes after the newline, and the result is "1.2.3".
          localLibraryVersion = new String(buf);
          int index = localLibraryVersion.indexOf('\n');
          if (index >= 0) {
            localLibraryVersion = localLibraryVersion.substring(0, index);
          }
          localLibraryVersion = localLibraryVersion.trim();
        }
      } catch (final IOException ioe) {
        // ignored - can't do much about it
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (final IOException ioe) {
            // ignored - the version is already read
          }
        }
      }
      libraryVersion = localLibraryVersion;
    }

    return libraryVersion;
  }

  /**
   * Updates the four-slot output state and sends all of it. Returns RESULT_NOT_CONNECTED when not
   * connected, otherwise the sender's result, or 3 when neither a handler nor an adapter is
   * present. The handler and adapter references are copied under the lock, and the send uses those
   * copies after the lock is released.
   */
  private int setDigitalOutput4(final int buttonCode, final boolean active) {
    final ZcpProtocolHandler reader;
    final EventAdapter eventAdapter;
    synchronized (connectionLock) {
      if (!isConnected()) {
        return RESULT_NOT_CONNECTED;
      }
      digitalOutputState4_[getDigitalOutput4NumberByButtonCode(buttonCode)] = active;
      reader = this.reader;
      eventAdapter = this.eventAdapter_;
    }
    int result;
    // A protocol handler takes precedence over an event adapter.
    if (reader != null) {
      result = reader.sendDigitalOutputReport(digitalOutputState4_);
    } else if (eventAdapter != null) {
      result = eventAdapter.sendDigitalOutputReport(digitalOutputState4_);
    } else {
      result = HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
    }
    return result;
  }

  /**
   * Adds the user-specified object to the list of object which will receive
   * button events.
   * 
   * @param listener The button listener object.
   * @throws NullPointerException if the listener argument is null.
   */
  public void addButtonListener(final IButtonListener listener) {
    // A null listener is rejected before the lock is taken. Lists are created on first use. Adding
    // the same listener twice makes it receive each event twice.
    if (listener == null) {
      throw new NullPointerException();
    }
    synchronized (eventListenerLock) {
      if (buttonListenerList == null) {
        buttonListenerList = new Vector(1);
      }
      buttonListenerList.addElement(listener);
    }
  }

  /**
   * Adds the user-specified object to the list of object which will receive
   * joystick status events.
   * 
   * @param listener The joystick listener object.
   * @throws NullPointerException if the listener argument is null.
   */
  public void addJoystickListener(final IJoystickListener listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    synchronized (eventListenerLock) {
      if (joystickListenerList == null) {
        joystickListenerList = new Vector(1);
      }
      joystickListenerList.addElement(listener);
    }
  }

  /**
   * Adds the user-specified object to the list of object which will receive
   * status change events.
   * 
   * @param listener The status listener object.
   * @throws NullPointerException if the listener argument is null.
   */
  public void addStatusListener(final IStatusListener listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    synchronized (eventListenerLock) {
      if (statusListenerList == null) {
        statusListenerList = new Vector(1);
      }
      statusListenerList.addElement(listener);
    }
  }

  /**
   * Initialises the target device.
   * 
   * Registers the controller as ready, once the configuration and
   * initialisation sequence is succesfully completed, before notifying status
   * listeners the controller is connected through the ControllerEvent.
   * 
   * @param connector The IStreamConnector object that the connect operation is
   *          performed through.
   * @throws IOException thrown on input/output errors.
   * @throws IllegalStateException thrown if this controller is already
   *           connected.
   * @throws NullPointerException thrown if the connector parameter is null.
   * @throws SecurityException thrown if the bluetooth permissions are not
   *           granted to the MIDlet.
   */
  public void connect(final IStreamConnector connector) throws IOException {
    // The whole connection and validation run while holding connectionLock. Until they finish,
    // isConnected(), disconnect() and the device getters block on other threads.
    synchronized (connectionLock) {
      if (isConnected()) {
        throw new IllegalStateException();
      }
      // The controller is attached to the adapter before its connect() is called. The adapter is
      // stored only if connect() returns, so a throwing connect() leaves eventAdapter_ unchanged.
      if (connector instanceof EventAdapter) {
        final EventAdapter eventAdapter = (EventAdapter) connector;
        eventAdapter.setController(this);
        eventAdapter.connect();
        eventAdapter_ = eventAdapter;
      } else {
        // A null connector is not an EventAdapter instance, so null is caught here and not in the
        // branch above.
        if (connector == null) {
          throw new NullPointerException();
        }
        reader = new ZcpProtocolHandler(this, connector);
        reader.start();
        // An interrupt during validation is printed and kept for the caller; the checks below
        // still decide the outcome.
        try {
          reader.waitForValidation();
        } catch (final InterruptedException e) {
          e.printStackTrace();
          Thread.currentThread().interrupt();
        }
        // SecurityException and IOException raised by the handler are rethrown as they are. Any
        // other throwable type falls through to the validity check.
        final Throwable connectionException = reader.getConnectionException();
        if (connectionException != null) {
          if (connectionException instanceof SecurityException) {
            throw (SecurityException) connectionException;
          } else if (connectionException instanceof IOException) {
            throw (IOException) connectionException;
          }
        }
        if (!reader.isValidConnection()) {
          throw new IOException();
        }
        // Every new protocol-handler connection starts with all four outputs off; adapter
        // connections keep the previous state.
        Arrays.fill(digitalOutputState4_, false);
      }
    }
  }

  /**
   * Returns a result code from setDigitalOutput4. When connected, any code other than GAME_FIRE,
   * GAME_A, GAME_B or GAME_C throws IllegalArgumentException.
   */
  public int digitalOutputActivate(final int buttonCode) {
    return setDigitalOutput4(buttonCode, true);
  }

  public int digitalOutputInactivate(final int buttonCode) {
    return setDigitalOutput4(buttonCode, false);
  }

  /**
   * Closes the connection to the remote controller.
   * <P>
   * Disconnects either the EventAdapter or the ZcpProtocolHandler, waiting for
   * the latter to stop.
   * </P>
   */
  public void disconnect() {
    // Does nothing when not connected.
    synchronized (connectionLock) {
      if (isConnected()) {
        // Marks this disconnection as expected, so a DisconnectEvent fired for it reports false.
        isUnexpectedDisconnect = false;
        if (eventAdapter_ != null) {
          eventAdapter_.disconnect();
          eventAdapter_ = null;
        } else {
          try {
            final ZcpProtocolHandler reader = this.reader;
            reader.stop();
            try {
              // Waits at most JOIN_TIMEOUT_MS. An interrupt ends the wait early and is ignored.
              reader.join(JOIN_TIMEOUT_MS, connectionLock);
            } catch (final InterruptedException ignored) {
              // ignored
            }
          } finally {
            // Cleared even if stop() or join() throws, so isConnected() no longer sees this
            // handler.
            this.reader = null;
          }
        }
      }
    }
  }

  /**
   * Fires the battery status change event and notifies all battery listeners by
   * calling their respecive batteryUpdate() method.
   * 
   * @param usb
   * @param rx
   * @param charger
   * @param battery
   */
  void fire_batteryUpdate(final int usb, final int rx, final int charger,
      final int battery) {
    // Listeners are called while holding eventListenerLock, so registration from other threads
    // waits until dispatch ends. size() is re-read on each pass, so a listener added from inside a
    // callback is also called.
    synchronized (eventListenerLock) {
      if (isEnabled && statusListenerList != null) {
        final BatteryEvent event = new BatteryEvent(this, usb, rx, charger,
            battery);
        for (int i = 0; i < statusListenerList.size(); i++) {
          ((IStatusListener) statusListenerList.elementAt(i))
              .batteryUpdate(event);
        }
      }
    }
  }

  /**
   * Fires the button(s) event and notifies all button listeners by calling
   * their respective buttonPressed() method.
   * 
   * @param buttons
   * @return true if the message has been notified to listeners or not depending
   *         on the enable state of the controller.
   */
  boolean fire_buttonPressed(final int buttons) {
    // True whenever events are enabled, even with no button listeners. False means the event was
    // dropped because the controller is disabled.
    boolean result = false;

    synchronized (eventListenerLock) {
      if (isEnabled) {
        if (buttonListenerList != null) {
          final ButtonEvent event = new ButtonEvent(this, buttons);
          for (int i = 0; i < buttonListenerList.size(); i++) {
            ((IButtonListener) buttonListenerList.elementAt(i))
                .buttonPressed(event);
          }
        }
        result = true;
      }
    }
    return result;
  }

  /**
   * Fires the button(s) event and notifies all button listeners by calling
   * their respective buttonReleased() method.
   * 
   * @param buttons
   * @return true if the message has been notified to listeners or not depending
   *         on the enable state of the controller.
   */
  boolean fire_buttonReleased(final int buttons) {
    boolean result = false;

    synchronized (eventListenerLock) {
      if (isEnabled) {
        if (buttonListenerList != null) {
          final ButtonEvent event = new ButtonEvent(this, buttons);
          for (int i = 0; i < buttonListenerList.size(); i++) {
            ((IButtonListener) buttonListenerList.elementAt(i))
                .buttonReleased(event);
          }
        }
        result = true;
      }
    }
    return result;
  }

  /**
   * Fires a press or a release for each button whose bit changed since the last input report.
   * The report's bytes are read little-endian: {0x05, 0x01} holds buttons 0, 2 and 8.
   * 
   * @param data The input report of the device.
   */
  void fire_deviceInputEvent(final byte[] data) {
    int buttons = 0;
    for (int i = 0; i < data.length && i < 4; i++) {
      buttons |= (data[i] & 0xff) << (8 * i);
    }
    final int changed = buttons ^ deviceInputButtons;
    deviceInputButtons = buttons;
    for (int i = 0; i < 32; i++) {
      if ((changed & (1 << i)) != 0) {
        if ((buttons & (1 << i)) != 0) {
          fire_buttonPressed(i);
        } else {
          fire_buttonReleased(i);
        }
      }
    }
  }

  /**
   * Fires the connection and notifies all status listeners by calling their
   * respective connected() method.
   * 
   * @param configuration The configuration of the connected device.
   */
  void fire_connectionEvent(final Configuration configuration) {
    synchronized (eventListenerLock) {
      if (isEnabled && statusListenerList != null) {
        final ControllerEvent event = new ControllerEvent(this);
        for (int i = 0; i < statusListenerList.size(); i++) {
          ((IStatusListener) statusListenerList.elementAt(i)).connected(event);
        }
      }
    }
  }

  /**
   * Fires the disconnection and notifies all status listeners by calling their
   * respective disconnected() method.
   * 
   */
  void fire_disconnectionEvent() {
    // Status listeners are notified first. Only then are the handler and adapter references
    // cleared, and the flag is reset last.
    synchronized (eventListenerLock) {
      if (isEnabled && statusListenerList != null) {
        final DisconnectEvent event = new DisconnectEvent(this,
            isUnexpectedDisconnect);
        for (int i = 0; i < statusListenerList.size(); i++) {
          ((IStatusListener) statusListenerList.elementAt(i))
              .disconnected(event);
        }
      }
    }
    // This runs even when events are disabled or no status listener exists, so the references are
    // always released.
    synchronized (connectionLock) {
      reader = null;
      eventAdapter_ = null;
    }
    // Reset outside both locks; the next disconnection counts as unexpected unless disconnect()
    // clears it again.
    isUnexpectedDisconnect = true;
  }

  /**
   * Fires the joystick events and notifies all joystick listeners by calling
   * their respective joystickMoved() method.
   * 
   * @param ax1
   * @param ay1
   * @param ax2
   * @param ay2
   * @param rx
   * @param ry
   * @param hat
   * @return true if the message has been notified to listeners or not depending
   *         on the enable state of the controller.
   */
  boolean fire_joystickMoved(final int ax1, final int ay1, final int ax2,
      final int ay2, final int rx, final int ry, final int hat) {
    boolean result = false;

    synchronized (eventListenerLock) {
      if (isEnabled) {
        if (joystickListenerList != null) {
          final JoystickEvent event = new JoystickEvent(this, ax1, ay1, ax2,
              ay2, rx, ry, hat);
          for (int i = 0; i < joystickListenerList.size(); i++) {
            ((IJoystickListener) joystickListenerList.elementAt(i))
                .joystickMoved(event);
          }
        }
        result = true;
      }
    }
    return result;
  }

  /**
   * Returns the controller configuration object. Such an object gives
   * configuration information to the user.
   * 
   * @return The Configuration object associated with the controller.
   * @see Configuration
   */
  public Configuration getConfiguration() {
    // May be null before the device configuration has been set.
    return configuration;
  }

  /**
   * Returns the name string of the device this controller instance is
   * associated and connected to. When no more connected, the method simply
   * returns null.
   * 
   * @return The associated remote device name.
   */
  public String getDeviceName() {
    String result = null;
    synchronized (connectionLock) {
      if (isConnected()) {
        // Null when not connected. A protocol handler takes precedence over an event adapter.
        if (reader != null) {
          result = reader.getConnector().getName();
        } else if (eventAdapter_ != null) {
          result = eventAdapter_.getName();
        }
      }
    }
    return result;
  }

  /**
   * Returns the URI string of the device this controller instance is associated
   * and connected to. When no more connected, the method simply returns null.
   * 
   * @return The associated remote device URI.
   */
  public String getDeviceUri() {
    String result = null;
    synchronized (connectionLock) {
      if (isConnected()) {
        if (reader != null) {
          result = reader.getConnector().getUri();
        } else if (eventAdapter_ != null) {
          result = eventAdapter_.getUri();
        }
      }
    }
    return result;
  }

  /**
   * Returns the controller ID number as allocated.
   * 
   * @return The controller assigned Id number.
   */
  public int getId() {
    return id;
  }

  /**
   * Returns the stream connector instance used by this controller object to
   * perform communication through.
   * 
   * @return IStreamConnector instance.
   */
  public IStreamConnector getStreamConnector() {
    IStreamConnector result = null;
    synchronized (connectionLock) {
      if (isConnected()) {
        if (reader != null) {
          result = reader.getConnector();
        } else if (eventAdapter_ != null) {
          result = eventAdapter_;
        }
      }
    }
    return result;
  }

  /**
   * @hide
   * 
   * @return the controller type.
   */
  int getType() {
    return type_;
  }

  /**
   * Says whether this controller object is connected to a device or not.
   * 
   * @return true if connected, false otherwise
   */
  public boolean isConnected() {
    synchronized (connectionLock) {
      // Holding a handler or adapter is not enough; it must itself report a live connection. A
      // stale reference whose link is down counts as disconnected.
      return (eventAdapter_ != null && eventAdapter_.isConnected())
          || (reader != null && reader.isConnected());
    }
  }

  /**
   * Returns the current enable state of the controller.
   * 
   * @return The enable state of the controller.
   */
  public boolean isEnabled() {
    // Read without a lock; the field is volatile, so a change made by setEnabled() on another
    // thread is visible here.
    return isEnabled;
  }

  /**
   * Removes the user-specified object from the list of objects which will
   * receive button events.
   * 
   * @param listener The button listener object.
   */
  public void removeButtonListener(final IButtonListener listener) {
    // A no-op when the list was never created or the listener is absent. Only the first occurrence
    // of a listener added twice is removed.
    synchronized (eventListenerLock) {
      if (buttonListenerList != null) {
        buttonListenerList.removeElement(listener);
      }
    }
  }

  /**
   * Removes the user-specified object from the list of objects which will
   * receive joystick events.
   * 
   * @param listener The joystick listener object.
   */
  public void removeJoystickListener(final IJoystickListener listener) {
    synchronized (eventListenerLock) {
      if (joystickListenerList != null) {
        joystickListenerList.removeElement(listener);
      }
    }
  }

  /**
   * Removes the user-specified object from the list of objects which will
   * receive status change events.
   * 
   * @param listener The listener object.
   */
  public void removeStatusListener(final IStatusListener listener) {
    synchronized (eventListenerLock) {
      if (statusListenerList != null) {
        statusListenerList.removeElement(listener);
      }
    }
  }

  /**
   * @hide Sets the configuration end user device information to the Controller.
   * 
   * @param configuration Configuration object containing the main end user
   *          device information.
   */
  void setConfiguration(final Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * @hide
   * 
   * @param newDeviceLocalName
   * @return true if the name was set.
   */
  boolean setDeviceName(final String newDeviceLocalName) {
    boolean result = false;
    synchronized (connectionLock) {
      // Renaming is only possible over a protocol-handler connection; adapter connections and
      // disconnected controllers return false.
      if (eventAdapter_ == null && isConnected()) {
        result = reader.setDeviceLocalName(newDeviceLocalName);
      }
    }
    return result;
  }

  /**
   * Controls whether the events are enabled or not on the controller.
   * 
   * @param isEnabled The enable state of the controller.
   */
  public void setEnabled(final boolean isEnabled) {
    // Events fired while disabled are dropped, not queued. A disconnection still clears the
    // connection references, though listeners are not told.
    this.isEnabled = isEnabled;
  }

  /**
   * @hide
   * 
   * @return true if the connected device supports renaming.
   */
  boolean supportsSetDeviceLocalNameRequest() {
    boolean result = false;
    synchronized (connectionLock) {
      if (eventAdapter_ == null && isConnected()) {
        result = reader.supportsSetDeviceLocalNameMessageRequest();
      }
    }
    return result;
  }

  /**
   * Four output slots indexed by getDigitalOutput4NumberByButtonCode: GAME_FIRE 0, GAME_A 1,
   * GAME_B 2, GAME_C 3.
   */
  private final boolean[] digitalOutputState4_ = new boolean[4];

  /**
   * The button bits of the last report given to fire_deviceInputEvent.
   */
  private int deviceInputButtons;
}
