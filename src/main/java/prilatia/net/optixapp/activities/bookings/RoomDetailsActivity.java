/*
 * Shows one workspace and lets the member mark it as a favourite. onCreate injects the
 * dependencies, wires the check box to the view model and attaches itself as the view. The view
 * model answers through showWorkspaceInfo, showError, favoriteSuccess and favoriteFailed. A
 * successful change sets RESULT_OK with the workspace id under fav_wsid for the calling screen. A
 * failed change puts the check box back.
 */
package prilatia.net.optixapp.activities.bookings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import javax.inject.Inject;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.dataModels.Amenity;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * A room's photo, description, capacity and prices, and the favourite mark; a change of the mark
 * is returned as fav_wsid.
 */
public class RoomDetailsActivity extends GenericActivity implements RoomDetailsLifecycle.View {

    @Inject VenueRepository venueRepository;
    @Inject UserRepository userRepository;
    @Inject BookingsRepository bookingsRepository;
    @Inject PrilatiaApplication app;

    private RoomDetailsLifecycle.ViewModel viewModel;
    private CheckBox favoriteCheckBox;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_details);
        // Injection has to come before the view model is built, since its constructor takes the
        // injected fields.
        PrilatiaApplication.appComponent(this).inject(this);
        setupDefaultToolbar("");
        favoriteCheckBox = findViewById(R.id.favoriteCheckBox);
        favoriteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // isChecked is read after the click has toggled it, so the new state is sent.
                viewModel.favoriteResource(favoriteCheckBox.isChecked());
            }
        });
        viewModel = new RoomDetailsViewModel(getIntent(), app, venueRepository, userRepository, bookingsRepository);
        // Attaching comes last, so callbacks from the view model find favoriteCheckBox already
        // set.
        viewModel.onViewAttached(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        viewModel.onViewDetached();
    }

    @Override public void showWorkspaceInfo(Workspace workspace) {
        setupDefaultToolbar(workspace.title);
        ((TextView) findViewById(R.id.titleTextView)).setText(workspace.title);
        ((TextView) findViewById(R.id.descriptionTextView)).setText(workspace.description);
        ((TextView) findViewById(R.id.capacityTextView)).setText(
                getResources().getQuantityString(R.plurals.room_listing_capacity, workspace.capacity, workspace.capacity));
        // Uses the venue held by APIVenueService; with no venue loaded, a null symbol goes to
        // formatCurrency.
        String symbol = APIVenueService.venue == null ? null : APIVenueService.venue.currencySymbol;
        ((TextView) findViewById(R.id.priceTextView)).setText(getString(R.string.room_details_prices,
                AppUtil.formatCurrency(symbol, workspace.priceHour), AppUtil.formatCurrency(symbol, workspace.priceDay)));
        StringBuilder amenities = new StringBuilder();
        // A line break goes before every name but the first, so amenities A and B give "A\nB" and
        // an empty list gives empty text.
        for (Amenity amenity : workspace.amenities) amenities.append(amenities.length() == 0 ? "" : "\n").append(amenity.getAmenityName());
        ((TextView) findViewById(R.id.amenitiesTextView)).setText(amenities);
        favoriteCheckBox.setChecked(workspace.isFavorite);
        // Only values starting with "http" are loaded; otherwise the image view keeps what the
        // layout gives it.
        if (workspace.imageUrl != null && workspace.imageUrl.startsWith("http")) {
            Glide.with(this).load(workspace.imageUrl).centerCrop().into((ImageView) findViewById(R.id.workspaceImageView));
        }
    }

    @Override public void showError(Throwable throwable, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override public void favoriteSuccess(int workspaceId) {
        // The activity stays open; each later success replaces the result, so the caller sees the
        // last changed id.
        setResult(Activity.RESULT_OK, new Intent().putExtra("fav_wsid", workspaceId));
    }

    @Override public void favoriteFailed(boolean favorite) {
        // favorite is the state that was asked for, so the box returns to its opposite.
        favoriteCheckBox.setChecked(!favorite);
        Toast.makeText(this, R.string.room_details_favorite_failed, Toast.LENGTH_SHORT).show();
    }
}
