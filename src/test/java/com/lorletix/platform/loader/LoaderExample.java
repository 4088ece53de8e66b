package com.lorletix.platform.loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The library's example: run it with `mvn -B test -Dtest=LoaderExample`.
@RunWith(RobolectricTestRunner.class)
public class LoaderExample
{
    @Test
    public void run()
    {
        ShadowLog.stream = System.out;
        // The device's part: the host app is installed.
        AppLoaderTest.installHost("com.lorletix.horizon", "2.5", 41);
        // The caller's part.
        long handle = AppLoader.load32(false, RuntimeEnvironment.getApplication(), 1, 2, 3, 4, 5);
        System.out.println("Platform handle: " + handle);
    }
}
