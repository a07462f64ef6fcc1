/*
 * Builds the app-routing list off the UI thread: it lists the installed applications, merges each
 * one with its stored per-app mode, sorts them with AppNameComparator and posts the reply on the
 * UI thread. As a coroutine body, create copies the captured activity and reply into a new
 * instance, invoke runs that instance once, and invokeSuspend does all the work without
 * suspending. Any failure is caught as a whole and posted as an ErrorReplyTask, so both paths
 * answer through runOnUiThread.
 */
package app.vpn.bridge;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garvovan.client.MainActivity;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledAppsCollector extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final MethodChannel.Result reply;

    public InstalledAppsCollector(MainActivity mainActivity, MethodChannel.Result reply, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.reply = reply;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new InstalledAppsCollector(this.activity, this.reply, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The body never suspends, so invoke always returns Unit after a single pass.
        return ((InstalledAppsCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        final MainActivity mainActivity = this.activity;
        // If the resumed value carries a failure, it is rethrown before any work starts.
        ResultKt.throwOnFailure(obj);
        try {
            final Context applicationContext = mainActivity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            // excludedApps maps a package name to its stored mode. A package present in it is
            // marked selected and given that mode.
            final Map excludedApps = new SettingsStore(applicationContext).getExcludedApps();
            final PackageManager packageManager = mainActivity.getApplicationContext().getPackageManager();
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Intrinsics.checkNotNullExpressionValue(installedApplications, "getInstalledApplications(...)");
            int expectedSize = CollectionsKt.collectionSizeOrDefault(installedApplications, 10);
            ArrayList arrayList = new ArrayList<>(expectedSize);
            Iterator it = installedApplications.iterator();
            while (it.hasNext()) {
                ApplicationInfo applicationInfo = (ApplicationInfo) it.next();
                String packageName = applicationInfo.packageName;
                String appName = packageManager.getApplicationLabel(applicationInfo).toString();
                // Apps without an entry default to proxy, which matches the defaultMode sent in
                // the reply.
                String mode = (String) excludedApps.get(packageName);
                if (mode == null) {
                    mode = "proxy";
                }
                // isSystem is taken from the FLAG_SYSTEM bit of the application flags.
                boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                Pair[] pairArr = new Pair[6];
                // An icon is loaded for every app, so the reply carries one byte array per
                // installed package.
                byte[] icon = MainActivity.loadAppIcon(mainActivity, packageManager, applicationInfo);
                boolean selected = excludedApps.containsKey(packageName);
                pairArr[0] = new Pair("packageName", packageName);
                pairArr[1] = new Pair("appName", appName);
                pairArr[2] = new Pair("mode", mode);
                pairArr[3] = new Pair<>("isSystem", Boolean.valueOf(isSystem));
                pairArr[4] = new Pair<>("selected", Boolean.valueOf(selected));
                pairArr[5] = new Pair("icon", icon);
                arrayList.add(MapsKt.mapOf(pairArr));
            }
            AppNameComparator appNameComparator = new AppNameComparator();
            List apps;
            // Lists of zero or one app skip sorting. Larger lists are copied to an array, sorted
            // with AppNameComparator and wrapped by Arrays.asList, which gives a fixed-size list
            // backed by that array.
            if (arrayList.size() <= 1) {
                apps = CollectionsKt.toList(arrayList);
            } else {
                Object[] array = arrayList.toArray(new Object[0]);
                Intrinsics.checkNotNullParameter(array, "<this>");
                if (array.length > 1) {
                    Arrays.sort(array, (java.util.Comparator) appNameComparator);
                }
                apps = Arrays.asList(array);
                Intrinsics.checkNotNullExpressionValue(apps, "asList(...)");
            }
            // The reply has two keys: defaultMode, always proxy, and apps. SuccessReplyTask
            // delivers it on the UI thread.
            Map response = MapsKt.mapOf(new Pair<>("defaultMode", "proxy"), new Pair<>("apps", apps));
            mainActivity.runOnUiThread(new SuccessReplyTask(reply, 5, response));
        } catch (Exception e) {
            // Any exception, from the package query to icon loading, answers APP_ROUTING_ERROR
            // through ErrorReplyTask's (reply, error) form.
            mainActivity.runOnUiThread(new ErrorReplyTask(reply, e));
        }
        return Unit.INSTANCE;
    }
}
