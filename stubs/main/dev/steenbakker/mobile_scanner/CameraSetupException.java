/* Stand-in for mobile_scanner's CameraSetupException. */
package dev.steenbakker.mobile_scanner;

public class CameraSetupException extends Exception {
}
