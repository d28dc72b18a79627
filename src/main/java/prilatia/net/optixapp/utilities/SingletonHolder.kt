package prilatia.net.optixapp.utilities

/**
 * Base for companion objects that lazily create one instance from an argument.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
