package prilatia.net.optixapp.dataModels.exceptions;

/**
 * Raised before a request that needs a signed-in user when nobody is signed in.
 */
public class UnauthorizedException extends ApiRequestException {
    public UnauthorizedException() {
        super(401, "Not signed in", "Please sign in again.");
    }
}
