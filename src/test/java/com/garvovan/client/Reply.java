package com.garvovan.client;

import X2.ContextOptions;

/** Records the answer to one method call, as the Dart side would receive it. */
final class Reply implements ContextOptions {
    Object value;
    String errorCode;
    boolean answered;
    boolean notImplemented;

    @Override public void success(Object result) { value = result; answered = true; }
    @Override public void error(String code, String message, Object details) { errorCode = code; value = message; answered = true; }
    @Override public void notImplemented() { notImplemented = true; answered = true; }
}
