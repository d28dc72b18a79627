package prilatia.net.optixapp.venue;

import android.net.Uri;

/**
 * The organisation (venue) this app talks to and its locally kept settings.
 */
public interface VenueManager {
    int getVenueId();

    void setVenueId(int id);

    boolean isVenueSelected();

    boolean isOptixShowcase();

    boolean isOptixContainer();

    void setVenueLogoImageDirectoryUri(Uri uri);

    Uri getVenueLogoImageDirectoryUri();

    boolean isNetwork();

    void setNetwork(boolean isNetwork);
}
