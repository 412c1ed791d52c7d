package com.ixrilia.zc.ui;

/**
 * A state that works on its own thread while the UI shows its message. Once done, the UI leaves
 * it for its next state; where it has a cancel state, the user may leave for that instead.
 */
public abstract class ProcessingDialogState extends State {

    private volatile String message;
    private volatile boolean done;
    private volatile State nextState;
    private State cancelState;

    protected ProcessingDialogState(StateManager stateManager) {
        super(stateManager);
    }

    public String getMessage() {
        return message;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    public boolean isDone() {
        return done;
    }

    protected void setDone(boolean done) {
        this.done = done;
    }

    protected void setNextState(State nextState) {
        this.nextState = nextState;
    }

    protected void setCancelState(State cancelState) {
        this.cancelState = cancelState;
    }

    public boolean isCancelable() {
        return cancelState != null;
    }

    /**
     * Leaves this state, once done, for its next state.
     */
    public State next() {
        return getStateManager().transition(this, nextState);
    }

    /**
     * Leaves this state for its cancel state.
     */
    public State cancel() {
        return getStateManager().transition(this, cancelState);
    }
}
