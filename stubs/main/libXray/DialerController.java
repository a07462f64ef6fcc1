/* Stand-in for libXray's dialer controller: protects each socket that Xray dials. */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
