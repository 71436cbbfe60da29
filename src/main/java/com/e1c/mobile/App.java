package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;

/** The program's Activity; the RTC classes take their Context from sActivity. */
public class App extends Activity {

    /**
     * Null until onCreate runs; PeerConnectionManager reads it in its constructor, so the activity
     * must be created first.
     */
    public static App sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }
}
