package com.dropbox.mfsdk.net;

/** The payment server's JSON answer. */
public class ApiResponse<T> {
    public int messageCode;
    public T data;
}
