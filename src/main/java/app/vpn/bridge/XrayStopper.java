/*
 * Stops the Xray core through LibXray and returns true only when its Base64 reply decodes to JSON
 * whose success field is true. Both the raw and the decoded replies are logged, and a false
 * success is logged as a warning with the reply's error text. Any throwable, including bad Base64
 * or bad JSON, is logged and yields false, so callers never get an exception from this step.
 */
package app.vpn.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import libXray.LibXray;

import org.json.JSONObject;

import kotlin.Unit;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

/**
 * Stops Xray core; results in true if stopped successfully.
 */
public final class XrayStopper extends SuspendLambda implements Function2<Object, Object, Object> {

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The class has no fields, so create passes on only the arity and the completion.
        return new XrayStopper(2, completion);
    }

    @Override
    public final Object invokeSuspend(Object state) {
        boolean stopped = false;
        try {
            String base64Result = LibXray.stopXray();
            XrayState.log(null, "Xray stop result: " + base64Result);
            
            byte[] decodedResult = Base64.getDecoder().decode(base64Result);
            String result = new String(decodedResult, StandardCharsets.UTF_8);
            
            XrayState.log(null, "Stop result: " + result);
            
            JSONObject json = new JSONObject(result);
            // A missing success field counts as failure.
            boolean success = json.optBoolean("success", false);
            String error = json.optString("error", "");
            
            if (success) {
                XrayState.log(null, "Xray stopped successfully");
            } else {
                AppLogger.warn(XrayState.appContext, "XrayController", "Xray stop may have failed: " + error);
            }
            
            stopped = success;
        } catch (Throwable e) {
            AppLogger.INSTANCE.error(XrayState.appContext, "XrayController", "Error stopping Xray", e);
        }
        // Returned as a boxed Boolean through the Object result.
        return stopped;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((XrayStopper) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    public XrayStopper(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
