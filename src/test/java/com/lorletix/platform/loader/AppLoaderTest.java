/*
 * Tests AppLoader under Robolectric. Each test installs fake host packages through installHost,
 * calls AppLoader, and then checks one of three things: the returned handle, the first message
 * logged under the loader's tag, or the activity started before exit. The expected handles are the
 * five version numbers packed into decimal fields, as EntryPoint.load32 computes them.
 */
package com.lorletix.platform.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest
{
    /**
     * Package-private so LoaderExample can reuse it. It registers the package with the shadow
     * package manager so that lookups by that name succeed.
     */
    static void installHost(String packageName, String versionName, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String loaderLog()
    {
        // Reads only the first entry, so each test expects the host choice to be the first thing
        // logged under this tag.
        return ShadowLog.getLogsForTag("OVRAppLoader").get(0).msg;
    }

    @Test
    public void load32ReturnsTheProductionHostsHandle()
    {
        installHost("com.lorletix.horizon", "2.5", 41);
        // Packing 1,2,3,4,5: ((1*100+2)*100+3)*100+4 gives 1020304, and times 1000 plus 5 gives
        // 1020304005.
        assertEquals(1020304005L, AppLoader.load32(false, RuntimeEnvironment.getApplication(), 1, 2, 3, 4, 5));
        assertEquals("Loading com.lorletix.horizon version 2.5 code 41", loaderLog());
    }

    @Test
    public void load32WithTheFlagLoadsFromTheDevelopmentHost()
    {
        installHost("com.lorletix.horizon", "2.5", 41);
        // Both hosts are installed, so the test shows that the flag selects the development
        // package, not which one is available.
        installHost("com.lorletix.shimwow", "9.0", 90);
        // The same packing with the arguments reversed: 5040302 times 1000 plus 1.
        assertEquals(5040302001L, AppLoader.load32(true, RuntimeEnvironment.getApplication(), 5, 4, 3, 2, 1));
        assertEquals("Loading com.lorletix.shimwow version 9.0 code 90", loaderLog());
    }

    @Test
    public void load32WithoutHostThrows()
    {
        try
        {
            // No package is installed here, so the host lookup has to fail.
            AppLoader.load32(false, RuntimeEnvironment.getApplication(), 1, 2, 3, 4, 5);
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("Couldn't load host package", e.getMessage());
            assertTrue(e.getCause() instanceof PackageManager.NameNotFoundException);
        }
    }

    @Test
    public void displayErrorAndExitStartsTheFailureMenuAndExits()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Every permission passes, but System.exit becomes a SecurityException carrying the
        // status, so the test survives the exit and can inspect the started activity.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            AppLoader.displayErrorAndExit(activity, "1.2", "No host", true);
            fail();
        }
        catch (SecurityException e)
        {
            assertEquals("exit 0", e.getMessage());
        }
        finally
        {
            // Reset in finally so that a failed assertion cannot leave exit blocked for later
            // tests.
            System.setSecurityManager(null);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lorletix.systemactivities/.PlatformActivity", intent.getComponent().flattenToShortString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertEquals(activity.getPackageName(), intent.getStringExtra("intent_pkg"));
        String cmd = intent.getStringExtra("intent_cmd");
        // These matches include exact spacing, so reformatting the command JSON breaks them.
        assertTrue(cmd.contains("\"Command\":     \"failMenu\""));
        assertTrue(cmd.contains("\"OVRVersion\":  \"1.2\""));
        assertTrue(cmd.contains("\"Message\": \"No host\""));
        assertTrue(cmd.contains("\"RequiresUpdate\": \"true\""));
    }
}
