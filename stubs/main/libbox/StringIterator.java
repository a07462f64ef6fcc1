/* Stand-in for libbox's iterator of strings. */
package libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
