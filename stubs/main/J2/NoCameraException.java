/* Stand-in for mobile_scanner's NoCameraException. */
package J2;

public class NoCameraException extends Exception {
}
