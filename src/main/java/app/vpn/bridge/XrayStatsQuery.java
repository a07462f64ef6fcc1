/*
 * Asks LibXray for the traffic statistics of one outbound tag and returns the decoded reply text.
 * The request {"tag": tag} is serialized, encoded as UTF-8 and then as Base64 before the call, and
 * the reply is decoded from Base64 back into a UTF-8 string. invoke builds a fresh instance
 * through create and runs invokeSuspend directly, so the body runs synchronously inside invoke.
 * Failures are logged and turned into a small JSON object with an error field instead of being
 * thrown.
 */
package app.vpn.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import libXray.LibXray;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * Queries traffic stats for a specific outbound tag; results in the stats response JSON string.
 */
public final class XrayStatsQuery extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String tag;

    public XrayStatsQuery(String tag, Continuation continuation) {
        // Arity 2 matches the two arguments that Function2 receives, the scope and the completion.
        super(2, continuation);
        this.tag = tag;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new XrayStatsQuery(tag, completion);
    }

    @Override
    public final Object invokeSuspend(Object state) {
        String result;
        try {
            JSONObject request = new JSONObject();
            request.put("tag", tag);
            String requestJson = request.toString();
            String encodedRequest = Base64.getEncoder().encodeToString(requestJson.getBytes(StandardCharsets.UTF_8));
            
            String base64Result = LibXray.queryStats(encodedRequest);
            byte[] decodedResult = Base64.getDecoder().decode(base64Result);
            result = new String(decodedResult, StandardCharsets.UTF_8);
            
            // Logging uses the shared XrayState.appContext, which XrayInitializer sets.
            AppLogger.INSTANCE.info(XrayState.appContext, "XrayController", "Stats result: " + result);
        } catch (Exception e) {
            AppLogger.INSTANCE.error(XrayState.appContext, "XrayController", "Failed to get stats", e);
            result = "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        return result;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((XrayStatsQuery) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
