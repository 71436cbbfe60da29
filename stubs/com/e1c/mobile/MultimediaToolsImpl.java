/* Stand-in for the host platform's native device lock: it only logs which devices are released. */
package com.e1c.mobile;

import android.util.Log;

public class MultimediaToolsImpl {

    /** devices: 1 the audio devices, 2 the video devices. */
    public static void NativeUnlockDevices(int devices) {
        Log.d("MultimediaToolsImpl", "unlock " + (devices == 1 ? "audio" : "video") + " devices");
    }
}
