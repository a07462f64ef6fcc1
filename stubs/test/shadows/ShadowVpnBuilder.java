/*
 * Stand-in for the OS's VPN layer under Robolectric: a shadow of VpnService.Builder. The String
 * overloads record what the service sets, and establish() hands back a descriptor opened on a
 * temporary file as the TUN device. Allowed and disallowed packages are recorded; as in Builder, a
 * package that isn't installed is refused, and so is a mix of the two lists.
 */
package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static ShadowVpnBuilder last;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        last = this;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        last = this;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        last = this;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(allowedApplications, disallowedApplications, "addDisallowedApplication", packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApplication(disallowedApplications, allowedApplications, "addAllowedApplication", packageName);
    }

    private VpnService.Builder addApplication(List<String> list, List<String> other, String otherCall, String packageName)
            throws PackageManager.NameNotFoundException {
        if (!other.isEmpty()) throw new UnsupportedOperationException(otherCall + " already called");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        list.add(packageName);
        last = this;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
