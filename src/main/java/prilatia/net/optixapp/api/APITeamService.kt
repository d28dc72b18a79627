package prilatia.net.optixapp.api

import android.content.Context

/**
 * Legacy team transport kept for TeamRemoteDataStoreRxImpl; team calls go through TeamAPI.
 */
class APITeamService(val context: Context)
