// Stand-in for Fabric's kit loader, which no registry serves: crash reporting is not rebuilt, so
// it starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
