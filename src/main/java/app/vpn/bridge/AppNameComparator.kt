/*
 * Orders app entry maps alphabetically by their appName string values.
 */
package app.vpn.bridge

class AppNameComparator : Comparator<Map<String, Any>> {
    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int =
        (a["appName"] as String).compareTo(b["appName"] as String)
}
