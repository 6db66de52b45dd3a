/*
 * Stores the running Application in a static field when it is created, so getAppContext can return
 * its context anywhere.
 */
package com.dravolin.electric.electriccarsnews;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
