/*
 * Ends the status monitoring of a SingBoxTunnel that StatusMonitor began; stopMonitoring
 * launches it and resets the monitoring flag.
 */
package vpn.singbox;

import app.vpn.bridge.AppLogger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * A coroutine body that only logs that monitoring stopped; it has no suspension point, so the job
 * ends on its first run.
 */
public final class ShutdownJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SingBoxTunnel tunnel;

    public ShutdownJob(SingBoxTunnel tunnel, Continuation continuation) {
        super(2, continuation);
        this.tunnel = tunnel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each launch gets a fresh instance bound to its own completion; the passed value is not
        // used.
        return new ShutdownJob(tunnel, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The coroutine launch enters here: it builds a fresh instance and runs the body with Unit
        // as the first result.
        return ((ShutdownJob) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        AppLogger.INSTANCE.info(tunnel.vpnService, "SingBoxTunnel", "Status monitoring stopped");
        return Unit.INSTANCE;
    }
}
