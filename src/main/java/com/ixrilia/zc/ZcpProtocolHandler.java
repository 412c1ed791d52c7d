/*
 * Reads framed ZCP packets from an IStreamConnector, decodes them, and turns them into Controller
 * events and Configuration settings; it also sends output reports and waits for the device's
 * handshake reply. Packets arrive either through run()'s own blocking readPacket loop or through
 * dataRead when the connector reads asynchronously. Either way each frame is copied into the
 * shared packet buffer and handed to processPacket. Until the CONFIG_COMPLETE config message calls
 * setValidConnection, only setup reports are accepted. A timer stops the handler if that does not
 * happen within TIMEOUT_MS. Senders and the reader thread meet on sendLock: a sender writes,
 * waits, and the reader posts the handshake code and wakes it.
 */
package com.ixrilia.zc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ZCP, the controller communications protocol.
 * This object services reading/dispatching ZCP data packets.
 */
class ZcpProtocolHandler implements IAsyncReadListener, Runnable {

    /**
     * Used to setup and start thread.
     */
    private final static String THREAD_NAME = ZcpProtocolHandler.class.getName(); 

    /**
     * Milliseconds run() gives the device to finish validation before the timer task calls
     * safeStop.
     */
    private final static long TIMEOUT_MS = 15000;
    /**
     * Milliseconds a sender waits for the handshake reply to an output report before
     * sendMessageWaitOnHandshakeResponse throws a timeout IOException.
     */
    private final static long OUTPUT_REPORT_TIMEOUT_MS = 2500;
    
    /**
     * Created in the constructor and used once, to schedule the validation timeout.
     * setValidConnection cancels it and sets it to null under connectionValidationLock, so run()
     * schedules nothing if validation has already finished.
     */
    Timer timer;
    
    /**
     * A flag, set to true when the configuration process has completed.
     */
    volatile boolean validationComplete;

    /**
     * Is the connection being used valid?  This boolean returns the correct value only after
     * the configuration process has completed.
     */
    private volatile boolean isValidConnection;

    /**
     * Marks an empty key slot in a button report. The press/release merge in processPacket treats
     * it as an end marker larger than any real key code.
     */
    private static final short KEYCODE_NO_EVENT = 254;
    
    /**
     * A key code the device may place in a report slot. processPacket turns it into an empty slot
     * instead of firing an event.
     */
    private static final short KEYCODE_ERROR_ROLLOVER = 255;
    /**
     * Byte offset inside a button packet where the six key codes begin, after the header byte and
     * the report id.
     */
    private static final int KEY_START_INDEX = 2;
    private static final int NUM_KEYS_PER_REPORT = 6;
    /**
     * Length of each wait slice in join; the thread's liveness is checked once per slice.
     */
    private static final long JOIN_CHECK_ALIVE_MS = 250;
    private static final byte OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT = 29;
    /**
     * Configuration message ID when configuration is complete.
     */
    private static final byte CONFIG_COMPLETE = -1;
    /**
     * Codes carried in byte 2 of a config response; each is paired with a 32-bit value at offset
     * 3.
     */
    private static final byte CONFIG_BUTTON_COUNT = 1;
    private static final byte CONFIG_TWO_AXIS_JOYSTICK_COUNT = 2;
    private static final byte CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE = 3;
    private static final byte CONFIG_BATTERY_MAX_LEVEL = 14;
    private static final byte CONFIG_BATTERY_MIN_LEVEL = 15;
    private static final byte CONFIG_BATTERY_WARNING_LEVEL = 16;
    /**
     * A packet whose first byte has a zero high nibble under this mask is taken as a handshake
     * reply.
     */
    private static final byte MESSAGE_TYPE_MASK = (byte) 0xF0;
    /**
     * First byte of every data packet read from the device; THDR_DATA_OUTPUT is the first byte of
     * every report sent to it.
     */
    private static final byte THDR_DATA_INPUT = (byte) 0xA1;
    private static final byte THDR_DATA_OUTPUT = (byte) 0xA2;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT = (byte) 0x08;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT = (byte) 0x09;
    private static final byte INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT = (byte) 0x0A;
    /**
     * Continuous-mode 8-bit joystick report; processPacket fires only when the position differs
     * from the last one seen.
     */
    private static final byte INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT = (byte) 0xFD; // -3
    private static final byte OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME = (byte) 0x18;
    
    private static final byte INPUT_REPORT_ID_IXRILIA_VERSION = 0x03;
    /**
     * Compared against the masked high nibble of packet[0] to recognise handshake replies.
     */
    private static final byte HANDSHAKE_MESSAGE_TYPE = 0x00;
    private static final byte INPUT_REPORT_BATTERY = (byte) 0x11;
    private static final byte INPUT_REPORT_ID_BUTTONS = (byte) 0x07;
    private static final byte INPUT_REPORT_ID_BUTTONS_2 = (byte) 0x1C;
    private static final byte INPUT_REPORT_ID_BUTTON_META_DATA = (byte) 0x04;
    private static final byte INPUT_REPORT_ID_CONFIG_RESPONSE = (byte) 0x05;
    private static final byte INPUT_REPORT_ID_PROTOCOL_VERSION = (byte) 0x1B;

    private static final String UTF8_ENCODING_STR = "UTF-8";
    
    /**
     * Value written to the length byte of the set-name message; it equals that message's 36-byte
     * size minus the length byte itself.
     */
    private static final int SET_DEVICE_NAME_MSG_LENGTH = 35;
    
    /**
     * Upper limit on the UTF-8 byte length of a device name; one more byte in the message holds
     * the zero terminator.
     */
    private static final int MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR = 31;
    /**
     * Result codes of readPacket, also passed through readError. IO_EXCEPTION is reused as
     * lastHandshakeResult for an unrecognised handshake code.
     */
    private static final int NORMAL_READ = 0;
    private static final int END_OF_STREAM = -1;
    private static final int IO_EXCEPTION = -2;

    /**
     * Minimum payload sizes, header byte included, checked before each report is decoded; shorter
     * packets of that type are ignored. For example, the 8-bit joystick needs 5 bytes: header,
     * report id, port id, x and y.
     */
    private static final int MIN_VERSION_PACKET_SIZE = 6 + 1 + 36 + 2;
    private static final int MIN_BATTERY_PACKET_SIZE = 4;
    private static final int MIN_BUTTON_PACKET_SIZE = 8;
    private static final int MIN_BUTTON_META_DATA_PACKET_SIZE = 33 + 3 + 1;
    private static final int MIN_CONFIG_PACKET_SIZE = 7;
    private static final int MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE = 5;
    private static final int MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE = 7;
    private static final int MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE = 11;
    private static final int MIN_PROTOCOL_VERSION_PACKET_SIZE = 8;
    
    /**
     * Reused frame buffer holding one packet's payload without its length byte. It only grows, so
     * packetSize, not packet.length, says how many bytes are valid.
     */
    private byte[] packet;
    /**
     * Number of valid bytes in packet. dataRead also uses it as the stride to the next frame.
     */
    private int packetSize;
    
    /**
     * The async branch of run() waits on this lock until stop() clears shouldRun and notifies it.
     */
    private final Object shouldRunLock = new Object();
    private volatile boolean shouldRun = true;

    /**
     * Threads wait on this object until a connection validation
     * occurs.  For example, waitForValidation() blocks on this lock
     * until the connection has been validated.
     */
    private final Object connectionValidationLock = new Object();
    
    /**
     * Key codes held down after the previous report, one array per button report id. Each has one
     * slot more than a report holds, and that slot stays KEYCODE_NO_EVENT, so the merge loop
     * always meets an end marker at index 6.
     */
    private final short[] oldButtonsDown1 = new short[NUM_KEYS_PER_REPORT + 1];
    private final short[] oldButtonsDown2 = new short[NUM_KEYS_PER_REPORT + 1];
    /**
     * Scratch array holding the six key codes of the report being processed.
     */
    private final short[] newButtonsDown = new short[NUM_KEYS_PER_REPORT];
    /**
     * Set by a sender before writing and cleared by the reader when a handshake arrives. If it is
     * still set after the wait, the sender reports a timeout.
     */
    private volatile boolean isWaitingLastHandshake;
    /**
     * True while one sender owns the request/reply exchange; other senders wait on sendLock until
     * it is cleared.
     */
    private boolean isSendingMessage;
    /**
     * Last handshake code as an unsigned value 0..255, or IO_EXCEPTION for a code not in the
     * accepted list.
     */
    private volatile int lastHandshakeResult;
    /**
     * Guards isSendingMessage, isWaitingLastHandshake and lastHandshakeResult, and carries
     * wait/notify between senders and the reader.
     */
    private final Object sendLock = new Object();
    
    /**
     * If the physical connection thrown an Exception, this is it.  Null if no exception
     * was thrown.
     */
    private Throwable connectionException = null;
    private IStreamConnector connector;
    private Controller controller;
    private Configuration configuration;
    private Thread thread;
    /**
     * Index of the joystick that the next bits-per-sample config message applies to. It is reset
     * to 0 by the joystick-count message.
     */
    private int curConfigAnalogueId_;
    /**
     * Buffer passed to and returned from connector.read. Its first byte is the frame length and
     * the payload follows.
     */
    private byte[] rawPacket;
    
    /**
     * Last x and y of a continuous-mode joystick report. There is one pair for all joysticks, and
     * it starts at 0.
     */
    private int cLastX;

	private int cLastY;

    /**
     * Creates the reader thread but does not start it; start() does. The connector is not touched
     * until run().
     */
    public ZcpProtocolHandler(Controller controller, IStreamConnector connector) {
        this.controller = controller;
		this.thread = new Thread(this, THREAD_NAME);
        this.connector = connector;

        // Every slot, including the extra end-marker slot, starts empty, so the first report fires
        // a press for each key it lists.
        for (int i = 0; i < this.oldButtonsDown1.length; ++i) {
            this.oldButtonsDown1[i] = KEYCODE_NO_EVENT;
        }

        for (int i = 0; i < this.oldButtonsDown2.length; ++i) {
            this.oldButtonsDown2[i] = KEYCODE_NO_EVENT;
        }
        
        this.configuration = new Configuration();
        
        // A java.util.Timer made with the no-argument constructor runs a non-daemon background
        // thread until cancel() is called.
        timer = new Timer();
    }

    /**
     * Runs once, when the config-complete message arrives before validation ends. It does nothing
     * after stop() or unless DeviceFactory.isBlackberry() returns true.
     */
    private void configureConnection() {
        if (this.shouldRun) {
            if ( DeviceFactory.isBlackberry()) {
            	configureConnectionBlackberry();
            }
        }	
    }
    
    /**
     * Sends empty writes to the connector: two when the model id is 3, firmware major is at most 1
     * and firmware minor is below 1, otherwise one. A failed write stops the handler if it is
     * still running.
     */
    private void configureConnectionBlackberry() {
        if (this.configuration.getModelId() == 3 && this.configuration.getFirmwareVersionMajor() <= 1 
            && this.configuration.getFirmwareVersionMinor() < 1) {
            try {
            	this.connector.write(new byte[] {});
            	this.connector.write(new byte[] {});
            } catch (IOException e) {
                if (this.shouldRun) {
                    safeStop();
                }
            }
        } else {
            try {
                this.connector.write(new byte[] {});
            } catch (IOException e) {
                if (this.shouldRun) {
                    safeStop();
                }
            }
        }
    }
    
    /**
     * Big-endian signed 16-bit read; bytes 0xFF 0xFE give -2, where getUint16 gives 65534 for the
     * same bytes.
     */
    private static short getInt16(final byte[] b, final int offset) {
        return (short) ((((b[offset + 0] & 0xff) << 8) +
                         ((b[offset + 1] & 0xff) << 0)));
    }
    
    /**
     * Big-endian 32-bit read of bytes offset..offset+3, giving a signed int.
     */
    private static int getInt32(final byte[] b, final int offset) {
        return ((b[offset + 0] & 0xff) << 24) +
               ((b[offset + 1] & 0xff) << 16) +
               ((b[offset + 2] & 0xff) << 8) +
               ((b[offset + 3] & 0xff) << 0);
    }

    private static byte getInt8(final byte[] b, final int offset) {
        return b[offset];
    }
    
    /**
     * Decodes length bytes as UTF-8. It returns null only if the runtime rejects the charset name,
     * and callers store that null as is.
     */
    private static String getString(final byte[] b, final int offset, final int length) {
        String decoded = null;
        
        try {
            decoded = new String(b, offset, length, UTF8_ENCODING_STR);
        } catch (UnsupportedEncodingException e) { }
        
        return decoded;
    }

    /**
     * Big-endian unsigned 16-bit read, giving a value in 0..65535.
     */
    private static int getUint16(final byte[] b, final int offset) {
        return  ((((b[offset + 0] & 0xff) << 8) +
                  ((b[offset + 1] & 0xff) << 0)));
    }

    /**
     * Widens one byte without its sign, so 0xFE gives 254 and can equal KEYCODE_NO_EVENT.
     */
    private static short getUint8(final byte[] b, final int offset) {
        return (short) (b[offset] & 0xff);
    }

    /**
     * End of stream and IO errors stop the handler only if it is still running, so failures caused
     * by stop() itself are not handled twice. Any other code stops it and throws.
     */
    private void processNonNormalRead(final int readValue) {
        switch (readValue) {
            case END_OF_STREAM: {
                if (this.shouldRun) {
                    safeStop();
                }
                break;
            }            
            case IO_EXCEPTION: {
                if (this.shouldRun) {
                    safeStop();
                }
                break;
            }          
            
            default : {
                if (this.shouldRun) {
                    // For anything but an IOException, we need to clean up.
                    safeStop();
                }
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Decodes the packetSize bytes in packet. Byte 0 picks a data packet or a handshake reply, and
     * for data packets byte 1 is the report id. It runs on whichever thread delivered the frame:
     * run()'s loop, or the connector's thread through dataRead. An empty packet is ignored.
     */
    private void processPacket() {
        if (this.packetSize != 0) {
            switch (packet[0]) {
                case THDR_DATA_INPUT: {
                    if (this.packetSize < 2) {
                        break;
                    }
                    // Before validation, only the four setup reports get through, so input events
                    // cannot fire before the Controller has its Configuration. After validation,
                    // an invalid connection drops every data packet.
                    if( !validationComplete ) {
                        switch( packet[1] ) {
                            // sets of messages expected before validation is complete:
                            case INPUT_REPORT_ID_IXRILIA_VERSION:
                            case INPUT_REPORT_ID_CONFIG_RESPONSE:
                            case INPUT_REPORT_ID_BUTTON_META_DATA:
                            case INPUT_REPORT_ID_PROTOCOL_VERSION:
                                break;
                            default:
                                return;
                        }
                    } else {
                        // once validated, if not valid then skip this:
                        if( !isValidConnection ) break;
                    }
                    
                    // Each report case checks its minimum size, and a short packet is silently
                    // skipped.
                    switch (packet[1]) {
                    	
                        case INPUT_REPORT_ID_BUTTONS:
                        case INPUT_REPORT_ID_BUTTONS_2:
                            
                            if (this.packetSize >= MIN_BUTTON_PACKET_SIZE) {

                                short[] oldButtonsDown;

                                // The first button report id has its own history; the second is
                                // ignored on TYPE_JS1 controllers and otherwise keeps a separate
                                // one.
                                if (packet[1] == INPUT_REPORT_ID_BUTTONS) {
                                    oldButtonsDown = this.oldButtonsDown1;
                                } else {
                                	if( controller.getType() == Controller.TYPE_JS1 ) break;
                                    oldButtonsDown = oldButtonsDown2;
                                }
                            	
                            	// Copies bytes 2..7 of the packet as unsigned key codes.
                            	for( int pi = KEY_START_INDEX, ni = 0; pi < KEY_START_INDEX + NUM_KEYS_PER_REPORT; ++ni, ++pi ) {
                            		this.newButtonsDown[ni] = getUint8(this.packet, pi);                            		
                            	}

                            	// accommodates keys pressed simultaneously as well as faster than the phone's OS's rate of update
                                int oi = 0;
                                // Walks the new and old key lists side by side, in the manner of a
                                // sorted merge, stopping at the first empty new slot. Example: old
                                // [3,5] and new [3,7]. 3 equals 3, so it is held. 7 is greater
                                // than 5, so 5 is released and 7 is compared again. Against the
                                // old end marker 254, 7 is smaller, so 7 is pressed.
                                for (int i = 0; i < NUM_KEYS_PER_REPORT && (this.newButtonsDown[i] != KEYCODE_NO_EVENT); ++i) {
                                    
                                    if( this.newButtonsDown[i] == KEYCODE_ERROR_ROLLOVER ) {
                                        // hardware reported an error rollover; treat the slot as empty
                                        this.newButtonsDown[i] = KEYCODE_NO_EVENT;
                                        continue;
                                    }
                                    
                                	// Equal codes are held. A new code below the old one is a
                                	// press. A larger new code means the old one is gone: that key
                                	// is released, and i is stepped back so the same new code is
                                	// tested against the next old one.
                                	if(this.newButtonsDown[i] == oldButtonsDown[oi])
                                	{
                                		oi++;
                                	}
                                	else if(this.newButtonsDown[i] < oldButtonsDown[oi] )
                                	{
                                        this.controller.fire_buttonPressed(this.newButtonsDown[i]);
                                	}
                                	else
                                	{
                                        this.controller.fire_buttonReleased(oldButtonsDown[oi]);
                                   		i--;
                                   		oi++;
                                	}
                                }
                                
                                // Old codes the merge never reached are no longer down, so each
                                // one gets a release.
                                for( ; oi < NUM_KEYS_PER_REPORT && oldButtonsDown[oi] != KEYCODE_NO_EVENT; oi++ )
                                {
                                    this.controller.fire_buttonReleased(oldButtonsDown[oi]);
                                }
                                
                                // Saves the report as the new history, slots 0..5 only. The
                                // end-marker slot at index 6 is never written.
                                for (int i = 0; i < NUM_KEYS_PER_REPORT; ++i) {
                                	oldButtonsDown[i] = this.newButtonsDown[i];
                                }
                            }
                            break;
                            
                        case INPUT_REPORT_ID_BUTTON_META_DATA:
                            
                            if (this.packetSize >= MIN_BUTTON_META_DATA_PACKET_SIZE) {
                                
                                // Layout: button index at 2, game action at 3, label length at 4,
                                // and the UTF-8 label from offset 5, clipped to the bytes actually
                                // received. An index outside the configured button count is
                                // ignored.
                                final short buttonIndex = getUint8(this.packet, 2);
                                final short gameAction = getUint8(this.packet, 3);
                                final short labelLength = getUint8(this.packet, 4);
                                final String label = getString(this.packet, 5, Math.min(labelLength, this.packetSize - 5));
                                
                                if (buttonIndex < this.configuration.getButtonCount()) {
                                    
                                    this.configuration.setButtonGameAction(buttonIndex, gameAction);
                                    this.configuration.setButtonLabel(buttonIndex, label);
                                }
                            }
                            
                            break;
                            
                        case INPUT_REPORT_ID_CONFIG_RESPONSE:
                            
                            if (this.packetSize >= MIN_CONFIG_PACKET_SIZE) {
                                
                                // Byte 2 selects the setting and bytes 3..6 hold its big-endian
                                // 32-bit value. Unknown codes are ignored.
                                final byte handshakeCode = packet[2];
                                final int handshakeValue = getInt32(this.packet, 3);
                                switch (handshakeCode) {                                        	
                                    case CONFIG_BUTTON_COUNT:
                                        this.configuration.setButtonCount(handshakeValue);
                                        break;
                                    case CONFIG_TWO_AXIS_JOYSTICK_COUNT:
                                        this.configuration.setJoystickCount(handshakeValue);
                                        // Starting the index at 0 means the following
                                        // bits-per-sample messages fill joysticks 0, 1, … in the
                                        // order they arrive.
                                        this.curConfigAnalogueId_ = 0;
                                        break;
                                    case CONFIG_TWO_AXIS_JOYSTICK_BITS_PER_SAMPLE:
                                        this.configuration.setJoystickBitsPerSample(this.curConfigAnalogueId_++, handshakeValue);
                                        break;
                                    case CONFIG_BATTERY_MAX_LEVEL:
                                        this.configuration.setMaximumBatteryLevel(handshakeValue);
                                        break;
                                    case CONFIG_BATTERY_MIN_LEVEL:
                                        this.configuration.setMinimumBatteryLevel(handshakeValue);
                                        break;
                                    case CONFIG_BATTERY_WARNING_LEVEL:
                                        this.configuration.setWarningBatteryLevel(handshakeValue);
                                        break;
                                    // configureConnection runs before setValidConnection, so its
                                    // writes happen before the Controller gets the configuration
                                    // and the connection event. A repeated complete message after
                                    // validation does nothing.
                                    case CONFIG_COMPLETE:  // this is the last piece of info, we are now ready
                                        if( !validationComplete ) {
                                            configureConnection();
                                            setValidConnection( this.configuration.isValid() );
                                        }
                                        break;
                                    
                                    default:
                                        break;
                                }
                                
                            }
                            
                            break;
                            
                        case INPUT_REPORT_ID_2AXIS_JOYSTICK_8_BIT:
                        case INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT:
                            
                            if (this.packetSize >= MIN_2AXIS_JOYSTICK_8_BIT_PACKET_SIZE) {
                                
                                final byte PROTOCOL_IS_PORT_MASK = Byte.MIN_VALUE;
                                final byte protocolIsPortId = packet[2];
                                // Clearing the top bit with ~Byte.MIN_VALUE gives the joystick id,
                                // so a port byte of 0x81 gives joystick 1. On TYPE_JS1 controllers
                                // only joystick 0 is reported.
                                final byte joystickId = (byte) (protocolIsPortId & ~PROTOCOL_IS_PORT_MASK);
                                final byte x = getInt8(this.packet, 3);
                                final byte y = getInt8(this.packet, 4);
                                
                                if( controller.getType() == Controller.TYPE_JS1 && joystickId != 0 ) break;
                                
                                // Continuous mode only reports position changes:
                                if( packet[1] == INPUT_REPORT_ID_CONTINUOUS_RAW_SCALED_2AXIS_JOYSTICK_8_BIT ) {
                                    // Are we still (if only barely) at the same position?   If so, don't do anything.
                                    if( x == cLastX && y == this.cLastY)
                                    {break;
                                    }
                                    this.cLastX = x; this.cLastY = y;
                                }
                                
                                // The per-joystick minimum and maximum from the configuration
                                // serve as the range for both axes.
                                final int xMin = this.configuration.getMinJoystickValue(joystickId);
                                final int xMax = this.configuration.getMaxJoystickValue(joystickId);
                                final int yMin = xMin;
                                final int yMax = xMax;
                                
                                this.controller.fire_joystickMoved(joystickId, x, y, xMin, xMax, yMin, yMax);
                            }
                            break;
                            
                        case INPUT_REPORT_ID_2AXIS_JOYSTICK_16_BIT:
                            
                            if (this.packetSize >= MIN_2AXIS_JOYSTICK_16_BIT_PACKET_SIZE) {
                                
                                final byte PROTOCOL_IS_PORT_MASK = Byte.MIN_VALUE;
                                final byte protocolIsPortId = packet[2];
                                final byte joystickId = (byte) (protocolIsPortId & ~PROTOCOL_IS_PORT_MASK);
                                // Same layout as the 8-bit report, but x and y are signed
                                // big-endian 16-bit values at offsets 3 and 5. Every report of
                                // this type fires an event, whether or not the position changed.
                                final short x = getInt16(this.packet, 3);
                                final short y = getInt16(this.packet, 5);
                                
                                if( controller.getType() == Controller.TYPE_JS1 && joystickId != 0 ) break;
                                
                                final int xMin = this.configuration.getMinJoystickValue(joystickId);
                                final int xMax = this.configuration.getMaxJoystickValue(joystickId);
                                final int yMin = xMin;
                                final int yMax = xMax;
                                
                                this.controller.fire_joystickMoved(joystickId, x, y, xMin, xMax, yMin, yMax);
                            }
                            
                            break;
                            
                        case INPUT_REPORT_ID_2AXIS_JOYSTICK_32_BIT:
                            
                            if (this.packetSize >= MIN_2AXIS_JOYSTICK_32_BIT_PACKET_SIZE) {
                                
                                final byte PROTOCOL_IS_PORT_MASK = Byte.MIN_VALUE;
                                final byte protocolIsPortId = packet[2];
                                final byte joystickId = (byte) (protocolIsPortId & ~PROTOCOL_IS_PORT_MASK);
                                // Signed big-endian 32-bit x and y at offsets 3 and 7.
                                final int x = getInt32(this.packet, 3);
                                final int y = getInt32(this.packet, 7);
                                
                                if( controller.getType() == Controller.TYPE_JS1 && joystickId != 0 ) 
                                {
                                	break;
                                }

                                final int xMin = this.configuration.getMinJoystickValue(joystickId);
                                final int xMax = this.configuration.getMaxJoystickValue(joystickId);
                                final int yMin = xMin;
                                final int yMax = xMax;
                                
                                this.controller.fire_joystickMoved(joystickId, x, y, xMin, xMax, yMin, yMax);
                            }
                            
                            break;
                            
                        case INPUT_REPORT_BATTERY:
                            if (this.packetSize >= MIN_BATTERY_PACKET_SIZE) {
                                
                                // Raw 16-bit level at offset 2, clamped into the configured range
                                // before it is reported. With min 100 and max 200, a reading of
                                // 250 is sent as 200 and 40 as 100.
                                int reading = getUint16(this.packet, 2);
                                
                                final int max = this.configuration.getMaximumBatteryLevel();
                                final int warning = this.configuration.getWarningBatteryLevel();
                                final int min = this.configuration.getMinimumBatteryLevel();
                                
                                if (reading < min) {
                                    
                                    reading = min;
                                    
                                } else if (reading > max) {
                                    
                                    reading = max;
                                }
                                
                                this.controller.fire_batteryUpdate(reading, max, warning, min);
                            }
                            
                            break;
                            
                        case INPUT_REPORT_ID_PROTOCOL_VERSION:
                            
                            if (this.packetSize >= MIN_PROTOCOL_VERSION_PACKET_SIZE) {
                                
                                // Three unsigned 16-bit fields at offsets 2, 4 and 6. They feed
                                // requiredVersionCheck and
                                // supportsSetDeviceLocalNameMessageRequest.
                                int major = getUint16(this.packet, 2);
                                int minor = getUint16(this.packet, 4);
                                int revision = getUint16(this.packet, 6);
                                
                                this.configuration.setProtocolVersionMajor(major);
                                this.configuration.setProtocolVersionMinor(minor);
                                this.configuration.setProtocolVersionRevision(revision);                                
                            }
                            
                            break;
                            
                        case INPUT_REPORT_ID_IXRILIA_VERSION:
                            
                            if (this.packetSize >= MIN_VERSION_PACKET_SIZE) {
                                
                                // Firmware major, minor and revision, platform id and model id are
                                // consecutive unsigned 16-bit fields at offsets 2..11. The model
                                // name length is at 12 and the name starts at 13, clipped to the
                                // received bytes.
                                int firmwareVersionMajor = getUint16(this.packet, 2);
                                int firmwareVersionMinor = getUint16(this.packet, 4);
                                int firmwareVersionRevision = getUint16(this.packet, 6);
                                int platformId = getUint16(this.packet, 8);
                                int modelId = getUint16(this.packet, 10);
                                final short modelNameLength = getUint8(this.packet, 12);
                                final String modelName = getString(this.packet, 13, Math.min(modelNameLength, this.packetSize - 13));
                                
                                this.configuration.setFirmwareVersionMajor(firmwareVersionMajor);
                                this.configuration.setFirmwareVersionMinor(firmwareVersionMinor);
                                this.configuration.setFirmwareVersionRevision(firmwareVersionRevision);
                                this.configuration.setPlatformId(platformId);
                                this.configuration.setModelId(modelId);
                                this.configuration.setModelName(modelName);
                            }
                            
                            break;

                        default:
                            break;
                    }
                    
                    break;
                }
                
                default:
                    
                    // Handshake replies are handled even before validation. The reader posts the
                    // code under sendLock so a waiting sender sees it.
                    if ((packet[0] & MESSAGE_TYPE_MASK) == HANDSHAKE_MESSAGE_TYPE) {
                        
                        final byte response = packet[0];
                        
                        synchronized(this.sendLock) {
                            
                            switch (response) {
                                
                                case Controller.HANDSHAKE_SUCCESSFUL:
                                case Controller.HANDSHAKE_NOT_READY:
                                case Controller.HANDSHAKE_ERR_INVALID_REPORT_ID:
                                case Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST:
                                case Controller.HANDSHAKE_ERR_INVALID_PARAMETER:
                                case Controller.HANDSHAKE_ERR_UNKNOWN:
                                case Controller.HANDSHAKE_ERR_FATAL:  
                                    // Masking with 0xff stores the code as 0..255, so an
                                    // unrecognised code, stored as IO_EXCEPTION (-2), can never
                                    // equal a real one.
                                    this.lastHandshakeResult = response & 0xff;
                                    break;
                                    
                                default:
                                    this.lastHandshakeResult = IO_EXCEPTION;
                                    break;
                            }
                            
                            // Clearing this flag before notifying is what tells the sender that
                            // its wait ended with a reply and not a timeout.
                            this.isWaitingLastHandshake = false;
                            // wakes the waiting sender, not only a queued one
                            this.sendLock.notifyAll();
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Blocking read of one frame into packet. A null or empty read gives END_OF_STREAM, and a
     * failed read gives IO_EXCEPTION.
     */
    private int readPacket() {
        int ret = END_OF_STREAM;
        
        try {
            // The connector may return the same buffer or a new one; the result is kept for the
            // next call.
            this.rawPacket = this.connector.read(this.rawPacket);
        } catch (IOException e) {

            if (this.shouldRun) {
            }
            
            ret = IO_EXCEPTION;
            return ret;
        }
        if (this.rawPacket != null && this.rawPacket.length > 0) {
            // TODO This should be an unsigned return value.
            this.packetSize = rawPacket[0];
            if (this.packetSize > this.rawPacket.length - 1) {
                // length field exceeds the received data; ignore this packet
                this.packetSize = 0;
            }
            if (this.packetSize >= 0) {
                // Grows packet only when the frame is larger than any seen before.
                if (this.packet == null || this.packet.length < this.packetSize) {
                    this.packet = new byte[this.packetSize];
                }
                // If any part of this code is modified, dataRead must change to reflect changes
                System.arraycopy(this.rawPacket, 1, this.packet, 0, this.packetSize);
                ret = NORMAL_READ;
            }

        }
        
        return ret;
    }

    /**
     * Returns true when the device's protocol version is at least major.minor.revision, compared
     * field by field. With 1.2.3 required, 1.3.0 passes and 1.2.2 fails.
     */
    private boolean requiredVersionCheck(final int major, final int minor, final int revision)
    {
        final int pMajor = this.configuration.getProtocolVersionMajor();
        final int pMinor = this.configuration.getProtocolVersionMinor();
        final int pRevision = this.configuration.getProtocolVersionRevision();
    
        return !(pMajor < major || (pMajor == major && (pMinor < minor || (pMinor == minor && pRevision < revision))));
    }
    
    /**
     * Stops the handler; invoked by the error handlers when the connection
     * can no longer be used.
     */
    final void safeStop() {
        // Same effect as stop(): clears shouldRun, wakes run() and disconnects the connector.
        this.stop();
    }
    
    /**
     * Sends one request and blocks until processPacket posts a handshake reply or timeout ms pass.
     * It returns the reply code, or throws IOException on timeout or interrupt. Senders are served
     * one at a time.
     */
    private int sendMessageWaitOnHandshakeResponse(final byte[] message, final long timeout) throws IOException {
        
        // Every flag access and both waits happen under sendLock, which the reader also takes
        // before posting a reply.
        synchronized(this.sendLock) {
            
            try {
                
                // a sender whose answer came stays until it has taken it
                while(this.isSendingMessage) {
                    
                    try {
                        
                        this.sendLock.wait();
                        
                    } catch (InterruptedException e) {
            
                        // something unusual should have happened here, so propagate these back up
                        final IOException ex = new IOException();
                        ex.initCause(e);
                        throw ex;
                    }
                }
                
                // Both flags are set before the write, so a reply that arrives quickly is not
                // missed.
                this.isSendingMessage = true;
                this.isWaitingLastHandshake = true;
                
                try {
                    
                    // If the write fails, the handler stops, but the method still waits. With no
                    // reply coming, the caller then gets the timeout IOException.
                    this.connector.write(message);
                    
                } catch (IOException e) {
                    
                    if (this.shouldRun) {
                        
                        this.safeStop();
                    }
                }
                
                // TODO This call should use a monotonic clock.
                try {
                    
                    // The wait releases sendLock, which lets the reader thread enter its
                    // synchronized block in processPacket and post the result.
                    this.sendLock.wait(timeout);
                    
                } catch (InterruptedException e) {
                    
                    e.printStackTrace();
                }
                
                // The flag is still set only if no handshake reply ran during the wait.
                if( this.isWaitingLastHandshake ) {
                    throw new IOException("timeout");
                }
                
                return this.lastHandshakeResult;
                
            } finally {
                
                // Runs on every exit, including the timeout throw. It frees the exchange and wakes
                // the senders queued in the while loop.
                this.isWaitingLastHandshake = false;
                this.isSendingMessage = false;
                this.sendLock.notifyAll();
            }
        }
    }
    
    /**
     * Ends validation at most once; later calls return at once. The flag is set and the
     * Configuration handed over under connectionValidationLock, and waitForValidation wakes on
     * that lock.
     */
    private void setValidConnection(boolean isValid) {
        
        // prevent validConnection = false racing with notification by BT that the device disconnected,
        // and it will still fire connection event first below:
        synchronized( this.connectionValidationLock ) {
            if( this.validationComplete ) return;
            this.validationComplete = true;
            this.isValidConnection = isValid;
            if( isValid ) {
                this.controller.setConfiguration( this.configuration );
            } else {
                // the link is closed too, so the reader's blocked read ends and the device is let go
                safeStop();
            }
            // notify/unblock waitForValidation()
            this.connectionValidationLock.notify();
            
            // Cancelling ends the timer's thread. Clearing the field tells run() not to schedule
            // the validation timeout.
            if(timer != null){
            	timer.cancel();
            	timer = null;
            }
        }
        // The connection event fires outside the lock, so listener code does not run while
        // connectionValidationLock is held.
        if( isValid ) {
            controller.fire_connectionEvent( this.configuration );
        }
    }

    /**
     * Returns the UTF-8 bytes of a non-blank name. It throws IllegalArgumentException for a blank
     * name or one longer than 31 bytes. localName must not be null.
     */
    private byte[] validateAndFormatDeviceLocalName(String localName) {
        
        if (localName.trim().length() <= 0) {
            
            throw new IllegalArgumentException();
        }
        
        byte[] strBytes;
        
        try {
            
            strBytes = localName.getBytes(UTF8_ENCODING_STR);
            
        } catch (UnsupportedEncodingException e) {
            
            throw new IllegalStateException();
        }
        
        if (strBytes.length > MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR) {
            
            throw new IllegalArgumentException();
        }
        
        return strBytes;
    }
    
    /**
     * Async entry point. It splits the incoming bytes into length-prefixed frames and processes
     * each complete one. It returns how many bytes it consumed, so a trailing partial frame is
     * left for the caller.
     */
    @Override
    public int dataRead(byte[] inputBytes, int offset, int length) {
        final int startIndex = offset;
        final int endIndex = startIndex + length;
        int k;

        // Each step skips the length byte plus packetSize payload bytes.
        for( k = startIndex; k < endIndex; k += 1 + this.packetSize ) {
            
                // A negative length byte sets the stride to 0, so only that byte is skipped.
                if (inputBytes[k] < 0) {
                    // invalid length field; skip it
                    this.packetSize = 0;
                    continue;
                }

                // A frame of length n spans k..k+n, so it is complete only when k+n is less than
                // endIndex. Otherwise the loop stops, with k at the start of that frame.
                if( k + inputBytes[k] >= endIndex) {
                    // not all data has been read:
                    break;
                }

                this.packetSize = inputBytes[k];

                if (this.packet == null || this.packet.length < this.packetSize) {
                    this.packet = new byte[this.packetSize];
                }
                       
                // If any part of this code is modified, readPacket must change to reflect changes
                System.arraycopy(inputBytes, k+1, this.packet, 0, this.packetSize);
                processPacket();
        }
        
        // Bytes consumed, stopping at the first incomplete frame.
        return k - startIndex;
    }
    
    /**
     * Set by run() when connect() throws; it is cleared to null each time run() starts.
     */
    public Throwable getConnectionException() {

        return this.connectionException;
    }
    
    IStreamConnector getConnector() {
        
        return this.connector;
    }

    /**
     * True only when a connector exists, reports itself connected, and validation accepted the
     * configuration.
     */
    public boolean isConnected() 
    {
        return this.connector != null && this.connector.isConnected() && this.isValidConnection;
    }

    public boolean isValidConnection() {

        return this.isValidConnection;
    }

    /**
     * Waits until the reader thread exits or about timeout ms of wait slices pass. The caller must
     * hold lock's monitor, since Object.wait requires it. Example: a timeout of 1000 allows at
     * most four 250 ms waits.
     */
    public void join(final long timeout, final Object lock) throws InterruptedException {

        // This method will exit when timeout ms passes, or when the thread has exited.
        for (long msCount = 0; msCount < timeout && this.thread.isAlive(); msCount += JOIN_CHECK_ALIVE_MS) {
            
            lock.wait(JOIN_CHECK_ALIVE_MS);
        }
        
        // Reports a thread that is still running after the wait to standard error; it does not
        // throw.
        if (this.thread.isAlive()) {
            
            System.err.println(this.getClass().getName() + ":Failed to join() with reader thread; reader thread did not properly exit");
        }
    }

    /**
     * Called by the connector on an async read failure. Only the two known codes are accepted; any
     * other throws IllegalStateException.
     */
    @Override
    public void readError(int readResult) {

        int readValue;

        switch (readResult) {

            case IO_EXCEPTION: {

                readValue = IO_EXCEPTION;
                break;
            }           
            case END_OF_STREAM: {

                readValue = END_OF_STREAM;
                break;
            }
            
            default: {

                throw new IllegalStateException();
            }
        }

        processNonNormalRead(readValue);
    }

    /**
     * Reader thread body. It connects, arms the validation timeout, then reads until stopped. At
     * the end it fires the disconnection event for an accepted connection, or the rejection for
     * one that never validated.
     */
    @Override
    public void run() {

        this.connectionException = null;
        boolean supportsAsyncReading = false;
        
        try {
            
            // The listener is set before connect(), so dataRead can receive frames that arrive
            // during the connect.
            supportsAsyncReading = this.connector.supportsAsyncReading();
        	
            if (supportsAsyncReading) {

                this.connector.setAsyncReadListener(this);
            }
            
            // A SecurityException from connect always stops the handler. An IOException stops it
            // only if it is still running, since one caused by stop() needs no handling.
            this.connector.connect();
            
        } catch (SecurityException e) {
            
            this.connectionException = e;
            safeStop();
            
        } catch (IOException e) {
            
            if (this.shouldRun) {
            
                this.connectionException = e;
                safeStop();
            }
        }
        
        // shut down if validation does not complete in time; a validation that completed during
        // connect has already cancelled and cleared the timer
        if(shouldRun)
        {
	        // When it fires, the task stops the handler only if validation has not finished by
	        // then.
	        TimerTask task = new TimerTask() {
	            public void run() {
	                if (!validationComplete) {
	                    safeStop();
	                }
	            }
	        };
	        // Checking and scheduling under connectionValidationLock keeps this from racing
	        // setValidConnection's cancel, which would make schedule throw on a cancelled timer.
	        synchronized( this.connectionValidationLock ) {
	            if(timer != null) {
	                timer.schedule(task, TIMEOUT_MS);
	            }
	        }
        }
        
        // Without async support, this thread reads frames itself until stop() clears shouldRun.
        if (!supportsAsyncReading) {

            while (this.shouldRun) {
                
                // readPacket blocks. stop() disconnects the connector, which ends a blocked read
                // with an error.
                final int readValue = readPacket();  
                
                // A read that ended because of stop() is dropped here instead of being handled as
                // a failure.
                if( !this.shouldRun ) break;

                switch (readValue) {
                    
                    case NORMAL_READ: {
                        
                        processPacket();
                        break;
                    }
                    
                    default : {
                        
                        processNonNormalRead(readValue);
                        break;
                    }
                }
            }

        } else {
            
            // In async mode, frames arrive through dataRead on the connector's thread. This thread
            // only waits for stop()'s notify, and the loop repeats the wait after an interrupt.
            synchronized(this.shouldRunLock) {
                
                while (this.shouldRun) {
                    
                    try {
                        
                        this.shouldRunLock.wait();
                        
                    } catch (InterruptedException e) {
                        
                        // NOOP
                    }
                }
            }
        }
        
        // A connection that never finished validation is marked invalid here, which stops the
        // handler and wakes waitForValidation.
        if( validationComplete ) {
            if( isValidConnection ) {
                this.controller.fire_disconnectionEvent();
            }
        } else {
            // not validated, so fire rejected even if the error was reported
            setValidConnection(false);
        }
    }

    /**
     * Sends a digital output report and returns the handshake code, or
     * RESULT_PROTOCOL_VERSION_MISMATCH if the device's protocol version is below 1.2.3. A timeout
     * IOException reaches the caller unchecked. activeOutputs must have at least four entries.
     */
    public int sendDigitalOutputReport(final boolean[] activeOutputs) {
        int ret;

        if( !requiredVersionCheck(1, 2, 3) ) {

            ret = Controller.RESULT_PROTOCOL_VERSION_MISMATCH; // appropriate error code 
            return ret;
        }

        // A nine-byte message: length byte, header, report id, then six output slots.
        final byte[] msg = new byte[1 + 1 + 1 + 6]; // HID report ID + MESSAGE TYPE BIT + message + outputDataReport
        msg[0] = (byte) (msg.length - 1); // subtract one due to this field
        msg[1] = THDR_DATA_OUTPUT;
        msg[2] = OUTPUT_REPORT_ID_DIGITAL_OUTPUT_REPORT;
        
        // The index of each active output among the first four is listed in slots 3 onward.
        // Example: {true,false,true,false} gives 0 at msg[3], 2 at msg[4], and 0xFE in msg[5..8].
        int n = 3;
        for( int i=0; i < 4; ++i) {
            if( activeOutputs[i] ) {
                msg[n++] = (byte) i;
            }
        }
        // Unused slots get 0xFE, the same value as KEYCODE_NO_EVENT as an unsigned byte.
        for( ; n < msg.length; ++n) {
            msg[n] = (byte) 0xFE; // -2
        }

        try {
            ret = this.sendMessageWaitOnHandshakeResponse(msg, OUTPUT_REPORT_TIMEOUT_MS);
        } catch (IOException e) {
            // propagated to the caller without being declared
            throw ZcpProtocolHandler.<RuntimeException>sneakyThrow(e);
        }
        
        return ret;
    }
    
    /**
     * Sends the set-name request. It returns true only for HANDSHAKE_SUCCESSFUL and false for any
     * other code or an IOException. It throws IllegalStateException when the device does not
     * support the request.
     */
    boolean setDeviceLocalName(String localName) {
        
        if (!supportsSetDeviceLocalNameMessageRequest()) {
            
            throw new IllegalStateException();
        }

        final byte[] strBytes = validateAndFormatDeviceLocalName(localName );
        // A 36-byte message with the name at offset 4 and its byte count at offset 3. Bytes after
        // the name stay zero from array creation.
        final byte[] msg = new byte[1 + 1 + 1 + 1 + MAX_FRIENDLY_NAME_LENGTH_WITHOUT_NULL_TERMINATOR + 1];
        msg[0] = SET_DEVICE_NAME_MSG_LENGTH;
        msg[1] = THDR_DATA_OUTPUT;
        msg[2] = OUTPUT_REPORT_ID_SET_DEVICE_LOCAL_NAME;
        msg[3] = (byte) strBytes.length;
        System.arraycopy(strBytes, 0, msg, 4, strBytes.length);
        // The last byte is the terminator. A 31-byte name ends exactly before it.
        msg[msg.length - 1] = 0;
        
        boolean returnValue = true;
        
        try {
            
            final int returnCode = this.sendMessageWaitOnHandshakeResponse(msg, OUTPUT_REPORT_TIMEOUT_MS);
            if( returnCode != Controller.HANDSHAKE_SUCCESSFUL ) {
                returnValue = false;
            }
            
        } catch (IOException e) {
            
            // The normal case is a timeout
            e.printStackTrace();
            returnValue = false;
        }
        
        return returnValue;
    }

    /**
     * Starts run() on the thread created in the constructor. A Thread can be started only once.
     */
    public void start() {
        
        this.thread.start();
    }
    
    /**
     * Can be called from any thread. It wakes the async wait in run() and then disconnects the
     * connector.
     */
    public void stop() {
        
        synchronized(this.shouldRunLock) {
            
            // The flag is cleared before disconnect(), so the read error that disconnect causes is
            // recognised as part of the stop and ignored.
            this.shouldRun = false;
            this.shouldRunLock.notify();
        }
        
        this.connector.disconnect();
    }
    
    /**
     * False for model id 3 with firmware exactly 1.1. Otherwise it requires protocol version 1.1
     * or later, so 2.0 and 1.1 qualify and 1.0 does not.
     */
    boolean supportsSetDeviceLocalNameMessageRequest() {
        
        if (this.configuration.getModelId() == 3 
        && this.configuration.getFirmwareVersionMajor() == 1
        && this.configuration.getFirmwareVersionMinor() == 1) {
            
            return false;
        
        } else {
            
            return this.configuration.getProtocolVersionMajor() > 1 || this.configuration.getProtocolVersionMajor() == 1 && this.configuration.getProtocolVersionMinor() >= 1;
        }
    }
    
    /**
     * Blocks until setValidConnection runs, whether the result is valid or invalid. The loop
     * guards against waking early.
     */
    public void waitForValidation() throws InterruptedException {
        
        synchronized(this.connectionValidationLock) {
            
            while (!this.validationComplete) {
                
                this.connectionValidationLock.wait();
            }
        }
    }

    /**
     * The unchecked, erased cast lets a checked exception be thrown from a method that does not
     * declare it. The RuntimeException return type lets callers write throw sneakyThrow(e), which
     * ends the branch for the compiler.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
