/* Stand-in for mobile_scanner's NoCameraException. */
package dev.steenbakker.mobile_scanner;

public class NoCameraException extends Exception {
}
