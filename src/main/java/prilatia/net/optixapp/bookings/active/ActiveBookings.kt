/*
 * Maps each active booking to its workspace, in input order, and makes that map Parcelable. The
 * constructor keeps only bookings whose wsId is found by Workspace.getWorkspace. The Parcel form
 * writes the booking list, then the workspace list, and rebuilds the map through the same
 * constructor.
 */
package prilatia.net.optixapp.bookings.active

import android.os.Parcel
import android.os.Parcelable
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Workspace
import java.util.ArrayList
import java.util.LinkedHashMap

class ActiveBookings(bookingsInfos: List<BookingInfo>, workspaces: List<Workspace>): Parcelable {
  /**
   * A booking with no matching workspace is dropped, so numberOfBookings can be lower than the
   * input size.
   */
  val bookings = LinkedHashMap<BookingInfo, Workspace>()
      .apply {
        for (info in bookingsInfos) {
          Workspace.getWorkspace(workspaces, info.wsId)?.also { put(info, it) }
        }
      }
      .toMap()

  fun numberOfBookings(): Int = bookings.size
  fun workspace(): Workspace = workspace(firstBooking())
  fun workspace(bookingInfo: BookingInfo): Workspace =
    bookings[bookingInfo]
        ?: throw NullPointerException("Please only use bookingInfo from bookings Map")

  /**
   * Throws NoSuchElementException on an empty map, and workspace() inherits this.
   */
  fun firstBooking(): BookingInfo {
    return bookings.keys.first()
  }

  /**
   * A missing list is read as empty, which yields an empty map.
   */
  constructor(parcel: Parcel) : this(
      parcel.createTypedArrayList(BookingInfo.CREATOR) ?: ArrayList(),
      parcel.createTypedArrayList(Workspace.CREATOR) ?: ArrayList()
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeTypedList(bookings.keys.toList())
    parcel.writeTypedList(bookings.values.toList())
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<ActiveBookings> {
    override fun createFromParcel(parcel: Parcel): ActiveBookings = ActiveBookings(parcel)
    override fun newArray(size: Int): Array<ActiveBookings?> = arrayOfNulls(size)
  }
}
