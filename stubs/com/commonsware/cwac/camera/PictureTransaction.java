// Stand-in for cwac-camera's PictureTransaction (a device library, not served by any registry).
package com.commonsware.cwac.camera;

public class PictureTransaction {
    /**
     * Takes whatever the fragment's getHost() gives; the CameraView delivers to its own host.
     */
    public PictureTransaction(Object host) {
    }
}
