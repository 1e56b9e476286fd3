package com.calsalio.core.model;

/**
 * An event posted through Logic: the event number (see EventCmd) and its data.
 */
public class EventData<T> {
    private final int cmd;
    private final T data;

    public EventData(int cmd, T data) {
        this.cmd = cmd;
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public T getData() {
        return data;
    }
}
