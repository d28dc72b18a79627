/*
 * Provision methods a component must expose to act as ChatComponent's dependency; chat classes can
 * be injected only with these types or with bindings from ChatModule.
 */
package prilatia.net.optixapp.connect.di;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

/**
 * What the chat components take from the application component.
 */
public interface ConnectComponent {
    PrilatiaApplication app();

    PersistenceUtil persistenceUtil();

    VenueRepository venueRepository();

    ConnectRepository connectRepository();
}
