/*
 * Callback for status events, success-flagged results and update notices.
 */
package com.jaldetor.lib.remote.type;

public interface RemoteCallback {
    void onEvent(int status);
    void onResult(boolean success, Object result);
    void notifyUpdate();
}
