package prilatia.net.optixapp.activities.more;

import android.net.Uri;

/**
 * Screens that let the user attach a profile photo.
 */
public interface ProfilePhotoLifecycle {

    interface View {
        void showAttachedPicture(Uri uri);

        void showAttachedPictureFailed();
    }
}
