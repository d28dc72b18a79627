package prilatia.net.optixapp.homepage.model

/**
 * Placeholder entry shown while a group is loading.
 */
class LoadingItem : GroupItem()
