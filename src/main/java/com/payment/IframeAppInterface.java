/*
 * Exposes triggerEvent to page JavaScript through the bridge ConfigPayment adds, and passes each
 * event string to the observer, which forwards it to its listener.
 */
package com.payment;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class IframeAppInterface {
    IframeAppObserver observer;

    //Instantiate the interface and set the context
    public IframeAppInterface(Context context, IframeAppObserver observer) {
        this.context = context;
        this.observer = observer;
    }

    Context context;

    @JavascriptInterface
    public void triggerEvent(String event) {
        observer.callEvent(event);
    }

}
