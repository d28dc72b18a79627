package prilatia.net.optixapp.utilities;

/**
 * Base contracts of the screens: a view model holds its view only between onViewAttached and
 * onViewDetached.
 */
public interface Lifecycle {

    interface View {
    }

    interface ViewModel {
        void onViewAttached(View view);

        void onViewDetached();
    }
}
