/*
 * Follows sing-box's log file into AppLogger: every half second it reads what was written past
 * the end of the last read, line by line, until its job is cancelled.
 */
package vpn.singbox;

import app.vpn.bridge.AppLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.JobKt;

public final class LogTailer extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File logFile;
    public final SingBoxTunnel tunnel;
    /** Where the next read starts: the end of the last one. */
    public long position;

    public LogTailer(File logFile, SingBoxTunnel tunnel, Continuation continuation) {
        super(2, continuation);
        this.logFile = logFile;
        this.tunnel = tunnel;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LogTailer(logFile, tunnel, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((LogTailer) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A resume after cancellation rethrows here and ends the job.
        ResultKt.throwOnFailure(result);
        while (JobKt.isActive(getContext())) {
            readNewLines();
            if (DelayKt.delay(500L, this) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            }
        }
        return Unit.INSTANCE;
    }

    private void readNewLines() {
        if (!logFile.exists()) return;
        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            // A file shorter than the last read was replaced, so it is read from its start.
            if (file.length() < position) position = 0;
            file.seek(position);
            String line;
            while ((line = file.readLine()) != null) {
                line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (!line.isBlank()) AppLogger.INSTANCE.info(tunnel.vpnService, "sing-box", line);
            }
            position = file.getFilePointer();
        } catch (Exception e) {
            AppLogger.warn(tunnel.vpnService, "SingBoxTunnel", "Reading the sing-box log failed: " + e.getMessage());
        }
    }
}
