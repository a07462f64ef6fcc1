/* Stand-in for the renderer's map of output configurations to surfaces, and its session. */
package render;

import java.util.HashMap;
import java.util.Map;

public class OutputSurfaceManager {
    public final Map<Object, Object> outputSurfaces = new HashMap<>();
    public final SurfaceSession session = new SurfaceSession();
}
