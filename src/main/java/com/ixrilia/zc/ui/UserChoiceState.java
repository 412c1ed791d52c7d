package com.ixrilia.zc.ui;

/**
 * A state in which the user picks one of a list of choices, or goes back.
 */
public abstract class UserChoiceState extends State {

    private String[] choiceList;
    private State backState;

    protected UserChoiceState(StateManager stateManager) {
        super(stateManager);
    }

    public String[] getChoiceList() {
        return choiceList;
    }

    protected void setChoiceList(String[] choiceList) {
        this.choiceList = choiceList;
    }

    protected void setBackState(State backState) {
        this.backState = backState;
    }

    /**
     * Leaves this state for its back state.
     */
    public State back() {
        return getStateManager().transition(this, backState);
    }

    /**
     * Leaves this state for the one that the choice at the given index leads to.
     */
    public abstract State select(int choice);

    /**
     * @return the text of the back command.
     */
    public abstract String getBackCommandMessage();
}
