package com.ibm.etill.framework.supervisor;

/**
 * FSMState
 *
 */
public final class FSMState
{
    /** myState (int) Current state of state machine */
    private int myState;

   /**
    * set the state
    */
    public void setState(int state)
    {
        // No range check is done here; validState is left to subclasses.
        myState = state;
    }


   /**
    * Get the state
    */
    public int getState()
    {
        // Returns 0 until setState is first called, because that is the int field default.
        return myState;
    }

} // end FSMState.java
