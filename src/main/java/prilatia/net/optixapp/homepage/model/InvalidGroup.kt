package prilatia.net.optixapp.homepage.model

/**
 * A group whose payload could not be read; callers filter it out.
 */
class InvalidGroup : Group(TYPE_UNKNOWN, null, null, null, null, false)
