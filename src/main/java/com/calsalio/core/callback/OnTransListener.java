package com.calsalio.core.callback;

/**
 * Result of one send: called once the server has answered it, or when it has failed.
 */
public interface OnTransListener {
    void onSucessfull();

    /**
     * The reason is a String from the SDK's own failures, or the data of the disconnect event.
     */
    void onFailed(Object msg);
}
