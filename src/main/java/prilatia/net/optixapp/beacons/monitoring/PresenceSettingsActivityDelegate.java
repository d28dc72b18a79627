/*
 * Tracks whether the device settings needed for presence features are in place and reports changes
 * to a host Activity. onAttach registers a Bluetooth state receiver and creates the location
 * provider; onDetach undoes this and drops the callback, and most checks that use the Activity
 * throw while detached. Permission and toggle checks log a warning on failure and are summed by
 * getDeviceSettingsProblemsCount. The location-services state is not read on demand:
 * getLocationServicesStatus fetches it asynchronously into locationSettingEnabled, which both
 * problem counters then read.
 */
package prilatia.net.optixapp.beacons.monitoring;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.LocationSettingsResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import prilatia.net.optixapp.Features;
import prilatia.net.optixapp.beacons.utils.BeaconsLog;
import prilatia.net.optixapp.utilities.rx.RxLocationProvider;

public class PresenceSettingsActivityDelegate {

    private Activity activity;
    private Callback callback;
    private RxLocationProvider locationProvider;
    /**
     * Starts false and changes only when a getLocationServicesStatus check finishes, so until then
     * location services count as one problem.
     */
    private boolean locationSettingEnabled = false;

    public interface Callback {
        void onBluetoothStateChanged(boolean enabled);

        void onLocationStateChanged(boolean enabled);
    }

    private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Call before any Activity-based check. A null activity throws IllegalStateException before
     * the receiver is registered.
     */
    public void onAttach(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        assertActivityNotNull();
        activity.registerReceiver(bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        locationProvider = new RxLocationProvider(activity);
    }

    /**
     * Pending location checks are disposed first, so their results cannot reach the callback after
     * detach. The guard reads the stored field, so a second detach without a new attach throws.
     */
    public void onDetach(Activity activity) {
        disposable.clear();
        assertActivityNotNull();
        // Unregisters through the Activity passed in, so it should be the one given to onAttach.
        activity.unregisterReceiver(bluetoothReceiver);
        callback = null;
        this.activity = null;
    }

    public boolean isAttached() {
        return activity != null;
    }

    public final boolean hasLocationPermissions() {
        assertActivityNotNull();
        final boolean permissionNotGranted
                = !DeviceMetrics.hasFineLocationPermissionGranted(activity);
        if (permissionNotGranted) {
            BeaconsLog.w("Device settings detected: Unsufficent location permissions.");
        }
        return !permissionNotGranted;
    }

    public final boolean hasBluetoothPermissions() {
        assertActivityNotNull();
        final boolean permissionNotGranted = !DeviceMetrics.isBluetoothPermissionGranted(activity);
        if (permissionNotGranted) {
            BeaconsLog.w("Device settings detected: Unsufficent bluetooth permissions.");
        }
        return !permissionNotGranted;
    }

    /**
     * Unlike the no-argument form, this works while detached because it uses the given Context.
     */
    public final boolean hasLocationPermissions(Context context) {
        final boolean permissionNotGranted
                = !DeviceMetrics.hasFineLocationPermissionGranted(context);
        if (permissionNotGranted) {
            BeaconsLog.w("Device settings detected: Unsufficent location permissions.");
        }
        return !permissionNotGranted;
    }

    public final boolean hasBluetoothPermissions(Context context) {
        final boolean permissionNotGranted = !DeviceMetrics.isBluetoothPermissionGranted(context);
        if (permissionNotGranted) {
            BeaconsLog.w("Device settings detected: Unsufficent bluetooth permissions.");
        }
        return !permissionNotGranted;
    }

    /**
     * Needs no Activity, so it works attached or detached.
     */
    public final boolean isBluetoothEnabled() {
        final boolean bluetoothDisabled = !DeviceMetrics.isBluetoothEnabled();
        if (bluetoothDisabled) {
            BeaconsLog.w("Device settings detected: Bluetooth missing or not enabled on device.");
        }
        return !bluetoothDisabled;
    }

    public final boolean isPushNotificationEnabled() {
        assertActivityNotNull();
        final boolean pushDisabled = !DeviceMetrics.isPushNotificationsEnabled(activity);
        if (pushDisabled) {
            BeaconsLog.w("Device settings detected: Push notification turned off for Optix app.");
        }
        return !pushDisabled;
    }

    public final boolean isPushNotificationEnabled(Context context) {
        final boolean pushDisabled = !DeviceMetrics.isPushNotificationsEnabled(context);
        if (pushDisabled) {
            BeaconsLog.w("Device settings detected: Push notification turned off for Optix app.");
        }
        return !pushDisabled;
    }

    /**
     * Counts each failing check once, and each failing check also logs its warning.
     * "feature.beacons" takes precedence and checks five things (result 0 to 5); otherwise
     * "feature.location_reporting" checks two (0 to 2); with neither feature the result is 0.
     * Example: beacons enabled, Bluetooth off, and no location check finished yet gives 2.
     */
    public int getDeviceSettingsProblemsCount() {
        assertActivityNotNull();
        if (Features.with(activity).hasFeature("feature.beacons")) {
            int problemsCount = 0;

            if (!hasLocationPermissions()) {
                problemsCount += 1;
            }

            if (!hasBluetoothPermissions()) {
                problemsCount += 1;
            }

            if (!isPushNotificationEnabled()) {
                problemsCount += 1;
            }
            if (!isBluetoothEnabled()) {
                problemsCount += 1;
            }
            if (!locationSettingEnabled) {
                problemsCount += 1;
            }
            return problemsCount;
        }

        if (Features.with(activity).hasFeature("feature.location_reporting")) {
            int problemsCount = 0;

            if (!hasLocationPermissions()) {
                problemsCount += 1;
            }
            if (!locationSettingEnabled) {
                problemsCount += 1;
            }
            return problemsCount;
        }


        return 0;
    }

    /**
     * Same counting as the no-argument form, but uses the given Context and needs no attachment.
     * It still reads locationSettingEnabled, which only an attached location check updates.
     */
    public int getDeviceSettingsProblemsCount(Context context) {
        if (Features.with(context).hasFeature("feature.beacons")) {
            int problemsCount = 0;

            if (!hasLocationPermissions(context)) {
                problemsCount += 1;
            }
            if (!hasBluetoothPermissions(context)) {
                problemsCount += 1;
            }
            if (!isPushNotificationEnabled(context)) {
                problemsCount += 1;
            }
            if (!isBluetoothEnabled()) {
                problemsCount += 1;
            }
            if (!locationSettingEnabled) {
                problemsCount += 1;
            }
            return problemsCount;
        }
        if (Features.with(context).hasFeature("feature.location_reporting")) {
            int problemsCount = 0;

            if (!hasLocationPermissions(context)) {
                problemsCount += 1;
            }
            if (!locationSettingEnabled) {
                problemsCount += 1;
            }
            return problemsCount;
        }

        return 0;
    }

    /**
     * Forwards only the settled STATE_ON and STATE_OFF states. Transitional states and a missing
     * extra, which defaults to ERROR, are ignored.
     */
    private final class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // The callback is null after onDetach, so broadcasts arriving then are dropped.
                if (callback == null) {
                    return;
                }
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (BluetoothAdapter.STATE_ON == state) {
                    callback.onBluetoothStateChanged(true);
                } else if (BluetoothAdapter.STATE_OFF == state) {
                    callback.onBluetoothStateChanged(false);
                }
            }
        }

    }

    /**
     * Runs the settings check on the computation scheduler and handles the result on the main
     * thread. The subscription is held in the disposable so onDetach can cancel it. Throws if
     * detached, since the provider and Activity come from onAttach.
     */
    public final void getLocationServicesStatus() {
        assertActivityNotNull();
        disposable.add(
                locationProvider.checkLocationSettings()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<LocationSettingsResponse>() {
                                    @Override
                                    public void accept(LocationSettingsResponse locationSettingsResponse) throws Exception {
                                        onLocationSettingsResult(locationSettingsResponse);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        onLocationSettingsError(throwable);
                                    }
                                }
                        )
        );
    }

    private void onLocationSettingsResult(LocationSettingsResponse result) {
        // Location services count as enabled only if they are both present and usable.
        locationSettingEnabled = result.getLocationSettingsStates().isLocationPresent()
                && result.getLocationSettingsStates().isLocationUsable();

        // The flag is stored even when no callback is attached, so later problem counts still see
        // it.
        if (callback == null) {
            return;
        }
        if (locationSettingEnabled) {
            callback.onLocationStateChanged(true);
        } else {
            BeaconsLog.w("Device settings detected: Location services are not enabled on device.");
            callback.onLocationStateChanged(false);
        }
    }

    private void onLocationSettingsError(Throwable throwable) {
        // A failed check is treated the same as disabled location services.
        locationSettingEnabled = false;
        if (callback != null) {
            callback.onLocationStateChanged(false);
        }
    }

    private void assertActivityNotNull() {
        if (activity == null) {
            throw new IllegalStateException("Activity must not be null!");
        }
    }


}
