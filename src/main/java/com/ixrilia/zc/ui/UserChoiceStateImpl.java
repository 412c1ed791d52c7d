/*
 * Implements one menu-backed UI state whose behavior is fixed by an integer type given at
 * construction: two menus (connected and disconnected) and two device lists (discovered and quick
 * connect). The constructor, start, select and the list helpers each switch on that type and
 * delegate to a per-type method, throwing IllegalStateException for any other value. Menu
 * selection relies on start having run first, because start builds the choice list and sets the
 * disconnected menu's option flags that the select methods read. A selection compares the chosen
 * label with localized strings, asks the StateManager for the next state, and returns what
 * StateManager.transition yields for the move from this state.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IStreamConnector;

import java.util.Vector;

/**
 * A state which is materialized by a menu of choices. The type of menu
 * (connected, disconnected, discovered devices or quick connect devices) is
 * chosen by the state type given at construction.
 */

final class UserChoiceStateImpl extends UserChoiceState {
    /**
     * Type codes for the state. The two device-list types share the same init, select and start
     * paths and differ only in which list they read and in the back message.
     */
    protected static final int MENU_CONNECTED_STATE = 0;
    protected static final int MENU_DISCONNECTED_STATE = 1;
    protected static final int SHOWING_DISCOVERED_DEVICE_LIST_STATE = 2;
    protected static final int SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE = 3;
    /**
     * Set by updateChoiceListMenuDisconnectedState when the matching entry is put in the menu;
     * selectMenuDisconnectedState accepts that entry's label only while its flag is true.
     */
    private boolean supportLastConnectedOption = false;
    private boolean supportQuickConnectOption = false;

    /**
     * Read by every dispatching method and not reassigned in this class after construction.
     */
    private int stateType;

    /**
     * Both menus go back to the hidden state and both device lists go back to the disconnected
     * menu; an unknown type throws before any back state is set.
     */
    protected UserChoiceStateImpl(StateManager stateManager, int stateType) {
        super(stateManager);
        this.stateType = stateType;
        switch (stateType) {
        case MENU_CONNECTED_STATE:
            initMenuConnectedState();
            break;
        case MENU_DISCONNECTED_STATE:
            initMenuDisconnectedState();
            break;
        case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
            initShowingDeviceListStates();
            break;
        case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
            initShowingDeviceListStates();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the message on the back command. The message depends on
     * whether or not the UI was entered as a result of processing a start
     * connection process (except for SHOWING_DISCOVERED_DEVICE_LIST_STATE).
     */
    public String getBackCommandMessage() {
        // The discovered-device list always gets string 18, whatever the state manager reports
        // about the start connection process.
        if (stateType == SHOWING_DISCOVERED_DEVICE_LIST_STATE
                || !getStateManager().getEnteredUiViaStartConnectionProcess()) {
            return Strings.getStrings().get(18);
        } else {
            return Strings.getStrings().get(17);
        }
    }

    /**
     * Returns the list of stream connectors shown by the current device list
     * state.
     */
    protected Vector getStreamConnectorListShowingDeviceListStates() {
        Vector streamConnectorList;
        switch (stateType) {
        case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
            // The list is fetched again on every call and not cached here, so its size can differ
            // between building the choice list and a later selection.
            streamConnectorList = getStateManager().getDeviceSearch()
                    .getStreamConnectorList();
            break;
        case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
            streamConnectorList = getStateManager()
                    .getQuickStreamConnectorList();
            break;
        default:
            throw new IllegalStateException();
        }
        return streamConnectorList;
    }

    /**
     * An index outside 0 to size-1 throws IllegalArgumentException, so an empty list rejects every
     * choice. Example: with three connectors, choice 2 returns the last one and choice 3 throws.
     */
    protected IStreamConnector getStreamConnectorShowingDeviceListStates(
            int choice) {
        Vector vec = getStreamConnectorListShowingDeviceListStates();
        if (!(choice >= 0 && choice <= vec.size() - 1)) {
            throw new IllegalArgumentException();
        }
        return ((IStreamConnector)vec.elementAt(choice));
    }
    
    protected void initMenuConnectedState() {
        setBackState(getStateManager().getHiddenState());
    }

    protected void initMenuDisconnectedState() {
        setBackState(getStateManager().getHiddenState());
    }

    protected void initShowingDeviceListStates() {
        setBackState(getStateManager().getMenuDisconnectedState());
    }

    public State select(int choice) {
        State nextState;
        switch (stateType) {
        case MENU_CONNECTED_STATE:
            nextState = selectMenuConnectedState(choice);
            break;
        case MENU_DISCONNECTED_STATE:
            nextState = selectMenuDisconnectedState(choice);
            break;
        case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
            nextState = selectShowingDeviceListStates(choice);
            break;
        case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
            nextState = selectShowingDeviceListStates(choice);
            break;
        default:
            throw new IllegalStateException();
        }
        return nextState;
    }

    /**
     * The choice list built by startMenuConnectedState has two entries: string 4 leads to the
     * disconnecting state, while strings 20 and 19 turn auto connect off or on and return a
     * message state whose back state is the connected menu. Any other label throws
     * IllegalArgumentException.
     */
    protected State selectMenuConnectedState(int choice) {
        if (!(choice >= 0 && choice <= getChoiceList().length - 1)) {
            throw new IllegalArgumentException();
        }
        String selection = getChoiceList()[choice];
        State nextState;
        if (selection
                .equals(Strings
                        .getStrings()
                        .get(4))) {
            nextState = getStateManager().getDisconnectingState();
        } else if (selection
                .equals(Strings
                        .getStrings()
                        .get(20))) {
            nextState = setAutoConnectEnabled(
                    false, getStateManager().getMenuConnectedState());
        } else if (selection
                .equals(Strings
                        .getStrings()
                        .get(19))) {
            nextState = setAutoConnectEnabled(
                    true, getStateManager().getMenuConnectedState());
        } else {
            throw new IllegalArgumentException();
        }
        return getStateManager().transition(this, nextState);
    }

    /**
     * Each label check also requires the flag or condition that put the entry in the menu, so a
     * label for an entry no longer offered falls through to the IllegalArgumentException. String
     * 24 retries the last attempted connection, passing the disconnected menu as the second
     * argument; string 3 starts a device search.
     */
    public State selectMenuDisconnectedState(int choice) {
        if (!(choice >= 0 && choice <= getChoiceList().length - 1)) {
            throw new IllegalArgumentException();
        }
        String selection = getChoiceList()[choice];
        State nextState;
        if (selection.equals(Strings
                .getStrings()
                .get(1))
                && supportLastConnectedOption) {
            nextState = getStateManager().getConnectingToLastState();
        } else if (selection
                .equals(Strings
                        .getStrings()
                        .get(24))
                && getStateManager().getConnectAttemptMade()) {
            nextState = getStateManager().getConnectingState(
                    getStateManager().getLastAttemptedConnection(),
                    getStateManager().getMenuDisconnectedState());
        } else if (selection
                .equals(Strings
                        .getStrings()
                        .get(2))
                && supportQuickConnectOption) {
            nextState = getStateManager()
                    .getShowingQuickConnectDeviceListState();
        } else if (selection.equals(Strings
                .getStrings()
                .get(3))) {
            nextState = getStateManager().getSearchingForDeviceState();
        } else if (selection
                .equals(Strings
                        .getStrings()
                        .get(20))) {
            nextState = setAutoConnectEnabled(
                    false, getStateManager().getMenuDisconnectedState());
        } else if (selection
                .equals(Strings
                        .getStrings()
                        .get(19))) {
            nextState = setAutoConnectEnabled(
                    true, getStateManager().getMenuDisconnectedState());
        } else {
            throw new IllegalArgumentException();
        }
        return getStateManager().transition(this, nextState);
    }

    /**
     * A null list entry is rejected as an invalid choice; otherwise the connecting state is built
     * with this list state as its second argument.
     */
    public State selectShowingDeviceListStates(int choice) {
        IStreamConnector streamConnector = getStreamConnectorShowingDeviceListStates(choice);
        if (streamConnector == null) {
            throw new IllegalArgumentException();
        }
        State nextState = getStateManager().getConnectingState(streamConnector,
                this);
        return getStateManager().transition(this, nextState);
    }

    /**
     * Changes the auto connect setting and returns a state with a message on
     * whether auto connect was enabled or disabled.
     */
    protected State setAutoConnectEnabled(boolean enabled, State backState) {
        getStateManager().setAutoConnectEnabled(enabled);
        return getStateManager()
                .getAutoConnectSettingChangedMessageState(enabled, backState);
    }

    /**
     * Each branch sets the title to string 0 and rebuilds the choice list, so the auto connect
     * label and the available entries match the state manager at the time of the call.
     */
    protected void start() {
        switch (stateType) {
        case MENU_CONNECTED_STATE:
            startMenuConnectedState();
            break;
        case MENU_DISCONNECTED_STATE:
            startMenuDisconnectedState();
            break;
        case SHOWING_DISCOVERED_DEVICE_LIST_STATE:
            startShowingDeviceListStates();
            break;
        case SHOWING_QUICK_CONNECT_DEVICE_LIST_STATE:
            startShowingDeviceListStates();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    protected void startMenuConnectedState() {
        setTitle(Strings
                .getStrings()
                .get(0));
        updateChoiceListMenuConnectedState();
    }

    protected void startMenuDisconnectedState() {
        setTitle(Strings
                .getStrings()
                .get(0));
        updateChoiceListMenuDisconnectedState();
    }

    protected void startShowingDeviceListStates() {
        setTitle(Strings
                .getStrings()
                .get(0));
        updateChoiceListShowingDeviceListStates();
    }

    /**
     * The current array is reused only when it already has two slots, and both slots are
     * overwritten. Slot 1 toggles the setting: when auto connect is enabled it shows string 20,
     * whose selection disables it, and string 19 otherwise.
     */
    protected void updateChoiceListMenuConnectedState() {
        String[] choiceList = getChoiceList();

        if (choiceList == null || choiceList.length != 2) {
            choiceList = new String[2];
        }

        choiceList[0] = Strings
                .getStrings()
                .get(4);

        if (getStateManager().isAutoConnectEnabled()) {
            choiceList[1] = Strings
                    .getStrings()
                    .get(20);
        } else {
            choiceList[1] = Strings
                    .getStrings()
                    .get(19);
        }

        setChoiceList(choiceList);
    }

    /**
     * The length is computed first and the entries are then filled in the same order, so the write
     * index never passes the length. Example: no attempt made, a last connector present and a
     * quick connect list present gives length 4: string 1, string 2, string 3, then the auto
     * connect toggle.
     */
    protected void updateChoiceListMenuDisconnectedState() {
        int length = 0;
        // The flags are cleared on each visit, so an option shown before that is no longer
        // available is neither listed nor selectable.
        supportLastConnectedOption = false;
        supportQuickConnectOption = false;
        // After a connect attempt, the retry entry (string 24) takes the first slot, and the
        // last-connected entry is not offered even if a last connector exists.
        if (getStateManager().getConnectAttemptMade()) {
            length = 3;
        } else {
            if (getStateManager().hasLastStreamConnector()) {
                supportLastConnectedOption = true;
                length = 3;
            } else {
                length = 2;
            }
        }
        if (getStateManager().hasQuickStreamConnectorList()) {
            supportQuickConnectOption = true;
            length++;
        }

        // An array is reused only when its length already matches, and every slot is overwritten
        // below, so no old label remains.
        String[] choiceList = getChoiceList();

        if (choiceList == null || choiceList.length != length) {
            choiceList = new String[length];
        }

        int i = 0;
        if (getStateManager().getConnectAttemptMade()) {
            choiceList[i++] = Strings
                    .getStrings()
                    .get(24);
        } else {
            if (supportLastConnectedOption) {
                choiceList[i++] = Strings
                        .getStrings()
                        .get(1);
            }
        }
        if (supportQuickConnectOption) {
            choiceList[i++] = Strings
                    .getStrings()
                    .get(2);
        }

        // The search entry and the auto connect toggle are always present, which is why the
        // smallest length is 2.
        choiceList[i++] = Strings
                .getStrings()
                .get(3);

        if (getStateManager().isAutoConnectEnabled()) {
            choiceList[i++] = Strings
                    .getStrings()
                    .get(20);
        } else {
            choiceList[i++] = Strings
                    .getStrings()
                    .get(19);
        }

        setChoiceList(choiceList);
    }

    /**
     * A new array is built on each call with one label per connector, taken from its name, so
     * choice i refers to element i of the list that getStreamConnectorShowingDeviceListStates
     * reads.
     */
    protected void updateChoiceListShowingDeviceListStates() {
        Vector streamConnectorList = getStreamConnectorListShowingDeviceListStates();
        String[] choiceList = new String[streamConnectorList.size()];

        for (int i = 0; i < choiceList.length; i++) {
            choiceList[i] = ((IStreamConnector)streamConnectorList.elementAt(i)).getName();
        }

        setChoiceList(choiceList);
    }
}
