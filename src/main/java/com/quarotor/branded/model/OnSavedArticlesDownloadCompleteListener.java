/*
 * A no-argument callback for when saved articles finish downloading.
 */
package com.quarotor.branded.model;

public interface OnSavedArticlesDownloadCompleteListener {
    void onSavedArticlesDownloadComplete();
}
