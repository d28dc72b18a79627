package prilatia.net.optixapp.api;

import java.util.List;

import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.dataModels.Workspace;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/**
 * The selected venue's data as last loaded, for code that has no repository at hand. Null until
 * loaded.
 */
public final class APIVenueService {
    public static Venue venue;
    public static List<Workspace> workspaces;
    public static List<VenueLocation> venueLocations;

    private APIVenueService() {
    }
}
