package prilatia.net.optixapp.dataModels.exceptions;

/**
 * A failed server request: the envelope's status code, message and detail.
 */
public class ApiRequestException extends RuntimeException {
    public final int code;
    public final String message;
    public final String detail;

    public ApiRequestException(int code, String message, String detail) {
        super(message);
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public String getErrorMessage() {
        return message;
    }
}
