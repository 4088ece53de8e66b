// Stand-in for the host app's EntryPoint, which the host app ships on the device and is not rebuilt
// here. Compiled onto the test class path only. Its handle is computed from the five numbers given,
// in order, so that a caller can see that they arrived.
package com.lorletix.platform.loader;

import android.content.Context;

public class EntryPoint
{
    public static long load32(Context app, Context hostContext, int productVersion, int majorVersion, int minorVersion, int patchVersion, int driverVersion)
    {
        return (((productVersion * 100L + majorVersion) * 100L + minorVersion) * 100L + patchVersion) * 1000L + driverVersion;
    }
}
