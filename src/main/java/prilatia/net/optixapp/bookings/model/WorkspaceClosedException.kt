/*
 * Exception whose message defaults to a workspace-closed text.
 */
package prilatia.net.optixapp.bookings.model

class WorkspaceClosedException(message: String = "Workspace is closed") : Exception(message)
