/*
 * Checks no configuration at all: it logs that the test was skipped and reports Boolean.TRUE.
 */
package app.vpn.bridge;

import android.content.Context;

import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

/**
 * Config test that is skipped and always reports success.
 */
public final class XrayConfigTester extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public XrayConfigTester(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new XrayConfigTester(context, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Falls back to the shared XrayState.appContext when this instance was given no context.
        AppLogger.INSTANCE.info(context == null ? XrayState.appContext : context, "XrayController", "testConfig skipped");
        return Boolean.TRUE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ((XrayConfigTester) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        // invoke returns TRUE itself, whatever invokeSuspend produced.
        return Boolean.TRUE;
    }
}
