package prilatia.net.optixapp.utilities.rx

import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import java.io.File
import java.io.FileOutputStream

/**
 * Downloads images into the app's private files directory.
 */
open class ImageDownloader(private val app: PrilatiaApplication) {

    fun missingFile(fileName: String): Boolean = !File(app.filesDir, fileName).exists()

    /**
     * Fetches the image scaled to fit size x size and stores it as PNG under fileName; emits the
     * file's Uri. Blocks the subscribing thread.
     */
    fun downloadFile(url: String, fileName: String, size: Int): Flowable<Uri> = Flowable.fromCallable {
        val bitmap = Glide.with(app).asBitmap().load(url).submit(size, size).get()
        val file = File(app.filesDir, fileName)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }
}
