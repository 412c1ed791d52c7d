package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

/**
 * This State does its processing and shows a ProcessingDialog to the user.
 */
final class ProcessingDialogStateImpl
    extends ProcessingDialogState implements IProgressMonitor, Runnable
{

    /**
     * Selects which init, start and run branch this instance takes; any other value throws
     * IllegalStateException in the constructor, so start() and run() never see an unknown type.
     */
    protected static final int CANCELING_DEVICE_SEARCH_STATE = 0;
    protected static final int CONNECTING_STATE = 1;
    protected static final int DISCONNECTING_STATE = 2;
    protected static final int SEARCHING_FOR_DEVICES_STATE = 3;

    private static final String THREAD_NAME =
        ProcessingDialogStateImpl.class.getName();

    private IStreamConnector connector;

    private State postFailMessageState;

    private int stateType;

    public ProcessingDialogStateImpl(StateManager stateManager, int stateType)
    {
        super(stateManager);
        this.stateType = stateType;

        switch (stateType)
        {
            case CANCELING_DEVICE_SEARCH_STATE:
                initCancelingDeviceSearchState();
                break;
            case CONNECTING_STATE:
                initConnectingState();
                break;
            case DISCONNECTING_STATE:
                initDisconnectingState();
                break;
            case SEARCHING_FOR_DEVICES_STATE:
                initSearchingForDevicesState();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    protected void initCancelingDeviceSearchState() {
        // nothing to do
    }

    void initConnectingState() {
        // nothing to do
    }

    void initDisconnectingState() {
        // nothing to do
    }

    void initSearchingForDevicesState()
    {
        // Cancelling a search goes through the canceling state, which waits for the search to stop
        // before leaving.
        setCancelState(getStateManager().getCancelingDeviceSearchState());
    }

    public void run() {
        switch (stateType) {
            case CANCELING_DEVICE_SEARCH_STATE:
                runCancelingDeviceSearchState();
                break;
            case CONNECTING_STATE:
                runConnectingState();
                break;
            case DISCONNECTING_STATE:
                runDisconnectingState();
                break;
            case SEARCHING_FOR_DEVICES_STATE:
                runSearchingForDevicesState();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Runs on its own thread. The loop checks every 250 ms and has no timeout, so it blocks until
     * isSearching() turns false; interrupts are swallowed and do not end the wait.
     */
    protected void runCancelingDeviceSearchState() {
        try {
            IDeviceSearch search = getStateManager().getDeviceSearch();
            search.cancel();
            while (search.isSearching()) {
                try {
                    Thread.sleep(250); // Wait effectively
                    // infinitely until search
                    // is completed
                } catch (InterruptedException ex) {
                }
            }
        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while canceling device search :" + t.getMessage());
            t.printStackTrace();
        } finally {
            // Set in finally so the dialog always completes, even when cancel throws.
            setDone(true);
        }
    }

    protected void runConnectingState() {
        try {
            final Controller controller = getStateManager().getController();
            try {
                // Recorded before connect so the attempt is known even when connect throws.
                getStateManager().setLastAttemptedConnection(connector);
                controller.connect(connector);
            } catch (SecurityException e) {
                setNextState(getStateManager().
                    getConnectionFailedMessageDialogState(e, postFailMessageState));
            } catch (IOException e) {
                setNextState(getStateManager().
                    getConnectionFailedMessageDialogState(e, postFailMessageState));
            }
            // Checked after the catches, so an exception that still leaves the controller
            // connected goes to the success state, replacing the failure state set above.
            if (controller.isConnected()) {
                getStateManager().setLastStreamConnector(connector);
                setNextState(getStateManager().getConnectionWorkedMessageDialogState());
            }

        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while connecting :" + t.getMessage());
            t.printStackTrace();
            // A null throwable gives the general failure message, not the security one.
            setNextState(getStateManager().
                getConnectionFailedMessageDialogState(null, postFailMessageState));
        } finally {
            setDone(true);
        }
    }

    protected void runDisconnectingState() {
        try {
            final Controller controller = getStateManager().getController();
            controller.disconnect();
            // The failure state preset in start stays in place unless the controller reports it is
            // no longer connected.
            if (!controller.isConnected()) {
                setNextState(getStateManager().getDisconnectWorkedMessageDialogState());
            }
        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while disconnecting :" + t.getMessage());
            t.printStackTrace();
        } finally {
            setDone(true);
        }
    }

    protected void runSearchingForDevicesState() {
        try {
            final IDeviceSearch search =
                getStateManager().getDeviceSearch();
            try {
                search.findDevices(this);

                // Only show the device list if something was found
                final Vector streamConnectorList = search.getStreamConnectorList();
                // Without a non-empty list the preset "no devices found" state stays as the next
                // state.
                if ((streamConnectorList != null) && (streamConnectorList.size() > 0)) {
                    setNextState(getStateManager().getShowingDiscoveredDeviceListState());
                }

            } catch (SecurityException e) {
                // Let the user know if and why the search failed
                setNextState(getStateManager().getDeviceSearchErrorMessageState(e));
            }
        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while searching for devices :" + t.getMessage());
            t.printStackTrace();
            // Let the user know if and why the search failed
            setNextState(getStateManager().getDeviceSearchErrorMessageState(t));
        } finally {
            setDone(true);
        }
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    void setPostFailMessageStateConnectingState(State postFailMessageState) {
        this.postFailMessageState = postFailMessageState;
    }

    void setStreamConnectorConnectingState(IStreamConnector connector) {
        this.connector = connector;
    }

    protected void start() {
        switch (stateType) {
            case CANCELING_DEVICE_SEARCH_STATE:
                startCancelingDeviceSearchState();
                break;
            case CONNECTING_STATE:
                startConnectingState();
                break;
            case DISCONNECTING_STATE:
                startDisconnectingState();
                break;
            case SEARCHING_FOR_DEVICES_STATE:
                startSearchingForDevicesState();
                break;

            default:
                throw new IllegalStateException();
        }
    }

    protected void startCancelingDeviceSearchState() {
        // Chooses where cancelling returns to: the hidden state when the UI was entered to start a
        // connection, otherwise the disconnected menu.
        if (getStateManager().getEnteredUiViaStartConnectionProcess()) {
            // If they got here via starting a connection process
            // then they need to go back to that process when they
            // are done canceling so they can attempt to make a connection
            setNextState(getStateManager().getHiddenState());
        } else {
            // They got here via the menu, so go back to the menu when done
            setNextState(getStateManager().getMenuDisconnectedState());
        }
        setTitle(Strings.getStrings().get(0));
        setMessage(Strings.getStrings().get(8));
        // setDone(false) comes before the thread starts because run() sets it to true when it
        // finishes.
        setDone(false);
        new Thread(this, THREAD_NAME).start();
    }

    protected void startConnectingState() {
        setDone(false);
        setTitle(Strings.getStrings().get(0));
        // connector must have been set through setStreamConnectorConnectingState; a null connector
        // throws here.
        setMessage(Strings.getStrings().get(10,
                new String[] { connector.getName() }));
        // Assume it fails to start with
        // Then if it succeeds and is connected change the state
        // on the transition this allows us to do the cancel
        setNextState(getStateManager().
            getConnectionFailedMessageDialogState(null, postFailMessageState));
        new Thread(this, THREAD_NAME).start();
    }

    protected void startDisconnectingState() {
        setDone(false);
        setTitle(Strings.getStrings().get(0));
        // Throws NullPointerException if no connector has been stored yet.
        setMessage(Strings.getStrings().get(13,
                new String[] { getStateManager().getLastStreamConnector().getName() }));

        // Assume it fails to start with
        // Then if it succeeds and is disconnected change the state
        // on the transition this allows us to do the cancel
        setNextState(getStateManager().getDisconnectFailedMessageDialogState());
        new Thread(this, THREAD_NAME).start();
    }

    protected void startSearchingForDevicesState() {
        // We have to preset the next state in case of cancel otherwise
        // Cancel gets this as the last set next state
        setDone(false);
        setTitle(Strings.getStrings().get(0));
        setMessage(Strings.getStrings().get(5));
        // Assume we will find nothing
        // Then if we find something change the state on the transition
        setNextState(getStateManager().getFoundNoDevicesDialogState());
        new Thread(this, THREAD_NAME).start();
    }
}
