package com.calsalio.core.observer;

/**
 * Interface for Observer pattern.
 */
public interface Observer {
    /**
     * Called when an observable object notifies its observers.
     *
     * @param observable Observable object
     * @param data       Extra information sent by Observable
     */
    void update(Observable observable, Object data);
}
