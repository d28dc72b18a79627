package prilatia.net.optixapp.venue

import android.content.SharedPreferences
import android.net.Uri

import prilatia.net.optixapp.utilities.setBoolean
import prilatia.net.optixapp.utilities.setInt
import prilatia.net.optixapp.utilities.setString

/**
 * Correctly retrieves the org ID based on whether the app is the showcase or customized app.
 */
class VenueManagerImpl(private val prefs: SharedPreferences): VenueManager {
    /**
     * Used as the showcase venue when no organization ID has been stored.
     */
    private val SHOWCASE_ID: Int = 11857
    private val CONTAINER_QA_ID: Int = 6406
    /**
     * Marks "no ID stored". A stored ID equal to Int.MIN_VALUE would therefore be read as unset.
     */
    private val NO_ID: Int = Int.MIN_VALUE
    /**
     * Retrieves the organization/venue ID that this app should target for API calls based on
     * whether it is the general Optix showcase app or a customized app.
     *
     * If this is not set properly, it will throw an [IllegalStateException].
     *
     * @return the organization ID
     */
    @Throws(IllegalStateException::class)
    override fun getVenueId(): Int {
        if (isOptixShowcase()) {
            val organizationId: Int = prefs.getInt("optix_organization_id", NO_ID)
            return (if (organizationId == NO_ID) SHOWCASE_ID else organizationId)
        } else if (isOptixContainer() || isNetwork()) {
            val organizationId: Int = prefs.getInt("optix_organization_id", NO_ID)
            // Only a container app that is not a network throws. A network app with no stored ID
            // falls back to 18597, like every other app.
            if (organizationId == NO_ID && !isNetwork()) {
                // container app doesn't have the ID set yet
                throw IllegalStateException("No Optix organization ID found. App is not set up yet! You must set the ID first before using it.")
            }
            return (if (organizationId == NO_ID) 18597 else organizationId)
        } else {
            return (18597)
        }
    }

    override fun setVenueId(id: Int) {
        val prefsEditor: SharedPreferences.Editor = prefs.edit()
        prefsEditor.setInt("optix_organization_id" to id)
        // apply() writes to disk in the background, but later reads through the same prefs see the
        // new ID at once.
        prefsEditor.apply()
    }

    /**
     * True whenever getVenueId() does not throw, and that includes the cases that return a
     * fallback ID.
     */
    override fun isVenueSelected(): Boolean {
        return try {
            getVenueId()
            true
        } catch (exception: IllegalStateException) {
            false
        }
    }

    /**
     * Checks whether this app is the general Optix showcase app or an app customized for a specific org.
     *
     * @return true if it is the Optix showcase app.
     */
    override fun isOptixShowcase(): Boolean {
        return "prilatia.net.optixapp.western" == "prilatia.net.optixapp.demo"
    }

    /**
     * Checks whether this app is Optix's QA or real-time container app.
     *
     * @return true if it is the Optix QA or real-time container app
     */
    override fun isOptixContainer(): Boolean {
        if ("prilatia.net.optixapp.western" == "prilatia.net.optixapp.optix") {
            // definitely currently in real-time app
            return true
        } else if ("prilatia.net.optixapp.western" == "prilatia.net.optixapp.container") {
            if (18597 == CONTAINER_QA_ID) return true
        }
        return false
    }

    override fun setVenueLogoImageDirectoryUri(uri: Uri) {
        val prefsEditor: SharedPreferences.Editor = prefs.edit()
        // The key carries the current venue ID, so each venue keeps its own logo URI. An
        // IllegalStateException from getVenueId() is not caught here.
        prefsEditor.setString("optix_organization_logo_" + getVenueId() to uri.toString())
        prefsEditor.apply()
    }

    override fun getVenueLogoImageDirectoryUri(): Uri {
        // Returns Uri.EMPTY both when no URI is stored for the venue and when the venue ID is not
        // set.
        return try {
            val uriString: String? = prefs.getString("optix_organization_logo_" + getVenueId(), null)
            if (uriString == null) Uri.EMPTY else Uri.parse(uriString)
        } catch (exception: IllegalStateException) {
            Uri.EMPTY
        }
    }

    override fun isNetwork(): Boolean {
        return prefs.getBoolean("is_network", false)
    }

    override fun setNetwork(isNetwork: Boolean) {
        val prefsEditor: SharedPreferences.Editor = prefs.edit()
        prefsEditor.setBoolean("is_network" to isNetwork)
        prefsEditor.apply()
    }
}
