/*
 * Sets up logging and Firebase when the process starts. It also owns the app-wide Dagger
 * component, which it builds the first time it is asked for. The static helpers reach that
 * component from any Context or attached Fragment.
 */
package prilatia.net.optixapp;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.Fragment;

import prilatia.net.optixapp.injector.AppComponent;
import prilatia.net.optixapp.injector.AppModule;
import prilatia.net.optixapp.injector.DaggerAppComponent;
import timber.log.Timber;

public class PrilatiaApplication extends Application {
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The tree is planted only when none is planted yet, so a repeated onCreate cannot add
        // duplicate log output.
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        com.google.firebase.FirebaseApp.initializeApp(this);
    }

    /**
     * Built on first use.
     */
    public synchronized AppComponent getAppComponent() {
        // The method is synchronized, so two threads asking at the same time still get a single
        // component.
        if (appComponent == null) {
            appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        }
        return appComponent;
    }

    public static PrilatiaApplication instance(Context context) {
        // The cast fails with ClassCastException unless the application context is a
        // PrilatiaApplication.
        return (PrilatiaApplication) context.getApplicationContext();
    }

    public static AppComponent appComponent(Context context) {
        return instance(context).getAppComponent();
    }

    public static AppComponent appComponent(Fragment fragment) {
        return appComponent(fragment.requireContext());
    }
}
