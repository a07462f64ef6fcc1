/* Stand-in for mobile_scanner's CameraSetupException. */
package J2;

public class CameraSetupException extends Exception {
}
