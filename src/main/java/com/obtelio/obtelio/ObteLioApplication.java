/*
 * Sets up process-wide state once at app start. The NetworkManager singleton is created from this
 * Application before any activity calls getInstance, and Calligraphy gets its default font path
 * and font attribute.
 */
package com.obtelio.obtelio;

import android.app.Application;

import com.obtelio.obtelio.network.NetworkManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ObteLioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkManager.initInstance(this);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/BebasNeue_Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

}
