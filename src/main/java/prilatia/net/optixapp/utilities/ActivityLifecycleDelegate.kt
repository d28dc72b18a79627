/*
 * Tracks which activities are currently resumed by adding each activity's simple class name on
 * resume and removing it on pause; all other callbacks do nothing. The count and lookup queries
 * therefore reflect only activities between onResume and onPause, matched by class name rather
 * than by instance.
 */
package prilatia.net.optixapp.utilities

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityLifecycleDelegate: Application.ActivityLifecycleCallbacks {

    private val currentActivities = arrayListOf<String>()

    override fun onActivityPaused(activity: Activity?) {

        activity?.javaClass?.simpleName?.let {
            // remove drops one matching entry, so two resumed instances of the same class count
            // twice until both pause.
            currentActivities.remove(it)
        }

    }

    override fun onActivityResumed(activity: Activity?) {
        activity?.javaClass?.simpleName?.let {
            currentActivities.add(it)
        }

    }

    override fun onActivityStarted(activity: Activity?) {}

    override fun onActivityDestroyed(activity: Activity?) { }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

    override fun onActivityStopped(activity: Activity?) {}

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}

    fun getRunningActivitiesCount(): Int{
        return currentActivities.size
    }

    fun isActivityRunning(classSimpleName: String): Boolean{
        return currentActivities.contains(classSimpleName)
    }

}
