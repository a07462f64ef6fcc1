/* Stand-in for libbox's description of one network interface. */
package libbox;

public class NetworkInterface {
    public String name;
    public StringIterator dnsServer;
    public int type;
    public int index;
    public int mtu;
    public StringIterator addresses;
    public int flags;
    public boolean metered;
}
