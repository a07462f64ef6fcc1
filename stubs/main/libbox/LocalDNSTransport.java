/* Stand-in for libbox's local DNS transport that the platform provides. */
package libbox;

public interface LocalDNSTransport {
    boolean raw();

    String lookup(String network, String domain) throws Exception;
}
