/*
 * Declares the network calls the venue layer makes, each returning an RxJava type. Single results
 * emit one value or an error, while Flowable results can emit more than once. Venue, workspace,
 * amenity, plan and network data are all fetched through these methods.
 */
package prilatia.net.optixapp.venue;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.File;
import java.util.List;

import prilatia.net.optixapp.bookings.model.FilterSettings;
import prilatia.net.optixapp.dataModels.Amenity;
import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.plans.model.PlanKotlin;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork;

interface VenueRemoteDataStore {

    Single<List<Workspace>> getWorkspaces();

    Flowable<List<VenueLocation>> getVenueLocations();

    /**
     * This overload takes a venue id, unlike the one above it, which takes no argument.
     */
    Flowable<List<VenueLocation>> getVenueLocations(int venueId);

    Flowable<VenueLocation> getVenueLocation(int venueId);

    Single<List<Amenity>> getWorkspaceAmenities();

    Single<FilterSettings> getWorkspaceFilters(int wsType, String bookingType);

    /**
     * The venue list is fetched around a map centre given as latitude and longitude.
     */
    Single<List<VenueListItem>> getVenueList(double centerLat,double centerLng);

    /**
     * This is the one method that takes the caller's access token, and it returns the venues tied
     * to that user.
     */
    Flowable<List<VenueListItem>> getUserVenueList(String accessToken);

    Single<Venue> getVenue(int venueId);

    /**
     * Reporting an issue takes the reported issue index, the workspace id, a description and an
     * optional file to attach, and emits a Boolean result.
     */
    Flowable<Boolean> reportIssue(String sdCode, String itemName, int reportedIssueId,
                                  int workspaceId, String issueDescription,
                                  File fileAttachemntUri);

    Single<List<PlanKotlin>> getAllPlans();

    Single<Boolean> getIsNetwork();

    Single<VenueNetwork> getVenueNetwork(int venueId);
}
