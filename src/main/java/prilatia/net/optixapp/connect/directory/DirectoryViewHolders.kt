/*
 * View holders for the directory list. One is a member row with layout, avatar, title and
 * subtitle, the other a single flexbox row. Each looks its views up once when the row is inflated,
 * so binding a recycled row does not search the view tree again.
 */
package prilatia.net.optixapp.connect.directory

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout

import prilatia.net.optixapp.R
import prilatia.net.optixapp.widgets.CircleImageView

class MembersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val contentLayout: RelativeLayout = view.findViewById(R.id.contentLayout)
    val avatarImageView: CircleImageView = view.findViewById(R.id.avatarImageView)
    val titleTextView: TextView = view.findViewById(R.id.titleTextView)
    val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
}

class FlexViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val flexboxLayout: FlexboxLayout = view.findViewById(R.id.flexboxLayout)
}
