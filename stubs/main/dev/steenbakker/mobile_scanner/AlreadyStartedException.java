/* Stand-in for mobile_scanner's AlreadyStartedException. */
package dev.steenbakker.mobile_scanner;

public class AlreadyStartedException extends Exception {
}
