/*
 * Callback that receives the event strings page JavaScript sends through the bridge.
 */
package com.payment;

public interface IframeAppListener {
    void onVastEvent(String message);
}
