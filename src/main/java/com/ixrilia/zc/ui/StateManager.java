package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class manages the various states for a user set/choice.
 * The UI is to construct a UI for the states and update them as the states
 * are updated.
 * This can be used to give the user feedback while the application is
 * performing some operation.
 * This will also help keep all the various actions synchronized since there can be
 * more than one of these and "disconnect", "disconnect cancel",
 * "disconnect cancel cancel" etc. all should do the same things.
 */
public final class StateManager {

    /**
     * One StateManager per Controller, created on first lookup. The check and the put are two
     * separate steps, so two threads looking up the same new controller at once can each build a
     * manager.
     */
    private static Hashtable controller2manager = new Hashtable(1);

    private ProcessingDialogStateImpl cancelingDeviceSearchState;
    private ProcessingDialogStateImpl connectingState;
    private ProcessingDialogStateImpl disconnectingState;
    private ProcessingDialogStateImpl searchingForDeviceState;

    private HiddenState hiddenState;
    private UserChoiceStateImpl menuConnectedState;
    private UserChoiceStateImpl menuDisconnectedState;
    private UserChoiceStateImpl showingDiscoveredDeviceListState;
    private UserChoiceStateImpl showingQuickConnectDeviceListState;

    /**
     * This keeps track if the current screen was brought up via starting
     * a connection process or via the menu system.
     * <p>
     * This controls where to we need to go when a user cancels one of the
     * sub processes on any of the states that the rest of the system shares.
     * For example, if the user interacted via the UI starting a connection
     * you want them to go back there otherwise send them back to the root
     * menu since they already made it there before.
     */
    private boolean enteredUiViaStartConnectionProcess = true;
    private IStreamConnector attemptedConnection = null;
    private boolean autoConnectEnabled = true;
    private IStreamConnector lastConnector = null;
    
    private boolean wasAutoConnectAutoEnabled = false;

    private IDeviceSearch deviceSearch;
    private State currentState;

    private Controller controller;
    private IStorage storage;

    /**
     * With no storage, the last connector and the auto-connect flag live only in this instance's
     * fields.
     */
    private StateManager(Controller controller) {
        this(controller, null);
    }

    private StateManager(Controller controller, IStorage storage) {
        this.controller = controller;
        this.storage = storage;
        // Will set the state to hidden and start it.
        transition(null, getHiddenState());
    }

    private State getAutoConnectAutoEnableMessageDialogState() {
        final MessageDialogState ms = new MessageDialogState(this);
        // A timeout of -1 appears in dialogs the user must close; the success dialogs use 2000 ms.
        ms.setTimeoutMS(-1L);
        ms.setDialogType(0);
        ms.setTitle(Strings.getStrings().get(0));
        ms.setMessage(Strings.getStrings().get(21));
        // Let them try to connect again
        ms.setNextState(getHiddenState());
        return ms;
    }

    /**
     * Get the state manager for this specific Controller.
     * The state manager is associated with the controller the first time
     * this is called.
     * 
     * @param controller The controller that this state manager should manage.
     * @return The StateManager associated with this controller.
     */
    public static StateManager getStateManager(Controller controller) {
        StateManager mgr = (StateManager) controller2manager.get(controller);
        if (mgr == null) {
            mgr = new StateManager(controller);
            controller2manager.put(controller, mgr);
        }
        return mgr;
    }

    /**
     * Get the state manager for this specific Controller.
     * The state manager is associated with the controller the first time
     * this is called.
     * 
     * @param controller The controller that this state manager should manage.
     * @param storage The place that the saved information will be saved to.
     * @return The StateManager associated with this controller.
     */
    public static StateManager getStateManager(Controller controller, IStorage storage) {
        // The storage argument is used only when the manager is first created; later calls return
        // the existing manager and ignore the storage passed in.
        StateManager mgr = (StateManager) controller2manager.get(controller);
        if (mgr == null) {
            mgr = new StateManager(controller, storage);
            controller2manager.put(controller, mgr);
        }
        return mgr;
    }
    
    // Purposely package level visibility - reserved for internal use only
    // This gets a message based on them choosing to change the auto connect
    // setting while the application is running.
    // state may not be null
    State getAutoConnectSettingChangedMessageState(boolean newSetting, State state) {
        if (newSetting) {
            return getCustomMessageDialogState(Strings.getStrings().get(21), state);
        } else {
            return getCustomMessageDialogState(Strings.getStrings().get(22), state);
        }
    }

    State getCancelingDeviceSearchState() {
        if (cancelingDeviceSearchState == null) {
            cancelingDeviceSearchState =
                new ProcessingDialogStateImpl(this,
                    ProcessingDialogStateImpl.CANCELING_DEVICE_SEARCH_STATE);
        }
        return cancelingDeviceSearchState;
    }

    boolean getConnectAttemptMade() {
        return attemptedConnection != null;
    }

    // state must not be null
    State getConnectingState(IStreamConnector connector, State postFailMessageState) {
        if (connectingState == null) {
            connectingState =
                new ProcessingDialogStateImpl(this, ProcessingDialogStateImpl.CONNECTING_STATE);
        }
        connectingState.setPostFailMessageStateConnectingState(postFailMessageState);
        connectingState.setStreamConnectorConnectingState(connector);
        return connectingState;
    }

    State getConnectingToLastState() {
        // Uses the stored last connector, which may be null; startConnectingState then fails on
        // connector.getName().
        return getConnectingState(getLastStreamConnector(), getMenuDisconnectedState());
    }

    // state must not be null
    State getConnectionFailedMessageDialogState(Throwable t, State state) {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(1);
        ms.setTitle(Strings.getStrings().get(0));
		String connectionFailed;
		// A SecurityException gets its own message; any other throwable, including null, gets the
		// general failure text.
		if( t instanceof SecurityException ) {
			connectionFailed = Strings.getStrings().get(27);
		} else {
			connectionFailed = Strings.getStrings().get(12);
		}
        ms.setMessage(connectionFailed);
        ms.setNextState(state);
        return ms;
    }

    State getConnectionWorkedMessageDialogState() {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(2000L);
        ms.setDialogType(0);
        ms.setTitle(Strings.getStrings().get(0));
        // Requires a stored last connector; runConnectingState stores it before asking for this
        // state.
        final IStreamConnector connector = getLastStreamConnector();

        ms.setMessage(Strings.getStrings().get(11, new String[] { connector.getName() }));
        // Depends on setLastStreamConnector having just run, which sets or clears this flag.
        if (wasAutoConnectAutoEnabled) {
            /*
             * They just had a manual connection attempt and it worked, for
             * usability reasons we automatically enabled the auto-connection.
             * Lets let them know about that.
             */
            ms.setNextState(getAutoConnectAutoEnableMessageDialogState());
        } else {
            // Just set them back the hidden state
            ms.setNextState(getHiddenState());
        }
        return ms;
    }

    Controller getController() {
        return controller;
    }

    /**
     * Get the name that should be displayed as the controller name
     * @return  The Controller Name
     */
    public String getControllerMenuName() {
        return Strings.getStrings().get(0);
    }

    /**
     * Get the current state used to display the current UI screen.
     * @return The current state. Its method result should be used to update the
     * information shown to the user.
     */
    public State getCurrentState() {
        return currentState;
    }

    // messageText and state should not be null
    State getCustomMessageDialogState(String messageText, State state) {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(0);
        ms.setTitle(Strings.getStrings().get(0));
        ms.setMessage(messageText);
        ms.setNextState(state);
        return ms;
    }

    /**
     * Created lazily and then kept, so cancel and search work on the same IDeviceSearch.
     */
    IDeviceSearch getDeviceSearch() {
        if (deviceSearch == null) {
            deviceSearch = DeviceFactory.getDeviceSearch();
        }
        return deviceSearch;

    }

    State getDeviceSearchErrorMessageState(Throwable t) {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(1);
        ms.setTitle(Strings.getStrings().get(0));
        // After telling them about the "special" error come back to the menu
        ms.setNextState(getMenuDisconnectedState());
        String searchFailed;
		if( t instanceof SecurityException ) {
			searchFailed = Strings.getStrings().get(26);
		} else {
			searchFailed = Strings.getStrings().get(25);
		}        
        ms.setMessage(searchFailed);
        return ms;
    }

    State getDisconnectFailedMessageDialogState() {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(1);
        ms.setTitle(Strings.getStrings().get(0));
        ms.setMessage(Strings.getStrings().get(15));
        ms.setNextState(getMenuConnectedState());
        return ms;
    }

    State getDisconnectWorkedMessageDialogState() {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(2000L);
        ms.setDialogType(0);
        ms.setTitle(Strings.getStrings().get(0));
        final IStreamConnector connector = getLastStreamConnector();
        ms.setMessage(Strings.getStrings().get(14, new String[] { connector.getName() }));
        ms.setNextState(getMenuDisconnectedState());
        return ms;
    }

    /**
     * Get the state for when we are in the process of disconnecting.
     */
    State getDisconnectingState() {
        if (disconnectingState == null) {
            disconnectingState = new ProcessingDialogStateImpl(this, ProcessingDialogStateImpl.DISCONNECTING_STATE);
        }
        return disconnectingState;
    }

    boolean getEnteredUiViaStartConnectionProcess() {
        return enteredUiViaStartConnectionProcess;
    }

    State getFoundNoDevicesDialogState() {
        final MessageDialogState ms = new MessageDialogState(this);
        ms.setTimeoutMS(-1L);
        ms.setDialogType(1);
        ms.setTitle(Strings.getStrings().get(0));
        ms.setMessage(Strings.getStrings().get(9));
        ms.setNextState(getMenuDisconnectedState());
        return ms;
    }

    /**
     * Get the hidden state.
     */
    State getHiddenState() {
        if (hiddenState == null) {
            hiddenState = new HiddenState(this);
        }
        return hiddenState;
    }

    /**
     * Gets the last attempted connection.
     * @return The last attempted IStreamConnector.
     */
    IStreamConnector getLastAttemptedConnection() {
        return attemptedConnection;
    }

    /**
     * Gets the IStreamConnector that we are or have been connected to.
     * This may be null if it has never had a connection pushed into it.
     * <p>
     * Returns the last connection worked against this controller not the
     * last connection worked against any controller.
     * 
     * @return the "current" IStreamConnector
     */
    IStreamConnector getLastStreamConnector() {
        if (storage != null) {
            // With storage present, the connector is kept per controller id, not across all
            // controllers.
            return storage.getLastStreamConnector(controller.getId());
        } else {
            return lastConnector;
        }
    }

    /**
     * Get the menu state to show when there is a connection.
     */
    State getMenuConnectedState() {
        if (menuConnectedState == null) {
            // The state type passed to UserChoiceStateImpl picks which menu or list each
            // instance shows.
            menuConnectedState =
                new UserChoiceStateImpl(this, UserChoiceStateImpl.MENU_CONNECTED_STATE);
        }
        return menuConnectedState;
    }

    /**
     * Get the menu state to show when there is not a connection.
     */
    State getMenuDisconnectedState() {
        if (menuDisconnectedState == null) {
            menuDisconnectedState =
                new UserChoiceStateImpl(this, UserChoiceStateImpl.MENU_DISCONNECTED_STATE);
        }
        return menuDisconnectedState;
    }

    /**
     * @return A Vector of previously used IStreamConnectors that represent
     * possible desired connections. This can be null if there are no such
     * IStreamConnectors at this time.
     */
    Vector getQuickStreamConnectorList() {
        if (storage != null) {
            return storage.getQuickStreamConnectorList();
        } else {
            return null;
        }
    }

    /**
     * Get the state for when we are in the process of finding all devices.
     */
    State getSearchingForDeviceState() {
        if (searchingForDeviceState == null) {
            searchingForDeviceState = new ProcessingDialogStateImpl(this,
                ProcessingDialogStateImpl.SEARCHING_FOR_DEVICES_STATE);
        }
        return searchingForDeviceState;
    }

    /**
     * Get the state for when we are showing the devices returned by
     * device discover. This state is always after a search.
     */
    State getShowingDiscoveredDeviceListState() {
        if (showingDiscoveredDeviceListState == null) {
            showingDiscoveredDeviceListState = new UserChoiceStateImpl(this,
                UserChoiceStateImpl.SHOWING_DISCOVERED_DEVICE_LIST_STATE);
        }
        return showingDiscoveredDeviceListState;
    }

    /**
     * Get the state for when we are showing the devices from the quick connect list.
     */
    State getShowingQuickConnectDeviceListState() {
        if (showingQuickConnectDeviceListState == null) {
            showingQuickConnectDeviceListState = new UserChoiceStateImpl(this,
                UserChoiceStateImpl.SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE);
        }
        return showingQuickConnectDeviceListState;
    }

    State getUnexpectedDisconnectMessageDialogState() {
        final String unexpectedDisconnectMessage =
            Strings.getStrings().get(30);
        return getCustomMessageDialogState(unexpectedDisconnectMessage, getMenuDisconnectedState());
    }

    /**
     * Check to see if there is a "current" connection.
     * @return true if there is a valid stream connector.
     */
    boolean hasLastStreamConnector() {
        return getLastStreamConnector() != null;
    }

    boolean hasQuickStreamConnectorList() {
        Vector v = getQuickStreamConnectorList();
        return (v != null) && (v.size() > 0);
    }

    /**
     * Gets the current auto-connect setting.
     */
    public boolean isAutoConnectEnabled() {
        if (storage != null) {
            return storage.isAutoConnectEnabled();
        } else {
            return autoConnectEnabled;
        }
    }

    public void setAutoConnectEnabled(boolean auto) {
        if (storage != null) {
            storage.setAutoConnectEnabled(auto);
        } else {
            autoConnectEnabled = auto;
        }
    }

    void setEnteredUiViaStartConnectionProcess(boolean enteredUiViaStartConnectionProcess) {
        this.enteredUiViaStartConnectionProcess = enteredUiViaStartConnectionProcess;
        // Changing how the UI was entered also clears the recorded attempt, so
        // getConnectAttemptMade() turns false.
        setLastAttemptedConnection(null);
    }

    /**
     * Pushes an IStreamConnector into the store for remembering the last
     * IStreamConnector we attempted to connect to.
     * @param streamConnector The new last attempted IStreamConnector.
     */
    void setLastAttemptedConnection(IStreamConnector streamConnector) {
        this.attemptedConnection = streamConnector;
    }

    /**
     * Pushes an IStreamConnector into the current connection and
     * drops off the old previous connection.
     * <p>
     * The current IStreamConnector is the one believed to be the IStreamConnection
     * that the UI is connected to. It may or may not be true.
     */
    void setLastStreamConnector(IStreamConnector streamConnector) {
        IStreamConnector old;
        if (storage != null) {
            old = storage.getLastStreamConnector(controller.getId());
            storage.setLastStreamConnector(controller.getId(), streamConnector);
        } else {
            old = lastConnector;
            lastConnector = streamConnector;
        }
        // Cleared on each call so the success dialog mentions the auto-enable only for this
        // connection.
        wasAutoConnectAutoEnabled = false;

        // When auto-connect is off, a successful connection to a device whose URI differs from the
        // previous one, ignoring case, or to any device when there was none before, turns
        // auto-connect back on. Reconnecting to the same device leaves it off.
        if (!isAutoConnectEnabled()) {
            // A connection to a different device than before worked,
            // so auto connect gets enabled again.
            if ((old == null) || !old.getUri().equalsIgnoreCase(streamConnector.getUri())){
                setAutoConnectEnabled(true);
                wasAutoConnectAutoEnabled = true;
            }
        }
    }

    /**
     * Makes a state transition, starting the next state and making it the
     * current one.
     * @param expectedCurrentState The state that is expected as current state.
     * Must be the current state, otherwise an IllegalStateException is thrown.
     * @param nextState The state to start and set as the current state.
     * @return The new current state.
     */
    State transition(State expectedCurrentState, State nextState) {
        // Compares by reference. A stale caller, such as a second cancel on a state that has
        // already moved on, gets IllegalStateException and nothing changes.
        if (expectedCurrentState != currentState) {
            throw new IllegalStateException();
        }
        // The next state is started before it becomes current; if start() throws, currentState
        // keeps its old value.
        nextState.start();
        currentState = nextState;
        return currentState;
    }
}
