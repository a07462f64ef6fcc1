/*
 * The join transforms of SingBoxTunnel's config: kinds 1 to 4 quote a value or package name as a
 * JSON string, kind 5 keeps a route rule as it is.
 */
package vpn.singbox;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class RuleFormatter implements Function1 {
    public final int kind;

    public RuleFormatter(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        return kind == 5 ? (CharSequence) value : JSONObject.quote((String) value);
    }
}
