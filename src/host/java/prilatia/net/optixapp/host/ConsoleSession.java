/*
 * Runs the app inside Robolectric as an interactive console. session() grants the install-time
 * permissions, sets up the device (Bluetooth LE, location, alarms, the beacon scanner's binding)
 * and starts the launcher activity, then loops: it prints the screen, reads one command and
 * carries it out. A hand-kept stack of activity controllers stands in for Android's task. start()
 * and pop() move activities through their lifecycle, and follow() repeats settling, starting
 * requested activities, popping finished ones and running services and jobs until a round changes
 * nothing. The nested shadows replace Play services' location calls, the job scheduler and
 * finishAffinity, and they pass their effects to this loop through static fields. Each command and
 * each screen print runs inside guard(), so one failure prints an error and the session goes on.
 */
package prilatia.net.optixapp.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.location.LocationManager;
import android.net.Uri;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.*;
import com.google.android.gms.tasks.*;
import com.google.firebase.messaging.*;
import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import org.altbeacon.beacon.*;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The console session (run by {@link Console}; not a test): Robolectric creates the Application
 * from the manifest, the session starts the launcher activity as Android would, then prints the
 * current screen and runs one command per line of standard input until EOF or {@code quit}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.google.android.gms.location", shadows = {
        prilatia.net.optixapp.login.CityListGeocoder.class, ConsoleSession.Jobs.class, ConsoleSession.LocationSettings.class, ConsoleSession.FusedLocation.class, ConsoleSession.Affinity.class}) // the device's geocoder, jobs, Play services' location, the task
public class ConsoleSession {
    // Printed after "usage: " when a command has too few words, when beacon lacks exactly four
    // values, or when location's single value is neither on nor off; an unknown command prints it
    // too.
    private static final String USAGE = "tap ID|TEXT, type ID TEXT, enter ID, back, menu ID, item LIST-ID POSITION, js NAME METHOD [ARG], "
            + "push KEY=VALUE..., beacon UUID MAJOR MINOR RSSI, location LAT LNG|on|off, wifi SSID, notification ID [ACTION], open URL, "
            + "allow, deny, wait MINUTES, launch, log TAG, shot FILE.png, quit";

    /** The device's Play services: the location settings check answers from the device's location setting. */
    @Implements(className = "com.google.android.gms.location.SettingsClient", isInAndroidSdk = false)
    public static class LocationSettings {
        /**
         * Builds every location setting from the LocationManager's enabled flag, so `location off`
         * makes the app's settings check report location as off. The response's status is
         * RESULT_SUCCESS in either case, and the task is already complete when returned.
         */
        @Implementation
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            boolean on = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class).isLocationEnabled();
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, new LocationSettingsStates(on, on, true, on, on, true)));
            return Tasks.forResult(response);
        }
    }

    /** The device's Play services: the last fix is the device's last GPS fix (`location`). */
    @Implements(className = "com.google.android.gms.location.FusedLocationProviderClient", isInAndroidSdk = false)
    public static class FusedLocation {
        /**
         * Answers with the LocationManager's last GPS location, which `location LAT LNG` sets
         * through simulateLocation; the task is already complete when returned.
         */
        @Implementation
        public Task<android.location.Location> getLastLocation() {
            return Tasks.forResult(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    /** Activity.finishAffinity: Android finishes the task's activities below too (Robolectric only this one); follow() does that. */
    @Implements(Activity.class)
    public static class Affinity extends ShadowActivity {
        /**
         * Set by any activity's finishAffinity and read and cleared by follow() on its next round.
         * It is static because each shadow belongs to one activity, while follow() acts across the
         * whole stack.
         */
        static boolean called;

        @Implementation
        @Override
        protected void finishAffinity() {
            called = true;
            // Robolectric's own handling still runs, so this activity finishes as well.
            super.finishAffinity();
        }
    }

    /** The device's job scheduler; it also keeps the work that JobIntentService.enqueueWork hands it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Queued intents per job id, kept in enqueue order; runJob removes a job's queue when it
         * runs it, so the same items are not handled twice. Concurrent collections let app threads
         * and the session thread share it.
         */
        static final Map<Integer, Queue<Intent>> work = new ConcurrentHashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the item's intent before the scheduler keeps the job, so background() later
            // finds both the pending job and its work.
            work.computeIfAbsent(job.getId(), k -> new ConcurrentLinkedQueue<>()).add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** A started activity, the intent and request code it was started with, and its starter. */
    private record Entry(ActivityController<? extends Activity> c, Intent intent, int requestCode, Entry caller) {
        Activity activity() {
            return c.get();
        }
    }

    // A unit of work for guard(); unlike Runnable it may throw checked exceptions such as
    // reflection or I/O failures.
    private interface Step {
        void run() throws Exception;
    }

    // Permission names without their package prefix. The session grants these up front, as Android
    // does at install; any other requested permission stays ungranted until an `allow` answers the
    // app's request.
    private static final Set<String> NORMAL_PERMISSIONS = Set.of("INTERNET", "ACCESS_NOTIFICATION_POLICY", "ACCESS_WIFI_STATE",
            "ACCESS_NETWORK_STATE", "WAKE_LOCK", "FOREGROUND_SERVICE", "FOREGROUND_SERVICE_LOCATION", "BLUETOOTH", "BLUETOOTH_ADMIN", "VIBRATE",
            "RECEIVE_BOOT_COMPLETED");
    // Each Entry also points to its caller, so pop() can hand a result back only while that caller
    // is still on this deque.
    private final Deque<Entry> stack = new ArrayDeque<>(); // first = the shown activity
    private final PrintStream out = System.out;
    // Keyed by class name; a second start of a running service reuses its controller and only
    // calls onStartCommand again.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>(); // running, by class
    private final Set<Region> inside = new HashSet<>(); // monitored regions the device is in
    // Maps a notification id to the line last printed for it, so printScreen prints only new or
    // changed notifications and reports the ones that vanished.
    private final Map<Integer, String> shownNotes = new HashMap<>();
    // Per tag, how many log items `log` has already printed, so each call prints only the newer
    // ones.
    private final Map<String, Integer> logsShown = new HashMap<>();
    private Application app;
    // The resolved launcher intent, kept so that `launch` can start the app afresh.
    private Intent launcher;
    // The toast last printed; compared by identity, so each toast is printed once even while it
    // stays the latest.
    private Toast lastToast;
    // Compared by identity with the shown activity's latest request, so an answered request is
    // neither shown again nor answered twice.
    private Object answered; // the last permission request answered
    // Increasing start id passed to each onStartCommand, one per start across all services.
    private int startIds;

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the last part of each requested name is compared: android.permission.INTERNET
        // becomes INTERNET and is granted, while ACCESS_FINE_LOCATION is not in the set and stays
        // ungranted.
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (NORMAL_PERMISSIONS.contains(p.substring(p.lastIndexOf('.') + 1))) shadowOf(app).grantPermissions(p); // Android grants them at install
        // The device: Bluetooth LE on, location on, alarms that fire, the beacon library's scanner bound (it takes its messages; the radio is `beacon`).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: only a dying service disconnects
        // Binding to the beacon library's BeaconService returns a binder for a Messenger on the
        // main looper instead of a running service. The library's bind succeeds and its messages
        // are absorbed, while beacon sightings come only from the `beacon` command.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        String version = System.getProperty("console.appVersion", ""); // run's APP_VERSION: the installed build's version name
        // Only a non-blank property replaces the version name; otherwise the manifest's value
        // stays.
        if (!version.isBlank()) shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // With no launcher activity there is nothing to show, so the session returns at once and
        // the run still counts as successful.
        if (found.isEmpty()) {
            out.println("no launcher activity (ACTION_MAIN + CATEGORY_LAUNCHER) in the manifest");
            return;
        }
        // The first match is used. setClassName changes main itself, so launcher and main are the
        // same object, and `launch` starts a copy.
        launcher = main.setClassName(app.getPackageName(), found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code -1 means the launcher activity has no caller to return a result to.
        guard(() -> start(main, -1));
        // Handles the app's first work (settling, activities it starts, services) before the first
        // screen is printed.
        follow();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        // The loop also ends when the last activity leaves the stack, e.g. after back on the
        // launcher activity.
        while (!stack.isEmpty()) {
            guard(this::printScreen);
            out.print("> ");
            out.flush();
            String line = in.readLine();
            // Echoes the input line, so a transcript of piped commands reads like a typed session;
            // at EOF it prints an empty line.
            out.println(line == null ? "" : line);
            if (line == null || line.trim().equals("quit")) break;
            // Blank lines and lines starting with # do nothing in a command script, and follow()
            // is skipped for them.
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            guard(() -> command(line.trim()));
            // Handles what the command set off (activities, services, jobs) before the screen is
            // printed again.
            follow();
        }
        if (stack.isEmpty()) out.println("(no activity left: the app has closed)");
        out.flush();
    }

    private void command(String line) throws Exception {
        // At most three words, so the third keeps its inner spaces: "type name John Smith" gives
        // [type, name, John Smith].
        String[] w = line.split("\\s+", 3);
        // arg is everything after the command word: "tap Sign in" gives "Sign in", so a text with
        // spaces can be tapped.
        String arg = w.length > 1 ? w[1] + (w.length > 2 ? " " + w[2] : "") : "";
        // Minimum word count: item and js need three words, the commands listed next need two, and
        // the rest (back, allow, deny, launch, beacon, quit) need only the command word.
        int need = List.of("item", "js").contains(w[0]) ? 3 : List.of("tap", "type", "enter", "menu", "push", "shot", "notification", "open", "wait", "log", "wifi", "location").contains(w[0]) ? 2 : 1;
        // beacon is checked separately: arg must split into exactly four values.
        if (w.length < need || w[0].equals("beacon") && arg.split("\\s+").length != 4) throw new IllegalArgumentException("usage: " + USAGE);
        switch (w[0]) {
            case "tap" -> {
                // Tries the key as an id name first, then as a shown text or content description.
                View v = find(arg, true);
                while (!v.isClickable() && v.getParent() instanceof View parent) v = parent; // a touch reaches the clickable parent
                // The clickable ancestor reached above is what must be enabled; if it is disabled,
                // the tap is refused with an error.
                if (!v.isEnabled()) throw new IllegalArgumentException("disabled: " + arg);
                v.performClick();
            }
            case "type" -> {
                // type looks up the field by id name only and sets the whole third word as its
                // text, or clears the field when no text follows.
                if (!(find(w[1], false) instanceof EditText field)) throw new IllegalArgumentException("not a text field: " + w[1]);
                field.setText(w.length > 2 ? w[2] : "");
            }
            case "enter" -> { // the keyboard's action key (Done unless the field names another)
                if (!(find(arg, false) instanceof EditText field)) throw new IllegalArgumentException("not a text field: " + arg);
                // Keeps only the action bits of imeOptions: actionSearch gives IME_ACTION_SEARCH,
                // and a field with no action set (0) gets Done.
                int action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
            }
            case "back" -> {
                if (dialog() != null) dialog().onBackPressed(); // cancels a cancelable dialog
                else top().onBackPressed();
            }
            case "menu" -> {
                // Tried as an app id first, then as a framework id such as android's home for the
                // up button.
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                id = id != 0 ? id : app.getResources().getIdentifier(arg, "id", "android");
                // clickMenuItem returns false when nothing handled the item, and that is reported
                // as an error.
                if (id == 0 || !shadowOf(top()).clickMenuItem(id)) throw new IllegalArgumentException("menu item not handled: " + arg);
            }
            // A position that is not a number raises NumberFormatException, which guard prints as
            // a single line.
            case "item" -> item(find(w[1], false), Integer.parseInt(w[2]));
            // The third word holds METHOD and at most one ARG, split once at the first space.
            case "js" -> js(w[1], w[2].split("\\s+", 2));
            case "push" -> push(arg);
            case "beacon" -> beacon(arg.split("\\s+"));
            case "notification" -> notification(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null);
            // An incoming link limited to the app's package with the BROWSABLE category; start()
            // resolves it against the manifest's intent filters.
            case "open" -> start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName()), -1);
            case "allow", "deny" -> answer(w[0].equals("allow"));
            // The minutes must be a whole number.
            case "wait" -> await(Long.parseLong(arg));
            case "location" -> {
                // With two words only on or off is accepted; with three, the two numbers are
                // latitude and longitude.
                if (w.length == 2 && !List.of("on", "off").contains(w[1])) throw new IllegalArgumentException("usage: " + USAGE);
                if (w.length == 2) { // the device's location services
                    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(w[1].equals("on"));
                    break;
                }
                android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                fix.setAccuracy(10);
                fix.setTime(System.currentTimeMillis());
                // Dates the fix 1,000,000 ns, i.e. one millisecond, before now on the
                // elapsed-realtime clock.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 1_000_000);
                // FusedLocation.getLastLocation later reads this fix back through
                // getLastKnownLocation for GPS.
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            }
            case "wifi" -> {
                // The SSID is stored as given; the app reads it from WifiManager's connection
                // info.
                android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(arg);
                shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(info);
            }
            case "launch" -> {
                // Pops every entry, top first, from a copy taken in stack order, then starts the
                // launcher again as if it were opened from the home screen.
                for (Entry e : new ArrayList<>(stack)) pop(e);
                start(new Intent(launcher), -1);
            }
            case "log" -> {
                // Prints only items logged since the last `log` for this tag: with 5 items and 3
                // already shown, items 3 and 4 print and the count becomes 5.
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(arg);
                logs.subList(logsShown.getOrDefault(arg, 0), logs.size()).forEach(l -> out.println("log " + arg + ": " + l.msg));
                logsShown.put(arg, logs.size());
            }
            case "shot" -> shot(arg);
            default -> throw new IllegalArgumentException("unknown command: " + w[0] + "; commands: " + USAGE);
        }
    }

    // ---- activities ----------------------------------------------------------------------------

    private Activity top() {
        // getFirst throws NoSuchElementException on an empty stack, so this needs at least one
        // activity.
        return stack.getFirst().activity();
    }

    /** Lets the app work, then starts the activities it started and pops those that finished. */
    private void follow() {
        // At most 50 rounds, so an app that keeps starting or finishing activities cannot hold the
        // console forever. Each round handles one kind of change: new activities first, else one
        // finished activity, else services and jobs, and it returns once a round finds nothing.
        for (int i = 0; i < 50; i++) {
            guard(this::settle);
            List<IntentForResult> started = new ArrayList<>(); // from activities, services, the app; Robolectric gives the last first
            // Adding each at index 0 undoes the reversed order, so activities start in the order
            // the app asked, and the last one ends on top.
            for (IntentForResult n; (n = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, n);
            // A finishAffinity since the last round finishes every activity on the stack; the
            // rounds below pop them one at a time.
            if (Affinity.called) stack.forEach(e -> e.activity().finish());
            Affinity.called = false;
            // Only the topmost finishing entry is taken; the next round finds the next one after
            // the app has settled again.
            Entry done = stack.stream().filter(e -> e.activity().isFinishing()).findFirst().orElse(null);
            // New activities go before a pop, so the starts of a finishing activity are not lost;
            // its pop waits for a later round.
            if (!started.isEmpty()) started.forEach(next -> guard(() -> start(next.intent, next.requestCode)));
            else if (done != null) guard(() -> pop(done));
            else if (!background()) return;
        }
    }

    private void start(Intent intent, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        // An explicit component wins; otherwise the intent is resolved through the manifest, e.g.
        // an ACTION_VIEW link matching an activity's intent filter.
        ResolveInfo ri = cn != null ? null : app.getPackageManager().resolveActivity(intent, 0);
        if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        // Anything unresolved or in another package is only printed, and the stack is left
        // unchanged.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            out.println("(started outside the app: " + intent + ")");
            // A chooser is unwrapped to the intent it offers.
            Intent pick = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            // Only an image pick started for a result gets an answer; other outside intents get no
            // result.
            if (requestCode >= 0 && pick != null && Intent.ACTION_GET_CONTENT.equals(pick.getAction()) && "image/*".equals(pick.getType())) {
                File f = new File(app.getCacheDir(), "gallery.jpg"); // the device's gallery: one 2000x1500 picture, picked at once
                Bitmap b = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.rgb(40, 120, 200));
                try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 80, o); }
                out.println("(the gallery gives " + f.getName() + ", 2000x1500)");
                // The result goes straight to the shown activity, with the file's Uri as its data.
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
            }
            return;
        }
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        List<Entry> cleared = new ArrayList<>();
        // CLEAR_TASK clears every entry present now; the new activity survives because it is
        // pushed afterwards.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            cleared.addAll(stack);
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(e -> e.activity().getClass() == cls)) {
            for (Entry e : stack) { // from the top down to the activity of this class, which is recreated
                cleared.add(e);
                if (e.activity().getClass() == cls) break;
            }
        }
        // The old top is paused before the new activity is built and stopped only after the new
        // one's setup, so a failed setup can still resume it.
        Entry top = stack.peekFirst();
        if (top != null) top.c.pause();
        // The old top is recorded as caller, so pop() can deliver this activity's result to it.
        Entry e = new Entry(Robolectric.buildActivity(cls, intent), intent, requestCode, top);
        stack.push(e);
        // setup() creates, starts and resumes the activity. If it throws, the entry is removed and
        // the old top resumed, so the stack is as it was when the error reaches guard.
        try {
            e.c.setup();
        } catch (RuntimeException x) {
            stack.remove(e);
            if (top != null) top.c.resume();
            throw x;
        }
        if (top != null) top.c.stop();
        // Cleared entries are only destroyed, without pause, stop or delivering a result.
        for (Entry old : cleared) {
            stack.remove(old);
            old.c.destroy();
        }
    }

    /** Android's order: B paused, A restarted, A gets B's result, A resumed (unless it finished), B stopped and destroyed. */
    private void pop(Entry e) {
        // An entry below the top was already paused and stopped when it was covered, so it is only
        // removed and destroyed.
        boolean wasTop = e == stack.peekFirst();
        stack.remove(e);
        Entry under = stack.peekFirst();
        if (wasTop) e.c.pause();
        if (wasTop && under != null) under.c.restart();
        // A result is sent only when one was requested (request code 0 or more) and the caller is
        // still on the stack; its code and data are whatever the finished activity set.
        if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
            shadowOf(e.caller.activity()).receiveResult(e.intent, shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
        }
        if (wasTop && under != null && !under.activity().isFinishing()) under.c.resume(); // one that finished on the result is not resumed
        if (wasTop) e.c.stop();
        e.c.destroy();
    }

    // ---- what the app asks of the system: services, jobs, alarms --------------------------------

    /** Stops and starts the services the app stopped or started and runs its scheduled jobs; true if any of that happened. */
    private boolean background() {
        boolean ran = false;
        // Each service the app stopped is destroyed if it runs here; ran turns true only when one
        // was running.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) ran |= i.getComponent() != null && stopService(i.getComponent().getClassName());
        // Services that called stopSelf are found by their shadow's flag; the keys are copied so
        // entries can be removed during the loop.
        for (String name : new ArrayList<>(services.keySet())) if (shadowOf(services.get(name).get()).isStoppedBySelf()) ran |= stopService(name);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Intent intent = i;
            if (intent.getComponent() == null || !own(intent.getComponent().getClassName())) continue; // the library's scanner: the device's part
            ran = true;
            guard(() -> {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                // The first start creates the service with this intent; later starts reuse the
                // controller, so only onStartCommand runs again, with the next start id.
                if (c == null) services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                out.println("(service started: " + c.get().getClass().getSimpleName() + ")");
                c.get().onStartCommand(intent, 0, ++startIds);
            });
        }
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Each pending job of the app's own services is cancelled before it runs, so the next pass
        // does not run it again.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!own(job.getService().getClassName())) continue;
            scheduler.cancel(job.getId());
            ran = true;
            guard(() -> runJob(job));
        }
        // True keeps follow() going, since this work may have started activities, services or more
        // jobs.
        return ran;
    }

    private boolean own(String className) {
        // Own classes are those in the app's package or below it; library services such as the
        // beacon scanner are left alone.
        return className.startsWith(app.getPackageName() + ".");
    }

    // Returns whether a running controller was found. destroy runs inside guard, so a failing
    // onDestroy still counts as stopped.
    private boolean stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) out.println("(service stopped: " + c.get().getClass().getSimpleName() + ")");
        if (c != null) guard(c::destroy);
        return c != null;
    }

    /** A JobIntentService handles each enqueued intent on a worker thread; a JobService is bound, then starts the job. */
    private void runJob(JobInfo job) throws Exception {
        Class<?> cls = Class.forName(job.getService().getClassName());
        // Takes this job's queued intents out, so they are handled once.
        Queue<Intent> work = Jobs.work.remove(job.getId());
        out.println("(job run: " + cls.getSimpleName() + ")");
        if (JobIntentService.class.isAssignableFrom(cls)) {
            JobIntentService s = Robolectric.buildService(cls.asSubclass(JobIntentService.class)).create().get();
            // onHandleWork is protected and abstract in JobIntentService; the reflective call
            // reaches the app's override.
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            // A job with no recorded work still gets one empty Intent.
            List<Intent> items = work != null ? new ArrayList<>(work) : List.of(new Intent());
            // The thread's name starts with AsyncTask, which workersBusy() watches, so settle()
            // waits while this work runs.
            new Thread(() -> guard(() -> { for (Intent i : items) handle.invoke(s, i); }), "AsyncTask " + cls.getSimpleName()).start();
        } else if (JobService.class.isAssignableFrom(cls)) {
            JobService s = Robolectric.buildService(cls.asSubclass(JobService.class)).create().get();
            // Binds first, as the job system does; the returned binder is not used.
            s.onBind(new Intent());
            // Takes JobParameters' public constructor with the most parameters and fills its
            // arguments by type.
            Constructor<?> k = Arrays.stream(JobParameters.class.getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
            Class<?>[] t = k.getParameterTypes();
            Object[] a = new Object[t.length];
            int ints = 0;
            for (int i = 0; i < t.length; i++) {
                // The first int is the job id and any later ints are 0; booleans are false,
                // PersistableBundle and Bundle come from the job's extras, and anything else is
                // null. E.g. types (int, PersistableBundle, Bundle, boolean, int) get (job id,
                // extras, transient extras, false, 0).
                a[i] = t[i] == int.class ? (Object) (ints++ == 0 ? job.getId() : 0) : t[i] == boolean.class ? (Object) false
                        : t[i] == PersistableBundle.class ? job.getExtras() : t[i] == Bundle.class ? job.getTransientExtras() : null;
            }
            // The value onStartJob returns is not used.
            s.onStartJob((JobParameters) k.newInstance(a));
        }
    }

    /** Time passes with no beacon in range: regions entered are left; alarms fire when due, each followed by the app's work. */
    private void await(long minutes) {
        // Every region the device is in is left before any time passes.
        exitRegions();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ends the wait on the elapsed-realtime clock: `wait 15` starting at 1,000,000 ms ends at
        // 1,900,000 ms.
        long end = SystemClock.elapsedRealtime() + minutes * 60_000;
        while (SystemClock.elapsedRealtime() < end) {
            long now = SystemClock.elapsedRealtime();
            // Picks the next elapsed-realtime alarm after now and before end, or end itself. With
            // alarms at now+60,000 and now+2,000,000 and `wait 15`, the looper first advances
            // 60,000 ms and follow() handles that alarm's work.
            long to = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                    .filter(x -> x.type == AlarmManager.ELAPSED_REALTIME || x.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
                    .mapToLong(x -> x.triggerAtTime).filter(x -> x > now && x < end).min().orElse(end);
            // At least 1 ms, so the clock always moves and the loop ends.
            looper.idleFor(Duration.ofMillis(Math.max(1, to - now)));
            follow();
        }
    }

    /** Answers the shown activity's last permission request as the system dialog would. */
    private void answer(boolean allow) {
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        // A request already answered counts as none, so a second `allow` fails instead of
        // answering again.
        if (r == null || r == answered) throw new IllegalArgumentException("no permission request open");
        answered = r;
        // The grant or denial is stored before the callback, so checks made inside
        // onRequestPermissionsResult see the answer.
        if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
        else shadowOf(app).denyPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        // Every permission in the request gets the same answer, as one dialog would give.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** Taps a shown notification, or its action with that title; a tapped auto-cancel notification goes. */
    private void notification(int id, String action) throws PendingIntent.CanceledException {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification sbn = Arrays.stream(nm.getActiveNotifications()).filter(n -> n.getId() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no notification " + id));
        Notification n = sbn.getNotification();
        // Without an action title the content intent is sent; with one, the first action whose
        // title equals it, e.g. `notification 3 Reply` sends the Reply action.
        PendingIntent pi = action == null ? n.contentIntent : Arrays.stream(n.actions == null ? new Notification.Action[0] : n.actions)
                .filter(a -> action.contentEquals(a.title)).findFirst().orElseThrow(() -> new IllegalArgumentException("no action " + action)).actionIntent;
        if (pi == null) throw new IllegalArgumentException("nothing happens on a tap of notification " + id);
        // Activities this starts are recorded by Robolectric and picked up by the follow() after
        // the command.
        pi.send();
        // Only a tap on the notification itself cancels an auto-cancel notification; an action
        // leaves it shown.
        if (action == null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), id);
    }

    // Waiting rule: run main-looper messages until the looper has been idle and no worker thread
    // (RxJava, OkHttp call, Apollo, Glide, AsyncTask, JavaBridge) has been busy for 300 ms; then,
    // while delayed main-looper tasks are due within 5 s of looper time, advance the looper clock in
    // 500 ms steps, letting real threads settle (100 ms quiet) after each step. 10 s real time at most.
    private void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 10 s real-time deadline is shared by both phases below.
        long deadline = System.currentTimeMillis() + 10_000;
        quiet(looper, 300, deadline);
        // The 5 s window is measured on the looper's uptime clock, which idleFor moves forward.
        long end = SystemClock.uptimeMillis() + 5000;
        while (SystemClock.uptimeMillis() < end && System.currentTimeMillis() < deadline) {
            Duration next = looper.getNextScheduledTaskTime();
            // Stops when nothing is scheduled (zero) or the next task falls after the window, e.g.
            // a 30 s timer is left for `wait`.
            if (next.isZero() || next.toMillis() > end) return;
            looper.idleFor(Duration.ofMillis(500));
            quiet(looper, 100, deadline);
        }
    }

    private static void quiet(ShadowLooper looper, long quietMs, long deadline) throws InterruptedException {
        // lastBusy resets whenever the looper had messages or a worker was busy, so the loop needs
        // quietMs of unbroken calm. Polling every 20 ms, 300 ms means about 15 calm polls in a
        // row.
        long lastBusy = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastBusy < quietMs && System.currentTimeMillis() < deadline) {
            boolean pending = !looper.isIdle();
            looper.idle();
            if (pending || workersBusy()) lastBusy = System.currentTimeMillis();
            Thread.sleep(20);
        }
    }

    /** A worker thread (known by its name) that is not waiting in its pool for work (Glide's reference cleaner: for references) is busy. */
    private static boolean workersBusy() {
        // A watched thread with neither a getTask nor a cleanReferenceQueue frame counts as busy,
        // even while it blocks on I/O, so a pending network call keeps settle() waiting up to its
        // deadline.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String n = t.getKey().getName();
            if ((n.startsWith("Rx") || n.startsWith("OkHttp http") || n.startsWith("Apollo") || n.startsWith("glide")
                    || n.startsWith("AsyncTask") || n.equals("JavaBridge"))
                    && Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("getTask") || f.getMethodName().equals("cleanReferenceQueue"))) return true;
        }
        return false;
    }

    // ---- the screen ----------------------------------------------------------------------------

    private static Dialog dialog() { // one whose activity is destroyed went with it, as on Android
        Dialog d = ShadowDialog.getLatestDialog();
        Context c = d == null ? null : d.getContext();
        while (c instanceof ContextWrapper w && !(c instanceof Activity)) c = w.getBaseContext();
        // Unwraps context wrappers until an Activity or a plain context is reached. Only the
        // latest dialog is considered, and only while it is showing and its activity, if any, is
        // not destroyed.
        return d != null && d.isShowing() && !(c instanceof Activity a && a.isDestroyed()) ? d : null;
    }

    // find() and js() search these roots in order, so a view in the dialog wins over an activity
    // view with the same id.
    private List<View> roots() { // an open dialog first
        Dialog d = dialog();
        View decor = top().getWindow().getDecorView();
        return d != null ? List.of(d.getWindow().getDecorView(), decor) : List.of(decor);
    }

    private void printScreen() {
        out.println("== " + top().getClass().getName());
        // ShadowToast keeps only the latest toast, so a toast replaced between two prompts is
        // never printed.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View decor = top().getWindow().getDecorView();
        dump(decor, 1);
        // Prefers the menu of an ActionMenuView in the layout, such as a toolbar's, and falls back
        // to the options menu that Robolectric built.
        Menu menu = search(decor, v -> v instanceof ActionMenuView) instanceof ActionMenuView bar ? bar.getMenu() : shadowOf(top()).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.append(' ').append(idName(menu.getItem(i).getItemId())).append(" \"").append(menu.getItem(i).getTitle()).append('"');
        }
        if (items.length() > 0) out.println("  menu:" + items);
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        // Shown until it is answered, compared by identity.
        if (asked != null && asked != answered) out.println("  permission request (allow|deny): " + String.join(", ", asked.requestedPermissions));
        Map<Integer, String> notes = new HashMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle x = sbn.getNotification().extras;
            StringBuilder line = new StringBuilder("notification ").append(sbn.getId()).append(" \"").append(x.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\" \"").append(x.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            for (Notification.Action a : sbn.getNotification().actions == null ? new Notification.Action[0] : sbn.getNotification().actions) line.append(" [").append(a.title).append(']');
            notes.put(sbn.getId(), line.toString());
        }
        // Prints only notifications that are new or changed since the last screen, then the ids
        // that have gone; shownNotes then becomes this screen's set.
        notes.forEach((id, line) -> { if (!line.equals(shownNotes.get(id))) out.println(line); });
        shownNotes.keySet().stream().filter(id -> !notes.containsKey(id)).forEach(id -> out.println("notification " + id + " cleared"));
        shownNotes.clear();
        shownNotes.putAll(notes);
        if (dialog() != null) {
            out.println("== dialog " + dialog().getClass().getSimpleName());
            dump(dialog().getWindow().getDecorView(), 1);
        }
    }

    private void dump(View v, int depth) {
        // A view that is not VISIBLE prints nothing, and neither does its subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        String indent = "  ".repeat(depth);
        if (line != null) out.println(indent + line);
        // A container with no line of its own adds no indentation, so its children appear at its
        // depth.
        int inner = line != null ? depth + 1 : depth;
        if (v instanceof RecyclerView || v instanceof AdapterView) { // list rows: their texts on one line
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // A RecyclerView row uses its adapter position, a Spinner's single row its
                // selection, and other AdapterViews count from the first visible position: row 2
                // with first visible 10 prints as [12].
                int pos = v instanceof RecyclerView rv ? rv.getChildAdapterPosition(row)
                        : v instanceof Spinner s ? s.getSelectedItemPosition() : ((AdapterView<?>) v).getFirstVisiblePosition() + i;
                out.println("  ".repeat(inner) + "[" + pos + "] " + String.join(" | ", texts(row, new ArrayList<>())));
            }
        } else if (v instanceof ViewGroup g && !(v instanceof WebView)) {
            // A WebView's children are not walked; describe() shows its url instead.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), inner);
        }
    }

    /** One line for a view, or null for a layout container or decoration with nothing to show. */
    private String describe(View v) {
        String id = idName(v.getId());
        StringBuilder s = new StringBuilder(id).append(' ').append(v.getClass().getSimpleName());
        // A view with an id name is shown unless it is a container that is not clickable; a text,
        // a clickable description or determinate progress shows it in any case.
        boolean show = !id.equals("-") && (!(v instanceof ViewGroup) || v.isClickable());
        // An empty EditText is still shown, with its hint, so fields can be found to type into.
        if (v instanceof TextView t && (t.length() > 0 || t instanceof EditText)) {
            s.append(" \"").append(clip(t.getText())).append('"');
            if (t.length() == 0 && t.getHint() != null) s.append(" hint=\"").append(clip(t.getHint())).append('"');
            show = true;
        }
        if (v.getContentDescription() != null && v.isClickable()) {
            s.append(" desc=\"").append(clip(v.getContentDescription())).append('"');
            show = true;
        }
        if (v instanceof CompoundButton b) s.append(b.isChecked() ? " checked" : " unchecked");
        if (v instanceof WebView web) s.append(" url=").append(web.getUrl());
        if (v instanceof android.widget.ProgressBar bar && !bar.isIndeterminate()) {
            s.append(" progress=").append(bar.getProgress()).append('/').append(bar.getMax());
            show = true;
        }
        if (v instanceof RecyclerView rv && rv.getAdapter() != null) s.append(" items=").append(rv.getAdapter().getItemCount());
        if (v instanceof AdapterView<?> av && av.getAdapter() != null) s.append(" items=").append(av.getAdapter().getCount());
        if (!v.isEnabled()) s.append(" enabled=false");
        // WebViews and lists always get a line, since their url or item count matters.
        return show || v instanceof WebView || v instanceof RecyclerView || v instanceof AdapterView ? s.toString() : null;
    }

    // Collects a row's visible texts depth-first. A CompoundButton gets its checked state, and one
    // without text is named by its id name and state.
    private List<String> texts(View v, List<String> acc) {
        if (v.getVisibility() != View.VISIBLE) return acc;
        String state = v instanceof CompoundButton b ? (b.isChecked() ? " (checked)" : " (unchecked)") : "";
        if (v instanceof TextView t && t.length() > 0) acc.add(clip(t.getText()) + state);
        else if (v instanceof WebView web) acc.add("web " + web.getUrl());
        else if (!state.isEmpty()) acc.add(idName(v.getId()) + state);
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) texts(g.getChildAt(i), acc);
        return acc;
    }

    private static String clip(CharSequence text) {
        String s = text.toString().replace("\n", "\\n");
        // Escapes newlines and clips to 100 characters, so each view stays on one line.
        return s.length() > 100 ? s.substring(0, 100) + "…" : s;
    }

    private String idName(int id) {
        try { // View.NO_ID and ids made in code (package byte 0) have no name
            // Resource ids carry a nonzero package byte in their top 8 bits; an id from
            // View.generateViewId has top byte 0 and prints as -.
            return id == View.NO_ID || id >>> 24 == 0 ? "-" : app.getResources().getResourceEntryName(id);
        } catch (RuntimeException noName) {
            return "-";
        }
    }

    // ---- finding views and the commands' work ----------------------------------------------------

    /** The shown view with this id name, else (byText) the first whose text or description is it; dialog first. */
    private View find(String key, boolean byText) {
        // Roots are tried in order, dialog first; within each root an id match anywhere wins over
        // a text match.
        for (View root : roots()) {
            View v = search(root, x -> key.equals(idName(x.getId())));
            if (v == null && byText) {
                // The text must match exactly, case included; hidden views are skipped by
                // search().
                v = search(root, x -> x instanceof TextView t && key.equals(t.getText().toString())
                        || x.getContentDescription() != null && key.equals(x.getContentDescription().toString()));
            }
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no shown view: " + key);
    }

    // Depth-first and parent before children; a hidden view hides its whole subtree.
    private static View search(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View found = search(g.getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private void item(View list, int pos) {
        if (list instanceof RecyclerView rv) {
            rv.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle(); // lays the list out at the new position
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
            if (vh == null) throw new IllegalArgumentException("no item " + pos + " in " + idName(rv.getId()));
            // Taps the row if it is clickable, else the first clickable view inside it, else the
            // row itself.
            View target = vh.itemView.isClickable() ? vh.itemView : search(vh.itemView, View::isClickable);
            (target != null ? target : vh.itemView).performClick();
        } else if (list instanceof SeekBar bar) {
            bar.setProgress(pos); // a touch at that step
        } else if (list instanceof Spinner spinner) {
            spinner.setSelection(pos);
        } else if (list instanceof AdapterView<?> av) {
            // The row view is looked up by position minus the first visible position.
            av.performItemClick(av.getChildAt(pos - av.getFirstVisiblePosition()), pos, av.getAdapter().getItemId(pos));
        } else {
            throw new IllegalArgumentException("not a list: " + idName(list.getId()));
        }
    }

    /** Calls a WebView's JavaScript interface on a thread of its own, as a page's script would. */
    private void js(String name, String[] methodAndArg) throws Exception {
        // First a visible WebView in any root, else any WebView, shown or not.
        WebView web = (WebView) roots().stream().map(r -> search(r, v -> v instanceof WebView)).filter(Objects::nonNull)
                .findFirst().or(() -> roots().stream().map(r -> anyWebView(r)).filter(Objects::nonNull).findFirst()) // a hidden page's script runs too
                .orElseThrow(() -> new IllegalArgumentException("no WebView"));
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        if (bridge == null) throw new IllegalArgumentException("no JavaScript interface named " + name);
        // The arguments are strings, at most one, since METHOD and ARG were split in two.
        Object[] args = Arrays.copyOfRange(methodAndArg, 1, methodAndArg.length, Object[].class);
        // Matches by name and argument count only; among overloads the first one found is used.
        Method method = Arrays.stream(bridge.getClass().getMethods())
                .filter(m -> m.getName().equals(methodAndArg[0]) && m.getParameterCount() == args.length).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no method " + methodAndArg[0] + " with " + args.length + " argument(s)"));
        method.setAccessible(true); // a page reaches the interface whatever its class's access
        FutureTask<Object> call = new FutureTask<>(() -> method.invoke(bridge, args));
        // Named JavaBridge, so workersBusy() counts it as busy while it runs and settle() waits
        // for what it posts to the main thread.
        new Thread(call, "JavaBridge").start();
        try {
            // Waits up to 10 s; a TimeoutException propagates to guard as an error.
            call.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the reflective wrapper, so the error shows the interface method's own
            // exception.
            Throwable cause = e.getCause() instanceof InvocationTargetException x ? x.getCause() : e.getCause();
            throw new RuntimeException("js " + name + "." + method.getName() + " failed", cause);
        }
    }

    // Unlike search(), ignores visibility.
    private static View anyWebView(View v) {
        if (v instanceof WebView) return v;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) if (anyWebView(g.getChildAt(i)) instanceof WebView w) return w;
        return null;
    }

    /** Delivers a data message to the app's service for com.google.firebase.MESSAGING_EVENT. */
    private void push(String pairs) throws ClassNotFoundException {
        Bundle data = new Bundle();
        // Splits only before a word that is followed by =, so `push type=chat text=hi there` gives
        // type=chat and text=hi there.
        for (String pair : pairs.split("\\s+(?=[^\\s=]+=)")) { // a value may hold spaces
            int eq = pair.indexOf('=');
            // A part with no key before its = is dropped.
            if (eq > 0) data.putString(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The first manifest service for the event that subclasses FirebaseMessagingService gets
        // the message, on a new instance for each push.
        for (ResolveInfo ri : app.getPackageManager().queryIntentServices(event, 0)) {
            Class<?> cls = Class.forName(ri.serviceInfo.name);
            if (FirebaseMessagingService.class.isAssignableFrom(cls) && cls != FirebaseMessagingService.class) {
                Robolectric.buildService(cls.asSubclass(FirebaseMessagingService.class)).create().get().onMessageReceived(new RemoteMessage(data));
                return;
            }
        }
        throw new IllegalArgumentException("no service for com.google.firebase.MESSAGING_EVENT in the manifest");
    }

    /** A beacon heard, as the library reports it: entry into each monitored region it matches, then a ranging result for each ranged one. */
    private void beacon(String[] a) {
        // The beacon carries a fixed tx power of -59 and the RSSI given.
        Beacon beacon = new Beacon.Builder().setId1(a[0]).setId2(a[1]).setId3(a[2]).setRssi(Integer.parseInt(a[3])).setTxPower(-59).build();
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // Regions that are no longer monitored are forgotten, so monitoring one again makes its
        // next beacon a new entry.
        inside.retainAll(manager.getMonitoredRegions());
        boolean heard = false;
        for (Region region : new ArrayList<>(manager.getMonitoredRegions())) {
            if (!region.matchesBeacon(beacon)) continue;
            heard = true;
            // Entry callbacks fire only on the first beacon heard while outside; later ones in the
            // same region stay silent until `wait` leaves it.
            if (!inside.add(region)) continue;
            for (MonitorNotifier n : new ArrayList<>(manager.getMonitoringNotifiers())) {
                n.didEnterRegion(region);
                n.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            }
        }
        for (Region region : new ArrayList<>(manager.getRangedRegions())) {
            if (!region.matchesBeacon(beacon)) continue;
            heard = true;
            // Ranging callbacks fire for every beacon heard, each with just this one beacon.
            for (RangeNotifier n : new ArrayList<>(manager.getRangingNotifiers())) n.didRangeBeaconsInRegion(Collections.singleton(beacon), region);
        }
        // A beacon that matches no monitored or ranged region is reported as an error.
        if (!heard) throw new IllegalArgumentException("no monitored or ranged region matches this beacon");
    }

    private void exitRegions() {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        inside.retainAll(manager.getMonitoredRegions());
        // Every region still entered gets exit and OUTSIDE callbacks, and then the set is emptied.
        for (Region region : inside) {
            for (MonitorNotifier n : new ArrayList<>(manager.getMonitoringNotifiers())) {
                n.didExitRegion(region);
                n.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
            }
        }
        inside.clear();
    }

    /** Draws the activity's window, and an open dialog's window over it (dimmed), into a PNG. */
    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a zero size before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dim covers the whole activity before the dialog is drawn on top.
            canvas.drawColor(0x99000000);
            boolean bottom = (d.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            // Centres the dialog, or puts it at the bottom for bottom gravity: a 300x200 dialog
            // over 720x1280 goes to (210, 540), or (210, 1080) at the bottom.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, bottom ? root.getHeight() - dv.getHeight() : (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // A relative file name resolves against the working directory.
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** Runs a step; a failed lookup prints one line, an exception its first stack lines. */
    private void guard(Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            // A NumberFormatException, or an IllegalArgumentException thrown from this class, is a
            // usage error printed as one line; an IllegalArgumentException from the app or a
            // library is printed in full like a crash.
            if (t instanceof NumberFormatException
                    || t instanceof IllegalArgumentException && t.getStackTrace()[0].getClassName().equals(getClass().getName())) {
                out.println("error: " + t.getMessage());
                return;
            }
            out.println("error: " + t);
            // Only six frames of the exception are printed, then each cause with its top frame.
            Arrays.stream(t.getStackTrace()).limit(6).forEach(f -> out.println("    at " + f));
            // Stops at a cause that is its own cause.
            for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
                out.println("  caused by: " + c + (c.getStackTrace().length > 0 ? " at " + c.getStackTrace()[0] : ""));
            }
        }
    }
}
