/*
 * Records how a React Native promise was settled so a test can assert on it after idling: resolve
 * sets resolved and value, and either reject keeps only a message in error.
 */
package com.qualera.tully;

import com.facebook.react.bridge.Promise;

/** A promise that keeps how it was settled. */
public class TestPromise implements Promise {
    public boolean resolved;
    public Object value;
    public String error;

    @Override
    public void resolve(Object value) {
        resolved = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        error = message;
    }

    @Override
    public void reject(Throwable throwable) {
        error = throwable.getMessage();
    }
}
