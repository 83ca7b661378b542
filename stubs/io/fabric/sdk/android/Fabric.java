// Stand-in for Fabric (not served by any registry): there is no Fabric service here, so with()
// only keeps the kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] sKits;

    public static void with(Context context, Kit... kits) {
        sKits = kits;
    }
}
