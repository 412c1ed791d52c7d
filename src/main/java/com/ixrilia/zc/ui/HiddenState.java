package com.ixrilia.zc.ui;

/**
 * The state in which no controller UI is shown. The UI is entered from here either through the
 * menu or through the connection process.
 */
public final class HiddenState extends State {

    HiddenState(StateManager stateManager) {
        super(stateManager);
    }

    /**
     * Enters the UI through the menu: the connected or the disconnected menu.
     */
    public State showMenu() {
        final StateManager stateManager = getStateManager();
        stateManager.setEnteredUiViaStartConnectionProcess(false);
        if (stateManager.getController().isConnected()) {
            return stateManager.transition(this, stateManager.getMenuConnectedState());
        }
        return stateManager.transition(this, stateManager.getMenuDisconnectedState());
    }

    /**
     * Enters the UI to get a controller connected: straight to the last controller when
     * auto-connect is on and one is remembered, else to the disconnected menu. Does nothing
     * while a controller is connected.
     */
    public State startConnectionProcess() {
        final StateManager stateManager = getStateManager();
        if (stateManager.getController().isConnected()) {
            return this;
        }
        stateManager.setEnteredUiViaStartConnectionProcess(true);
        if (stateManager.isAutoConnectEnabled() && stateManager.hasLastStreamConnector()) {
            return stateManager.transition(this, stateManager.getConnectingToLastState());
        }
        return stateManager.transition(this, stateManager.getMenuDisconnectedState());
    }

    /**
     * Tells the user that the controller disconnected unexpectedly.
     */
    public State showUnexpectedDisconnect() {
        final StateManager stateManager = getStateManager();
        return stateManager.transition(this, stateManager.getUnexpectedDisconnectMessageDialogState());
    }

    protected void start() {
        // nothing to show
    }
}
