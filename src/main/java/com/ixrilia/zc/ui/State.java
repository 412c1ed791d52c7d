package com.ixrilia.zc.ui;

/**
 * A state of the controller UI. The UI shows the StateManager's current state and moves it on
 * through the state's own methods; StateManager.transition starts each state.
 */
public abstract class State {

    private final StateManager stateManager;
    private String title;

    protected State(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    public StateManager getStateManager() {
        return stateManager;
    }

    public String getTitle() {
        return title;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * Called by StateManager.transition just before this state becomes the current one.
     */
    protected abstract void start();
}
