package com.ixretra.gofree.track.ux;

import android.app.Application;

/**
 * The application: it builds the one component every screen injects from.
 */
public class TrackApp extends Application {
    private AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate, so getComponent returns null if called before the application is
        // created.
        component = new AppComponent(this);
    }

    public AppComponent getComponent() {
        return component;
    }
}
