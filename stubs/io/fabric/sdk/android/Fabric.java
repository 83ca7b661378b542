// Stand-in for Fabric (not served by any registry): there is no Fabric service here, so
// initialising its kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
