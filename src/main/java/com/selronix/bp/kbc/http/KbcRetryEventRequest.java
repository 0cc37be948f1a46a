/*
 * Wraps one event request with a count of retries that starts at zero and only grows through
 * increaseRetryCount; the wrapped request itself cannot be replaced.
 */
package com.selronix.bp.kbc.http;

public class KbcRetryEventRequest {
    private int retryCount;
    private final KbcEventRequest eventRequest;

    public KbcRetryEventRequest(KbcEventRequest eventRequest) {
        this.eventRequest = eventRequest;
    }

    public KbcEventRequest getEventRequest() {
        return this.eventRequest;
    }

    public void increaseRetryCount() {
        this.retryCount += 1;
    }

    public int getRetryCount() {
        return this.retryCount;
    }
}
