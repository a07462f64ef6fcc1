/* Stand-in for the camera's surface provider: answers a surface request. */
package core;

import A.v0_2;

public interface SurfaceRequestProvider {
    void provideSurface(v0_2 surfaceRequest);
}
