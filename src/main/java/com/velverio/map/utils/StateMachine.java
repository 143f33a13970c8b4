/*
 * Each instance starts its own HandlerThread in the constructor, and every processMessage, enter
 * and exit call runs on that thread. States, their parents and the initial state must be set
 * before start, which posts the initial entry. A message sent before start is processed ahead of
 * that entry while no state is current, so it is only logged as unhandled. getCurrentState may be
 * read from any thread.
 */
package com.velverio.map.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical state machine running on its own thread. A message goes to the current state and,
 * while unhandled, up to its parents. A transition requested while processing runs afterwards: the
 * states up to the common ancestor exit, those down to the target enter, and deferred messages are
 * processed next.
 */
public class StateMachine {
    private final String _name;
    private final Handler _handler;
    /**
     * Maps each state to its parent. Roots map to null, and a state that was never added is also
     * treated as a root.
     */
    private final Map<State, State> _parents = new HashMap<>();
    private final List<Message> _deferred = new ArrayList<>();
    private State _initialState;
    /**
     * Volatile because getCurrentState reads it from other threads.
     */
    private volatile State _currentState;
    private State _destState;

    protected StateMachine(String name) {
        _name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        _handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                _processMessage(msg);
            }
        };
    }

    public void addState(State state) {
        addState(state, null);
    }

    public void addState(State state, State parent) {
        _parents.put(state, parent);
    }

    public void setInitialState(State state) {
        _initialState = state;
    }

    /**
     * Enters the initial state and its ancestors, root first, on the machine's thread.
     */
    public void start() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _enter(_path(_initialState), null);
                _currentState = _initialState;
            }
        });
    }

    public State getCurrentState() {
        return _currentState;
    }

    public Message obtainMessage(int what) {
        return _handler.obtainMessage(what);
    }

    public void sendMessage(int what) {
        _handler.sendMessage(obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        _handler.sendMessage(_handler.obtainMessage(what, obj));
    }

    /**
     * Keeps the message until the next transition, after which it is processed first.
     */
    public void deferMessage(Message msg) {
        // A copy is kept because the Looper recycles the original once handling returns.
        _deferred.add(Message.obtain(msg));
    }

    /**
     * Only allowed from processMessage; the transition runs once the message is processed.
     */
    public void transitionTo(State state) {
        _destState = state;
    }

    public void log(String msg) {
        LogManager.amLog(_name + ": " + msg);
    }

    private void _processMessage(Message msg) {
        State state = _currentState;
        while (state != null && !state.processMessage(msg)) {
            state = _parents.get(state);
        }
        if (state == null) {
            log("unhandled message what=" + msg.what);
        }
        // The transition runs only after the whole parent chain is done with the message.
        if (_destState != null) {
            _transition();
        }
    }

    private void _transition() {
        State dest = _destState;
        // The target is cleared first, so a transitionTo made from enter or exit below sets a new
        // target, which is taken up after the next message.
        _destState = null;
        List<State> destPath = _path(dest);
        State common = _currentState;
        // Example: with Root above A above A1, and Root above B, moving from A1 to B exits A1 and
        // A, stops at Root and enters only B. Moving to the current state exits and enters
        // nothing.
        while (common != null && !destPath.contains(common)) {
            common.exit();
            common = _parents.get(common);
        }
        _enter(destPath, common);
        _currentState = dest;
        for (int i = _deferred.size() - 1; i >= 0; i--) {
            // The messages are pushed to the front from last to first, so they run in the order
            // they were deferred and before anything already queued.
            _handler.sendMessageAtFrontOfQueue(_deferred.get(i));
        }
        _deferred.clear();
    }

    /**
     * Enters the states of path (target first, root last) that lie below the given ancestor.
     */
    private void _enter(List<State> path, State ancestor) {
        // A null ancestor enters the whole path; the loop runs backward so parents enter before
        // their children.
        int end = ancestor == null ? path.size() : path.indexOf(ancestor);
        for (int i = end - 1; i >= 0; i--) {
            path.get(i).enter();
        }
    }

    private List<State> _path(State state) {
        List<State> path = new ArrayList<>();
        for (State s = state; s != null; s = _parents.get(s)) {
            path.add(s);
        }
        return path;
    }
}
