// Stand-in for Intune MAM's MAMApplication: an Application whose start-up hook is onMAMCreate.
package com.microsoft.intune.mam.client.app;

import android.app.Application;

public class MAMApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        onMAMCreate();
    }

    public void onMAMCreate() {
    }
}
