/*
 * Stand-in for libbox's TUN options: what BoxService.start read from the config's tun inbound.
 * Each getter hands a fresh iterator, as libbox does.
 */
package libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TunOptions {
    public int mtu;
    public boolean autoRoute;
    public final List<RoutePrefix> inet4 = new ArrayList<>();
    public final List<RoutePrefix> inet6 = new ArrayList<>();
    public final List<RoutePrefix> inet4Routes = new ArrayList<>();
    public final List<RoutePrefix> inet6Routes = new ArrayList<>();
    public final List<RoutePrefix> inet4Excludes = new ArrayList<>();
    public final List<RoutePrefix> inet6Excludes = new ArrayList<>();
    public final List<String> includePackages = new ArrayList<>();
    public final List<String> excludePackages = new ArrayList<>();

    private static StringIterator strings(List<String> list) {
        Iterator<String> it = list.iterator();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public String next() { return it.next(); }
        };
    }

    public int getMtu() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }
    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(inet4Routes); }
    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(inet6Routes); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return new RoutePrefixIterator(inet4Excludes); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return new RoutePrefixIterator(inet6Excludes); }
    /**
     * These route ranges just reuse the route address lists, whereas libbox derives them from
     * auto_route and the route and exclude addresses.
     */
    public RoutePrefixIterator getInet4RouteRange() { return new RoutePrefixIterator(inet4Routes); }
    public RoutePrefixIterator getInet6RouteRange() { return new RoutePrefixIterator(inet6Routes); }
    public StringIterator getIncludePackage() { return strings(includePackages); }
    public StringIterator getExcludePackage() { return strings(excludePackages); }
    /**
     * These values are fixed here as false, null, empty and zero, whereas libbox fills them from
     * the tun inbound's HTTP proxy settings.
     */
    public boolean isHTTPProxyEnabled() { return false; }
    public StringIterator getHttpProxyBypassDomain() { return null; }
    public String getHttpProxyServer() { return ""; }
    public int getHttpProxyServerPort() { return 0; }
}
