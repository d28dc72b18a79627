/*
 * Adds a logo-download step for each Venue in a Flowable, run on a new thread with results
 * observed on the main thread. The downloader prefers the app-config logo URL over the venue's own
 * URL. It skips the download when a directory URI is already set and the derived file exists, and
 * otherwise stores the downloaded file's URI on the VenueManager. Every outcome, including errors,
 * non-HTTP URLs or skipped downloads, emits the original venue.
 */
package prilatia.net.optixapp.utilities.rx

import android.net.Uri
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.utilities.asHttpUrl
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.venue.VenueManager

/**
 * Prefixed to every logo file name, both when checking for an existing file and when saving a
 * download.
 */
const val FILE_NAME_PREFIX = "asset_venue_logo_"

fun Flowable<Venue>.downloadVenueLogoImage(app: PrilatiaApplication, venueManager: VenueManager): Flowable<Venue> {
    return flatMap { venue ->
        VenueLogoDownloader(app, venueManager, venue).downloadVenueLogoImage()
    }
}

/**
 * Takes the text after the last slash and drops a .png, .jpg or .jpeg extension: a/b/logo.png
 * gives logo, while a/b/logo.gif stays logo.gif.
 */
fun createFileNameFromUrl(url: String): String {
    return url.substring(url.lastIndexOf("/")
            .plus(1), if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")) url.lastIndexOf(".") else url.length)
}

class VenueLogoDownloader(
        app: PrilatiaApplication,
        private val venueManager: VenueManager,
        private val venue: Venue
) : ImageDownloader(app) {

    fun downloadVenueLogoImage(): Flowable<Venue> {
        return Flowable.just(venue)
                .subscribeOn(Schedulers.newThread())
                .map { venue ->
                    venue.appConfig?.logoUrl.asHttpUrl() ?: venue.logoImageUrl.asHttpUrl() ?: throw IllegalArgumentException()
                }
                .filter { url ->
                    url.isHttpUrl()
                }
                .filter { url ->
                    venueManager.venueLogoImageDirectoryUri == Uri.EMPTY
                            || missingFile(FILE_NAME_PREFIX + createFileNameFromUrl(url))
                }
                .flatMap { url ->
                    downloadFile(url, FILE_NAME_PREFIX + createFileNameFromUrl(url), 640)
                }
                .doOnNext { file ->
                    venueManager.venueLogoImageDirectoryUri = file
                }
                .map { venue }
                .onErrorReturn {
                    venue
                }
                .defaultIfEmpty(venue)
                .observeOn(AndroidSchedulers.mainThread())
    }
}
