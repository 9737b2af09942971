// Stand-in for React Native's Promise (React Native cannot run on a JVM): the JavaScript side
// hands one in with each call.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);

    void reject(String code, Throwable throwable);
}
