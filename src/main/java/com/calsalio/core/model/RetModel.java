package com.calsalio.core.model;

/**
 * The HTTP API's reply: a result code, 0 for success, and its data.
 */
public class RetModel<T> {
    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RetModel{code=" + code + ", data=" + data + '}';
    }
}
