package com.quarotor.branded.model;

/**
 * Callback for an asynchronous download.
 */
public interface CompletionHandler {
    void onSuccess();

    void onFailure();
}
