/* Stand-in for libbox's iterator of network interfaces. */
package libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
