/* Stand-in for the renderer's output configuration. */
package render;

public class OutputConfig {
    public boolean closed;

    public void close() {
        closed = true;
    }
}
