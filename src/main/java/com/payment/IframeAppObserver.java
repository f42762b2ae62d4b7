/*
 * Holds a single listener; registering replaces the earlier one, and events sent while none is
 * registered are dropped.
 */
package com.payment;

public class IframeAppObserver {
    private IframeAppListener listener;

    public void register(IframeAppListener listener) {
        this.listener = listener;
    }

    public void callEvent(String event) {
        if (listener != null) listener.onVastEvent(event);
    }
}
