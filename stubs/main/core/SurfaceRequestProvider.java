/* Stand-in for the camera's surface provider: answers a surface request. */
package core;

import androidx.camera.core.SurfaceRequest;

public interface SurfaceRequestProvider {
    void provideSurface(SurfaceRequest surfaceRequest);
}
