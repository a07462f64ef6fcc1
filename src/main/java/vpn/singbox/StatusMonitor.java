/*
 * Begins the status monitoring of a SingBoxTunnel: sets its monitoring flag, which the next
 * stopMonitoring reads to launch a ShutdownJob.
 */
package vpn.singbox;

import app.vpn.bridge.AppLogger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * A coroutine body with no suspension point: one run sets the flag, logs the start and completes.
 */
public final class StatusMonitor extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SingBoxTunnel tunnel;

    public StatusMonitor(SingBoxTunnel tunnel, Continuation continuation) {
        super(2, continuation);
        this.tunnel = tunnel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each launch gets a fresh instance tied to that launch's completion; the passed value is
        // not used.
        return new StatusMonitor(tunnel, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((StatusMonitor) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The flag is set inside the job, so it stays false until the job has run, and a
        // stopMonitoring called before then finds it unset.
        tunnel.monitoring = true;
        AppLogger.INSTANCE.info(tunnel.vpnService, "SingBoxTunnel", "Status monitoring started");
        return Unit.INSTANCE;
    }
}
