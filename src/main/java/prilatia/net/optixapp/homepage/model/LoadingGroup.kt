/*
 * A Group with a blank header and pinned set to false, holding replaceable LoadingItems.
 */
package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.Expose

class LoadingGroup(items: List<LoadingItem>) : Group("", "", "", "", "", false) {

    @Expose var items: List<LoadingItem> = items

}
