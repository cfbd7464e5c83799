package com.alnolia.phone.data.request;

/**
 * Gets the body of a request's successful answer, on the main thread.
 */
public interface MCallback {
    void success(String content);
}
