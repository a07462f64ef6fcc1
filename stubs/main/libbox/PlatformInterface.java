/* Stand-in for libbox's PlatformInterface: what sing-box asks of the host platform. */
package libbox;

/**
 * The host-platform calls that libbox makes; this stub only declares them, so it fixes no
 * behavior.
 */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    void writeLog(String message);
    boolean useProcFS();
    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    String packageNameByUid(int uid) throws Exception;
    int uidByPackageName(String packageName) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    LocalDNSTransport localDNSTransport();
    void sendNotification(Notification notification) throws Exception;
}
