/*
 * Hosts the main pages under a bottom navigation whose menu buildNavigation fills. Selecting an
 * item calls showPage, which stores the scroll state of the page being left. showPage then builds
 * the new page from any stored state and puts it in the container. Only the selected page's id
 * survives recreation, through CURRENT_PAGE. switchVenueLocation either selects a location in the
 * current venue or loads another venue and rebuilds the navigation. Each resume also checks the
 * Wi-Fi network against the other locations.
 */
package prilatia.net.optixapp.activities;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.beacons.BeaconsMachine;
import prilatia.net.optixapp.beacons.BeaconsRepository;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.bookings.active.ActiveBookingActivity;
import prilatia.net.optixapp.canvas.ui.CanvasTabFragment;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.connect.directory.DirectoryPickerActivity;
import prilatia.net.optixapp.connect.directory.Member;
import prilatia.net.optixapp.feed.FeedRepository;
import prilatia.net.optixapp.fragments.MainNavigationFragment;
import prilatia.net.optixapp.homepage.ui.HomepageFragment;
import prilatia.net.optixapp.menu.MenuFragment;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.user.survey.NPSActivityDelegate;
import prilatia.net.optixapp.utilities.OptixNavUtils;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;
import prilatia.net.optixapp.venue.venueLocation.WrongLocationBottomFragment;

/**
 * The main screen: the pages of the main navigation (home page, the venue's canvas tab when it has
 * one, menu) under a bottom navigation, over the active booking tray. A page shown again gets back
 * the scroll state it had.
 */
public class HomeActivity extends ActiveBookingActivity {

    /**
     * The bundle key for the navigation id of the shown page.
     */
    private static final String CURRENT_PAGE = "current_page";
    /**
     * The request codes let onActivityResult tell apart the location picker's result and the
     * member picker's result.
     */
    private static final int LOCATION_SELECTION = 1560;
    private static final int PICK_MEMBER_TO_MESSAGE = 5;

    @Inject
    PrilatiaApplication app;
    @Inject
    ConnectRepository connectRepository;
    @Inject
    UserRepository userRepository;
    @Inject
    BookingsRepository bookingsRepository;
    @Inject
    VenueRepository venueRepository;
    @Inject
    PaymentRepository paymentRepository;
    @Inject
    PlansRepository plansRepository;
    @Inject
    FeedRepository feedRepository;
    @Inject
    BeaconsRepository beaconsRepository;

    /**
     * Scroll states are keyed by navigation id. They last only while this instance lives, because
     * onSaveInstanceState does not save them.
     */
    private final SparseArray<Parcelable> scrollStates = new SparseArray<>();
    /**
     * Holds the venue loads, so that onDestroy can cancel any load still running.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private final NPSActivityDelegate npsDelegate = new NPSActivityDelegate();
    /**
     * currentPage is null until the first showPage, and buildNavigation resets it to null.
     */
    private MainNavigationFragment currentPage;
    private BottomNavigationView navigation;
    private View separatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setCoordinatorLayoutResId(R.id.coordinatorLayout);
        // If super.onCreate already finished this activity, injection and the rest of the setup
        // are skipped.
        if (isFinishing()) return;
        // The @Inject fields are null until this line, so nothing above it may use them.
        PrilatiaApplication.appComponent(this).inject(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The app bar names the selected location; tapping it picks another.
        toolbar.setOnClickListener(v -> OptixNavUtils.Venue.showVenueLocationSelection(this, LOCATION_SELECTION));
        separatorView = findViewById(R.id.fragmentSeparatorView);
        navigation = findViewById(R.id.bottomNavigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            showPage(item.getItemId());
            return true;
        });
        // A restored id that is no longer in the menu falls back to home inside buildNavigation.
        buildNavigation(savedInstanceState == null ? R.id.navigation_icon_1
                : savedInstanceState.getInt(CURRENT_PAGE, R.id.navigation_icon_1));
        // A venue loaded before sign-in starts no presence detection: the signed-in member's starts here.
        if (BeaconsMachine.getRegionUUID(this) == null) {
            // Only the first emission is taken, and both the result and any error are dropped. The
            // load runs only for what it causes. There is no observeOn, because no view is
            // touched.
            disposable.add(venueRepository.getFullVenueInfo(false).firstElement().subscribeOn(Schedulers.io())
                    .subscribe(locations -> { }, error -> { }));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached on start and detached in onStop, so the delegate works only while the screen is
        // visible.
        npsDelegate.onAttach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        offerLocationOfWifi();
    }

    /**
     * On the Wi-Fi of another location than the selected one, offers to switch to it (not again
     * within 12 h of a cancel).
     */
    private void offerLocationOfWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifi = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // No sheet is shown without Wi-Fi info, without loaded locations, while the throttle says
        // no, or while a sheet is already up. The last check stops each resume from stacking
        // another sheet.
        if (wifi == null || APIVenueService.venueLocations == null || !PersistenceUtil.shouldCheckWrongLocationRequirement(this)
                || getSupportFragmentManager().findFragmentByTag("wrong_location") != null) return;
        // getSSID wraps names it can decode as UTF-8 in double quotes. Stripping them turns
        // "\"Office-5G\"" into Office-5G.
        String ssid = wifi.getSSID().replace("\"", "");
        for (VenueLocation location : APIVenueService.venueLocations) {
            // The selected location is skipped, and so is any location without Wi-Fi presence
            // data.
            if (location.locationId == PersistenceUtil.getSelectedVenueLocationId(this) || location.wifiPresence == null) continue;
            for (String locationWifi : location.wifiPresence.getWifiList()) {
                // This is a substring match: a listed "Office" matches SSID "Office-5G". An empty
                // entry would match every network, so empty entries are skipped. The first
                // matching location in list order wins.
                if (!locationWifi.isEmpty() && ssid.contains(locationWifi)) {
                    WrongLocationBottomFragment.newInstance(location).show(getSupportFragmentManager(), "wrong_location");
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCATION_SELECTION && resultCode == RESULT_OK && data != null) {
            // Missing extras arrive as -1. refresh=true reloads the page shown.
            switchVenueLocation(data.getIntExtra("venue_id", -1), data.getIntExtra("location_id", -1), true);
        } else if (requestCode == PICK_MEMBER_TO_MESSAGE && resultCode == RESULT_OK && data != null) {
            // The home page's "messages/create" link picks whom to write to.
            Member member = data.getParcelableExtra(DirectoryPickerActivity.EXTRA_PICKED_MEMBER);
            if (member != null) OptixNavUtils.Connect.openChat(this, member.getUserId(), member.getFullName(), member.getImageUrl());
        }
    }

    @Override
    protected void onStop() {
        npsDelegate.onDetach();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page id is saved here. Scroll states are not.
        if (currentPage != null) outState.putInt(CURRENT_PAGE, currentPage.getNavigationId());
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending loads keeps their callbacks from touching this activity after it
        // is destroyed.
        disposable.clear();
        super.onDestroy();
    }

    private void buildNavigation(int selectedPage) {
        Menu menu = navigation.getMenu();
        // Clearing the menu first means a rebuild after a venue switch does not duplicate items.
        menu.clear();
        menu.add(Menu.NONE, R.id.navigation_icon_1, 0, R.string.main_navigation_item_home_title).setIcon(R.drawable.ic_position);
        if (venueRepository.getHasTabCanvas()) {
            CanvasTabFragment canvasPage = CanvasTabFragment.instance(null);
            // The canvas item takes its id and title from a throwaway instance. Order 1 places it
            // between home (0) and menu (2).
            menu.add(Menu.NONE, canvasPage.getNavigationId(), 1, canvasPage.getPageTitleResId()).setIcon(R.drawable.ic_link);
        }
        menu.add(Menu.NONE, R.id.navigation_icon_4, 2, R.string.main_navigation_item_menu_title).setIcon(R.drawable.ic_list);
        // With currentPage cleared, the selection below always goes through the listener to
        // showPage and shows a fresh page, even for an id that was shown before.
        currentPage = null;
        navigation.setSelectedItemId(menu.findItem(selectedPage) != null ? selectedPage : R.id.navigation_icon_1);
    }

    private void showPage(int navigationId) {
        if (currentPage != null) {
            // Reselecting the page already shown does nothing.
            if (currentPage.getNavigationId() == navigationId) return;
            // For example, leaving home for the menu stores home's state under navigation_icon_1.
            // Going back to home then hands that state to HomepageFragment.instance.
            scrollStates.put(currentPage.getNavigationId(), currentPage.getCurrentScrollState());
        }
        Parcelable state = scrollStates.get(navigationId);
        // Any id that is neither home nor menu is treated as the canvas tab.
        MainNavigationFragment page = navigationId == R.id.navigation_icon_1 ? HomepageFragment.instance(state)
                : navigationId == R.id.navigation_icon_4 ? MenuFragment.instance(state) : CanvasTabFragment.instance(state);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Canvas pages are added outside the page's own view; they go with the page.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if ("webview".equals(fragment.getTag())) transaction.remove(fragment);
        }
        // commit() is asynchronous, so the new page is added after this method returns.
        transaction.replace(R.id.main_fragment_container, page).commit();
        currentPage = page;
        // Each page change hides the separator. A page can show it again through
        // displayFragmentSeparatorView.
        displayFragmentSeparatorView(false);
        changeAppBarLayout();
    }

    public void displayFragmentSeparatorView(boolean show) {
        separatorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Titles the app bar after the page shown.
     */
    public void changeAppBarLayout() {
        if (getSupportActionBar() != null && currentPage != null) {
            getSupportActionBar().setTitle(currentPage.getPageTitleResId());
            // With no selected location, the subtitle is cleared.
            VenueLocation location = VenueLocation.getSelectedVenueLocation(this);
            getSupportActionBar().setSubtitle(location == null ? null : location.name);
        }
    }

    /**
     * Selects the location; a location of another venue first loads that venue. refresh reloads the
     * page shown.
     */
    public void switchVenueLocation(int venueId, final int locationId, final boolean refresh) {
        // For the same venue, only the location changes and no load is needed.
        if (venueId == venueRepository.getVenueId()) {
            venueRepository.selectVenueLocation(locationId);
            changeAppBarLayout();
            if (refresh && currentPage != null) currentPage.refreshContent(true);
            return;
        }
        // The previous venue id is kept so that a failed load can put it back.
        final int previousVenueId = venueRepository.getVenueId();
        venueRepository.setVenueId(venueId);
        showLoadingScreen();
        disposable.add(venueRepository.getFullVenueInfo(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(locations -> {
                    hideLoadingScreen(false);
                    venueRepository.selectVenueLocation(locationId);
                    // The navigation is rebuilt because the new venue may differ in having a
                    // canvas tab, and the screen starts again on home.
                    buildNavigation(R.id.navigation_icon_1);
                }, error -> {
                    venueRepository.setVenueId(previousVenueId);
                    showError(error);
                }));
    }
}
