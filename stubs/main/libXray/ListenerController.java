/* Stand-in for libXray's listener controller: protects each socket that Xray listens on. */
package libXray;

public interface ListenerController {
    boolean protectFd(long fd);
}
