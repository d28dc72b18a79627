/*
 * Contract of a local store: each save puts a value in place and the matching getter returns a
 * Flowable of it. The two keyed pairs take a workspace type for available workspaces and a booking
 * type for filters, and a getter sees only what was saved under the same key.
 */
package prilatia.net.optixapp.venue;

import io.reactivex.Flowable;

import java.util.List;

import prilatia.net.optixapp.bookings.model.FilterSettings;
import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/**
 * Local source of venue data. A getter completes empty when nothing is stored.
 */
public interface VenueLocalDataStore {

    void saveVenue(Venue venue);

    void saveVenueLocations(List<VenueLocation> locations);

    void saveWorkspaces(List<Workspace> workspaces);

    void saveAvailableWorkspaces(String type, List<Workspace> workspaces);

    void saveWorkspaceFilters(String bookingType, FilterSettings filter);

    Flowable<Venue> getVenue();

    Flowable<List<VenueLocation>> getVenueLocations();

    Flowable<Integer> getSelectedLocationId();

    Flowable<List<Workspace>> getWorkspaces();

    Flowable<List<Workspace>> getAvailableWorkspaces(String workspaceType);

    Flowable<FilterSettings> getWorkspaceFilters(String bookingType);
}
