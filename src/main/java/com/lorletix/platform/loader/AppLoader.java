/*
 * Loads and calls an entry point from a separately installed host package. load32 picks the debug
 * or production package from a flag and builds a package context that includes that package's
 * code. It then loads the host's entry class through that context's class loader, finds its static
 * load32 method by signature, and invokes it reflectively, returning the long result. Each failed
 * lookup is logged and rethrown unchecked. displayErrorAndExit is separate: it hands a failure
 * message to a system activity and ends the process.
 */
package com.lorletix.platform.loader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AppLoader
{
    private static final String TAG = "OVRAppLoader";

    private static final String DEVELOPMENT_HOST_PACKAGE = "com.lorletix.shimwow";
    private static final String PROD_HOST_PACKAGE = "com.lorletix.horizon";
    private static final String HOST_LOADER_CLASS = "com.lorletix.platform.loader.EntryPoint";

    private static final String SA_PACKAGE = "com.lorletix.systemactivities";
    private static final String SA_ACTIVITY_CLASS = "com.lorletix.systemactivities.PlatformActivity";

    /**
     * The flag alone chooses the package. If the package is not installed, NameNotFoundException
     * is rethrown as a RuntimeException, so callers handle no checked exception.
     */
    private static Context getHostContext(Application app, boolean shouldHitDebugAPKForTesting)
    {
        try
        {
            final String implPackageName = shouldHitDebugAPKForTesting ? DEVELOPMENT_HOST_PACKAGE : PROD_HOST_PACKAGE;
            PackageManager pm = app.getPackageManager();
            PackageInfo hostPackageInfo = pm.getPackageInfo(implPackageName, 0);
            Log.i(TAG, "Loading " + hostPackageInfo.packageName + " version " + hostPackageInfo.versionName + " code " + hostPackageInfo.versionCode);
            // CONTEXT_INCLUDE_CODE gives the returned context a class loader that can see the
            // host's classes, and getLoaderClass relies on that.
            return app.createPackageContext(implPackageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Horizon most likely isn't installed.", e);
            throw new RuntimeException("Couldn't load host package", e);
        }
    }

    private static Class getLoaderClass(Context hostContext)
    {
        ClassLoader classLoader = hostContext.getClassLoader();
        try
        {
            // Passing true initializes the class, so its static initializers run here, before the
            // method lookup.
            return Class.forName(HOST_LOADER_CLASS, true, classLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, "Old version of Horizon is likely installed.", e);
            throw new RuntimeException("Couldn't find target class", e);
        }
    }

    private static Method getLoaderMethod(Context hostContext)
    {
        final Class cls = getLoaderClass(hostContext);

        try
        {
            // The lookup matches the exact parameter list of two Contexts then five primitive
            // ints, which is the order of the arguments that load32 passes.
            return cls.getMethod("load32", Context.class, Context.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, "Old version of Horizon is likely installed.", e);
            throw new RuntimeException("Couldn't find target method", e);
        }
    }

    static void displayErrorAndExit(Activity activity, String version, String message, boolean requiresUpdate)
    {
        Log.e(TAG, message);
        Intent intent = new Intent();
        ComponentName cname = new ComponentName(SA_PACKAGE, SA_ACTIVITY_CLASS);
        intent.setComponent(cname);
        // Only message is escaped, via JSONObject.quote. RequiresUpdate is written as the string
        // "true" or "false", not as a JSON boolean.
        String jsonText = "{\n" +
                "  \"Command\":     \"failMenu\",\n" +
                "  \"OVRVersion\":  \"" + version + "\",\n" +
                "  \"extraData\": {\n" +
                "    \"Reason\":  \"\",\n" +
                "    \"Tag\":     \"" + TAG + "\",\n" +
                "    \"Message\": " + JSONObject.quote(message) + ",\n" +
                "    \"RequiresUpdate\": \"" + (requiresUpdate ? "true" : "false") + "\"\n" +
                "\t}\n" +
                "}\n";
        intent.putExtra("intent_cmd", jsonText);
        // Passes the calling app's package name alongside the command text.
        intent.putExtra("intent_pkg", activity.getApplicationContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // Zero resources for both transitions suppress the switch animation, matching
        // FLAG_ACTIVITY_NO_ANIMATION set on the intent.
        activity.overridePendingTransition(0, 0);
        // The process ends right after the activity is requested, so this method never returns
        // normally.
        System.exit(0);
    }

    static long load32(boolean shouldHitDebugAPKForTesting, Context context, int productVersion, int majorVersion, int minorVersion, int patchVersion, int driverVersion)
    {
        // The cast fails with ClassCastException if the application context is not an Application.
        final Application app = (Application) context.getApplicationContext();
        final Context hostContext = getHostContext(app, shouldHitDebugAPKForTesting);
        final Method loadMethod = getLoaderMethod(hostContext);
        try
        {
            // A null receiver means the target must be static. The ints are autoboxed and the
            // result is unboxed from Long, so a null return would throw NullPointerException.
            return (Long) loadMethod.invoke(null, app, hostContext, productVersion, majorVersion, minorVersion, patchVersion, driverVersion);
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, "", e);
            throw new RuntimeException("Couldn't invoke method", e);
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, "", e);
            throw new RuntimeException("Couldn't invoke method", e);
        }
    }
}
