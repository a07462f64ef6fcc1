/* Stand-in for libbox's iterator of route prefixes. */
package libbox;

import java.util.List;

/**
 * Yields the list's prefixes in order, once.
 */
public class RoutePrefixIterator {
    private final List<RoutePrefix> prefixes;
    private int next;

    public RoutePrefixIterator(List<RoutePrefix> prefixes) {
        this.prefixes = prefixes;
    }

    public boolean hasNext() {
        return next < prefixes.size();
    }

    public RoutePrefix next() {
        return prefixes.get(next++);
    }
}
