/*
 * Base class whose hooks do nothing. StateMachine calls enter and exit on transitions, and
 * processMessage for each message.
 */
package com.velverio.map.utils;

import android.os.Message;

/**
 * One state of a StateMachine. processMessage returns false for a message the state does not
 * handle, which then goes to the state's parent.
 */
public class State {
    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message message) {
        return false;
    }
}
