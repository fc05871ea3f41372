/*
 * Builds the dependency registry while the application attaches its base context. It reads the
 * version name and the DI_INIT meta-data, registers AppData, then creates and runs the edition's
 * AbstractDIInit.
 */
package org.belremex.notepad_shared;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.AppData;

/**
 * Sets up DI in attachBaseContext, since manifest providers are created and injected before
 * Application.onCreate. The edition's AbstractDIInit is named by the meta-data DI_INIT.
 */
public abstract class AbstractApplication extends Application {
    public static final String META_DATA_DI_INIT = "org.belremex.notepad_shared.DI_INIT";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            PackageManager pm = getPackageManager();
            String versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
            String diInit = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(META_DATA_DI_INIT);

            // The registry is reset first so that it holds only this set-up. AppData is registered
            // before the edition's init runs, so that init already finds it there.
            DIRegistry.reset();
            DIRegistry.register(AppData.class, new AppData(getFilesDir(), versionName));
            ((AbstractDIInit) Class.forName(diInit).newInstance()).initializeSingletons(this);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            // attachBaseContext cannot throw checked exceptions, so a missing package entry or an
            // unloadable init class is rethrown as an unchecked exception, and start-up stops.
            throw new IllegalStateException("Cannot set up the application", e);
        }
    }
}
