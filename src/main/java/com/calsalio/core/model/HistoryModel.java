package com.calsalio.core.model;

/**
 * One history record: the run data and the time it was taken, as "yyyy-MM-dd HH:mm:ss".
 */
public class HistoryModel<T> {
    private T data;
    private String uploadTime;

    public HistoryModel(T data, String uploadTime) {
        this.data = data;
        this.uploadTime = uploadTime;
    }

    public T getData() {
        return data;
    }

    public String getUploadTime() {
        return uploadTime;
    }
}
