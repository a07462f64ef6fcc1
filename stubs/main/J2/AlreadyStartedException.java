/* Stand-in for mobile_scanner's AlreadyStartedException. */
package J2;

public class AlreadyStartedException extends Exception {
}
