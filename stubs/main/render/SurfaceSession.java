/* Stand-in for the renderer's session: the surfaces it draws to. */
package render;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class SurfaceSession {
    public final List<Surface> surfaces = new ArrayList<>();

    public void ensureState(boolean active) {}

    public void ensureThread() {}

    public void removeSurface(Surface surface, boolean release) {
        surfaces.remove(surface);
    }
}
