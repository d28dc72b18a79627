/*
 * Starts a camera or gallery request for the host activity and turns the result into a new .jpg
 * file in the cache directory. For the camera it first inserts an empty MediaStore image row and
 * passes its Uri as the output target. That pending Uri must survive recreation, so the host calls
 * saveState and restoreState around it. onActivityResult copies the picture from the row, or from
 * the gallery Uri, and afterwards deletes the row. When no row could be made, the small bitmap in
 * the result's "data" extra is compressed instead. The outcome goes to the ResultCallback until
 * release clears it.
 */
package prilatia.net.optixapp.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets a screen take a photo or pick one from the gallery. The result is copied into a file in the
 * cache directory and handed to the ResultCallback. The host forwards onActivityResult and, across
 * recreation, saveState/restoreState.
 */
public class PhotoPickerActivityDelegate {

    public interface ResultCallback {
        void onSuccess(File file);

        void onError(Throwable throwable);
    }

    /**
     * The two request codes tell the flows apart; any other code is ignored, so the host can
     * forward every result here.
     */
    private static final int REQUEST_CAMERA = 3101;
    private static final int REQUEST_GALLERY = 3102;
    private static final String STATE_PENDING_URI = "photo_picker:pending_uri";

    private ResultCallback callback;
    private Uri pendingCameraUri;

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false when no camera app can take the picture.
     */
    public boolean openCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns false without starting anything or inserting a row.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // If the insert throws or returns null, the camera still starts, but without EXTRA_OUTPUT,
        // and the result is read from the thumbnail instead.
        try {
            pendingCameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            pendingCameraUri = null;
        }
        if (pendingCameraUri != null) intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
        return true;
    }

    public void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_GALLERY);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return;
        // The pending Uri is taken and cleared before any other work, so each camera result uses
        // it once, even when that result fails.
        Uri cameraUri = requestCode == REQUEST_CAMERA ? pendingCameraUri : null;
        if (requestCode == REQUEST_CAMERA) pendingCameraUri = null;
        try {
            // A cancelled request ends without a callback, but the finally block still deletes the
            // inserted row.
            if (resultCode != Activity.RESULT_OK) return;
            // The current time in milliseconds keeps successive files apart.
            File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            // The stream copy serves the gallery and a camera that wrote to the inserted row; the
            // else branch serves a camera without a row.
            if (requestCode == REQUEST_GALLERY || cameraUri != null) {
                Uri source = requestCode == REQUEST_GALLERY ? (data == null ? null : data.getData()) : cameraUri;
                if (source == null) throw new IOException("No image returned");
                try (InputStream in = activity.getContentResolver().openInputStream(source);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("Cannot open " + source);
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB blocks until read stops returning bytes; both streams are
                    // closed by the try block.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } else {
                Bitmap thumbnail = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                if (thumbnail == null) throw new IOException("No image returned");
                try (OutputStream out = new FileOutputStream(file)) {
                    // JPEG at quality 90.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            if (callback != null) callback.onSuccess(file);
        } catch (IOException | RuntimeException e) {
            if (callback != null) callback.onError(e);
        } finally {
            // The MediaStore row is removed on success, cancel and error alike; a failed delete is
            // ignored.
            if (cameraUri != null) {
                try {
                    activity.getContentResolver().delete(cameraUri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    public void saveState(Bundle outState) {
        // Saved only while a camera request is pending.
        if (outState != null && pendingCameraUri != null) outState.putParcelable(STATE_PENDING_URI, pendingCameraUri);
    }

    public void restoreState(Bundle savedInstanceState) {
        // A bundle without the key leaves pendingCameraUri null.
        if (savedInstanceState != null) pendingCameraUri = savedInstanceState.getParcelable(STATE_PENDING_URI);
    }

    public void release() {
        // Later results are still copied and the row deleted, but nothing is reported.
        callback = null;
    }
}
