package com.ixrilia.zc.ui;

/**
 * A state that shows a message until the user closes it or, with a timeout, until the timeout
 * ends, then leaves for its next state.
 */
public final class MessageDialogState extends State {

    private long timeoutMS = -1L;
    private int dialogType;
    private String message;
    private State nextState;

    MessageDialogState(StateManager stateManager) {
        super(stateManager);
    }

    /**
     * @return how long the message shows before it closes by itself, or -1 to wait for the user.
     */
    public long getTimeoutMS() {
        return timeoutMS;
    }

    void setTimeoutMS(long timeoutMS) {
        this.timeoutMS = timeoutMS;
    }

    /**
     * @return 0 for information, 1 for an error.
     */
    public int getDialogType() {
        return dialogType;
    }

    void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setNextState(State nextState) {
        this.nextState = nextState;
    }

    /**
     * Closes the message, leaving for its next state.
     */
    public State close() {
        return getStateManager().transition(this, nextState);
    }

    protected void start() {
        // nothing to do
    }
}
