package prilatia.net.optixapp.homepage.model

/**
 * One entry inside a home page group.
 */
abstract class GroupItem
