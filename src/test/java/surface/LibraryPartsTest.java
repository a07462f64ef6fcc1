/*
 * Checks, one behaviour per test, the app's glue code around its libraries: the web view's close
 * receiver, the error replies, CollectionFactory's type codes and sign-in client, surface release
 * and SurfaceCleanupCallback's two kinds, and the ApiCompat wrappers. Errors records each error
 * call as "code: message", so a test can compare the full ordered list of replies.
 */
package surface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.camera.core.SurfaceRequest;
import dev.steenbakker.mobile_scanner.AlreadyStartedException;
import dev.steenbakker.mobile_scanner.CameraSetupException;
import dev.steenbakker.mobile_scanner.NoCameraException;
import io.flutter.plugin.common.MethodChannel;
import android.app.Activity;
import android.content.Intent;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import app.vpn.bridge.ApiCompat;
import app.vpn.bridge.ErrorReplyTask;
import com.google.gson.internal.LinkedTreeMap;
import config.ConfigurationHandler;
import identity.IdentityClient;
import init.Initializer;
import io.flutter.plugins.urllauncher.WebViewActivity;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import render.OutputConfig;
import render.OutputSurfaceManager;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    static final class Errors implements MethodChannel.Result {
        final List<String> messages = new ArrayList<>();
        public void success(Object result) {}
        public void error(String code, String message, Object details) { messages.add(code + ": " + message); }
        public void notImplemented() {}
    }

    @Test
    public void closeActionFinishesTheWebView() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Broadcasts are only delivered once the main looper runs. An unrelated action must leave
        // the activity open, while "close action" must finish it.
        activity.sendBroadcast(new Intent("other action").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.sendBroadcast(new Intent("close action").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorRepliesNameTheFailure() {
        Errors errors = new Errors();
        // ErrorReplyTask takes either order of arguments. With the exception first, it maps the
        // scanner exceptions to their MobileScanner messages, and any other exception gets
        // "Unknown error occurred." With the result first, it reports APP_ROUTING_ERROR followed
        // by the exception's message.
        for (Exception e : new Exception[] {new AlreadyStartedException(), new CameraSetupException(), new NoCameraException(), new IllegalStateException()}) {
            new ErrorReplyTask(e, errors).run();
        }
        new ErrorReplyTask(errors, new Exception("boom")).run();
        assertEquals(List.of("MobileScanner: Called start() while already started",
                "MobileScanner: Error occurred when setting up camera!",
                "MobileScanner: No camera found or failed to open camera!",
                "MobileScanner: Unknown error occurred.",
                "APP_ROUTING_ERROR: Failed to load app routing: boom"), errors.messages);
    }

    @Test
    public void collectionFactoryBuildsByTypeCode() {
        Class<?>[] expected = {LinkedHashMap.class, LinkedTreeMap.class, TreeSet.class, LinkedHashSet.class,
                ArrayDeque.class, ArrayList.class, ConcurrentSkipListMap.class, ConcurrentHashMap.class};
        // Codes 9 to 16 select one class each, in array order. For example, code 9 gives a
        // LinkedHashMap and code 16 a ConcurrentHashMap. Code 3 gives a TreeMap.
        for (int code = 9; code <= 16; code++) {
            assertEquals(expected[code - 9], new CollectionFactory(code).construct().getClass());
        }
        assertEquals(TreeMap.class, new CollectionFactory(3).construct().getClass());
        // Creating the identity client must first run Initializer with the same application
        // context the client keeps.
        IdentityClient client = CollectionFactory.createIdentityClient(RuntimeEnvironment.getApplication());
        assertSame(RuntimeEnvironment.getApplication(), Initializer.initialized);
        assertSame(RuntimeEnvironment.getApplication(), client.context);
    }

    @Test
    public void providedSurfaceIsReleasedOnCompletion() {
        SurfaceRequest request = new SurfaceRequest(new Size(64, 32));
        // provideSurface hands the request a valid surface. The check right after complete relies
        // on the executor given with that surface running the release before complete returns.
        new CollectionFactory(0).provideSurface(request);
        assertTrue(request.surface.isValid());
        request.complete(null);
        assertFalse(request.surface.isValid());
    }

    @Test
    public void cleanupCallbackKinds() {
        OutputSurfaceManager manager = new OutputSurfaceManager();
        OutputConfig configuration = new OutputConfig();
        Surface surface = new Surface(new android.graphics.SurfaceTexture(0));
        manager.outputSurfaces.put(configuration, surface);
        manager.session.surfaces.add(surface);
        // Kind 1 closes the output config and removes its surface from the session. The second
        // accept checks that a repeated cleanup is tolerated.
        SurfaceCleanupCallback callback = new SurfaceCleanupCallback(manager, 1, configuration);
        callback.accept(null);
        callback.accept(null);
        assertTrue(configuration.closed);
        assertTrue(manager.session.surfaces.isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigurationHandler handler = new ConfigurationHandler();
        // Kind 2 does nothing while the handler has no listener. Once a listener is set, it passes
        // on the activity's current configuration exactly once.
        new SurfaceCleanupCallback(handler, 2, activity).accept(null);
        List<Object> states = new ArrayList<>();
        handler.listener = (a, state) -> states.add(state);
        new SurfaceCleanupCallback(handler, 2, activity).accept(null);
        assertEquals(List.of(activity.getResources().getConfiguration()), states);
    }

    @Test
    public void apiCompatWrappersReachTheFramework() throws Exception {
        IpPrefix prefix = ApiCompat.newIpPrefix(InetAddress.getByName("10.0.0.0"), 8);
        assertEquals("10.0.0.0/8", prefix.toString());
        VpnService.Builder builder = new VpnService().new Builder();
        ApiCompat.addRoute(builder, prefix);
        ApiCompat.addExcludeRoute(builder, ApiCompat.newIpPrefix(InetAddress.getByName("10.1.0.0"), 16));
        // The all-flags value for package info is expected to be 0. A bare intent with no extras
        // gives a null notification extra.
        assertEquals(0L, ApiCompat.packageInfoFlagsAll().getValue());
        assertNull(ApiCompat.getNotificationExtra(new Intent()));
    }
}
