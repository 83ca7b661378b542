// Stand-in for cwac-camera's PreviewStrategy (a device library, not served by any registry).
package com.commonsware.cwac.camera;

import android.view.View;

public interface PreviewStrategy {
    View getWidget();
}
