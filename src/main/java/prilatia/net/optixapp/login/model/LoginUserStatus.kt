package prilatia.net.optixapp.login.model

import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserStatus

/**
 * The result of looking up an e-mail at sign-in: its status and, when asked for, its user.
 */
data class LoginUserStatus @JvmOverloads constructor(
    val userStatus: UserStatus = UserStatus(),
    val user: User? = null
)
