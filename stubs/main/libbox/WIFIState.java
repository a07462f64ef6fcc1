/* Stand-in for libbox's Wi-Fi state: the SSID and BSSID. */
package libbox;

public class WIFIState {
    public final String ssid;
    public final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
