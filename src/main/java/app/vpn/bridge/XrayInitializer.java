/*
 * Prepares the Xray environment on first use. It records the application context in XrayState,
 * runs prepare, copies assets and touches LibXray, and only then sets the initialized flag. Later
 * runs only refresh the stored context and return. A failure is logged and leaves the flag false,
 * so the next run tries the full setup again.
 */
package app.vpn.bridge;

import android.content.Context;

import libXray.LibXray;

import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

/**
 * Initializes the Xray environment and LibXray once.
 */
public final class XrayInitializer extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public XrayInitializer(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new XrayInitializer(context, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Stored before the early return, so every run, even after setup, leaves the shared
        // context set for logging done elsewhere.
        XrayState.appContext = context.getApplicationContext();
        if (XrayState.initialized) {
            return Unit.INSTANCE;
        }
        
        try {
            XrayState.prepare(context);
            XrayState.copyAssets(context);
            
            LibXray.touch();
            XrayState.log(context, "LibXray initialized successfully");
            // Set last, so the flag is true only when every step above finished without throwing.
            XrayState.initialized = true;
        } catch (Throwable e) {
            AppLogger.INSTANCE.error(context, "XrayController", "Failed to initialize LibXray", e);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        XrayInitializer initializer = (XrayInitializer) create(scope, (Continuation) completion);
        initializer.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }
}
