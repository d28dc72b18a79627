package prilatia.net.optixapp.utilities;

/**
 * A button of an {@link ApiErrorDialogUtil} dialog: its title and the action run on a tap.
 */
public class ApiErrorDialogButton {

    public final String title;
    public final Runnable action;

    public ApiErrorDialogButton(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}
