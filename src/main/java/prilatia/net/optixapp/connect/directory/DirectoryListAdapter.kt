package prilatia.net.optixapp.connect.directory

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.OptixViewUtils
import prilatia.net.optixapp.utilities.isNotNull
import prilatia.net.optixapp.widgets.ChipView
import prilatia.net.optixapp.widgets.ChipView.ChipType

/**
 * memberList holds everything given to setMembers, and displayMemberList is the subset matching
 * the current query. When showFilters is true, adapter position 0 is a chip header and members
 * start at position 1.
 */
class DirectoryListAdapter(private val context: Context, private val onClickListener: DirectoryListClickListener, private val showFilters: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface DirectoryListClickListener {
        fun onMemberClicked(member: Member)
        fun onPresenceChipClicked()
        fun onSkillChipClicked()
        fun onClearChipClicked()
    }

    companion object {
        /**
         * Offset between adapter positions and displayMemberList indexes when the filter header is
         * shown.
         */
        const val NUMBER_OF_HEADERS = 1
        const val DIRECTORY_ITEM_FLEX = 0
        const val DIRECTORY_ITEM_MEMBER = 1
    }

    private val inflater = LayoutInflater.from(context)
    private val memberList = ArrayList<Member>()
    private val displayMemberList = ArrayList<Member>()

    private var query: String = ""
    /**
     * Copies of the active filters, used only to draw chip state in the header row.
     */
    private var locationIds = emptyList<Int>()
    private var skills = emptyList<String>()

    private var clearChipVisible: Boolean = false

    fun setQueryString(query: String) {
        this.query = query
        displayMemberList.clear()
        if (TextUtils.isEmpty(query) && "" == query.trim()) {
            displayMemberList.addAll(memberList)
        } else {
            // A whitespace-only query reaches this branch, but it trims to "", which every string
            // contains, so all members are kept.
            for (member in memberList) {
                var memberString = member.name + " " + member.surname + " " + member.email

                if (ProfileOptions.isFieldPublic(context, ProfileOptions.Companion.ProfileItemType.COMPANY)) {
                    if (member.company.isNotNull()) {
                        memberString += (" " + member.company)
                    }
                }

                if (ProfileOptions.isFieldPublic(context, ProfileOptions.Companion.ProfileItemType.TITLE)) {
                    if (member.title.isNotNull()) {
                        memberString += (" " + member.title)
                    }
                }

                if (ProfileOptions.isFieldPublic(context, ProfileOptions.Companion.ProfileItemType.CITY)) {
                    if (member.city.isNotNull()) {
                        memberString += (" " + member.city)
                    }
                }

                memberString = memberString.toLowerCase()
                if (memberString.contains(query.toLowerCase().trim { it <= ' ' })) {
                    displayMemberList.add(member)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces the full list and the filter selections, then reapplies the stored query so an
     * active search survives a reload.
     */
    fun setMembers(members: List<Member>, locationIds: List<Int> = emptyList(), skills: List<String> = emptyList()) {
        memberList.clear()
        memberList.addAll(members)
        this.locationIds = locationIds
        this.skills = skills
        setQueryString(query)
        notifyDataSetChanged()
    }

    fun getItemFromPosition(position: Int): Member {
        return displayMemberList[position]
    }

    /**
     * Only position 0 is the header, and only when filters are shown. Every other position is a
     * member row.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0 && showFilters) {
        DIRECTORY_ITEM_FLEX
    } else {
        DIRECTORY_ITEM_MEMBER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DIRECTORY_ITEM_FLEX) {
            val view = inflater.inflate(R.layout.list_item_horizontal_flex_box, parent, false)
            FlexViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.list_item_w_avatar_title_subtitle, parent, false)
            MembersViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is MembersViewHolder) {

            // With filters shown, adapter position 1 maps to displayMemberList[0].
            val member = if (showFilters) {
                displayMemberList[position - NUMBER_OF_HEADERS]
            } else {
                displayMemberList[position]
            }

            holder.titleTextView.text = String.format("%s %s", member.name, member.surname)

            // The badge drawable and its tint both come from member.status, through
            // getStatusDrawable and getStatusColor.
            OptixViewUtils.addTextViewDrawable(holder.titleTextView, null, null,
                    getStatusDrawable(member.status), null, getStatusColor(member.status), R.dimen.activityCommunity_directoryStatusBadgePadding)

            holder.subtitleTextView.text = getSubtitle(member)

            // Members on the default photo get a bitmap built from their initial. The image call
            // on the recycled view is cancelled first, so an earlier load is not left on that
            // view.
            if (User.isUsingDefaultPhoto(member.imageUrl)) {
                AppUtil.cancelImage(context, holder.avatarImageView)
                val initialBitmap = InitialAvatarImage.getBitmapFromInitial(context, member.userId, User.getInitial(member.name, member.surname, member.email), AppUtil.dpToPixel(40f), 14)
                holder.avatarImageView.setImageBitmap(initialBitmap)
            } else {
                AppUtil.loadImage(context, holder.avatarImageView, member.imageUrl, R.drawable.sd_avatar_blue, null, null)
            }

            holder.contentLayout.setOnClickListener {
                onClickListener.onMemberClicked(member)
            }
        }

        if (holder is FlexViewHolder) {

            val flexboxLayout = holder.flexboxLayout

            // The header view is recycled, so old chips are removed to avoid duplicates on rebind.
            flexboxLayout.removeAllViews()

            val presenceChip = ChipView(context, context.getString(R.string.filter_user_presence_chip), ChipType.CHIP_TYPE_USER_PRESENCE).apply {
                setChipSelected(locationIds.isNotEmpty())
            }

            // These two flags decide below whether the Clear chip is added.
            var presenceFilterSelected = locationIds.isNotEmpty()

            presenceChip.setOnChipListener(object : ChipView.ChipActionListener {
                override fun onChipAddClicked(title: String) {}
                override fun onChipDeleteClicked(title: String) {}
                override fun onChipClicked(title: String, type: ChipType) {
                    onClickListener.onPresenceChipClicked()
                }
            })

            flexboxLayout.addView(presenceChip)

            var skillsFilterSelected = false

            val skillsChip = ChipView(context, context.getString(R.string.filter_user_skills_chip), ChipType.CHIP_TYPE_USER_SKILLS)

            when {
                // With skills selected, the chip shows the count (for example, 3 skills shows 3)
                // and is drawn selected.
                skills.isNotEmpty() -> {
                    skillsChip.apply {
                        setMoreFilterNumber(skills.size)
                        skillsFilterSelected = true
                        setChipSelected(true)
                    }
                }
                else -> {
                    skillsChip.setChipSelected(false)
                }
            }

            skillsChip.setOnChipListener(object : ChipView.ChipActionListener {
                override fun onChipAddClicked(title: String) {}
                override fun onChipDeleteClicked(title: String) {}
                override fun onChipClicked(title: String, type: ChipType) {
                    onClickListener.onSkillChipClicked()
                }
            })

            // The skills chip is added only when the SKILLS field is public. skillsFilterSelected
            // still counts toward showing Clear either way.
            if (ProfileOptions.isFieldPublic(context, ProfileOptions.Companion.ProfileItemType.SKILLS)) {
                flexboxLayout.addView(skillsChip)
            }

            val clearButton = ChipView(context, "Clear", ChipType.CHIP_TYPE_BOOKING_CLEAR_FILTER)

            if (presenceFilterSelected || skillsFilterSelected) {
                // Inserted at index 0 so Clear sits before the presence chip.
                flexboxLayout.addView(clearButton, 0)
            }

            clearButton.setOnChipListener(object : ChipView.ChipActionListener {
                override fun onChipAddClicked(title: String) {}
                override fun onChipDeleteClicked(title: String) {}
                override fun onChipClicked(title: String, type: ChipType) {
                    // Resets the adapter's own filter copies, then tells the listener. The chips
                    // keep their current look until the header is bound again.
                    locationIds = emptyList()
                    skills = emptyList()
                    onClickListener.onClearChipClicked()
                }
            })
        }
    }

    fun setClearChipVisibility(visible: Boolean) {
        clearChipVisible = visible
    }

    fun getClearChipVisibility(): Boolean {
        return clearChipVisible
    }

    /**
     * With filters shown, 5 visible members give 6 items, and an empty result still gives 1 header
     * item.
     */
    override fun getItemCount(): Int = if (showFilters) displayMemberList.size + NUMBER_OF_HEADERS else displayMemberList.size

    /**
     * Company is preferred over title. When neither is present (as judged by AppUtil.isNull), the
     * subtitle is "".
     */
    private fun getSubtitle(member: Member): String {

        var s = ""

        when {

            AppUtil.isNull(member.company).not() -> s = member.company!!

            AppUtil.isNull(member.title).not() -> s = member.title!!
        }

        return s
    }

    /**
     * Maps the status string to a tint colour. Null and any unlisted value get presence_unknown.
     */
    @ColorRes
    private fun getStatusColor(memberStatus: String?): Int = when (memberStatus) {
        "in_location" -> R.color.checkin_green
        "in_venue" -> R.color.princeton_orange
        "away" -> R.color.timeline_gray
        else -> R.color.presence_unknown
    }

    /**
     * The subject is the literal "unknown", and each branch compares it with memberStatus. So only
     * a status of exactly "unknown" gets the empty badge. Null and every other value, "away"
     * included, get the filled badge.
     */
    private fun getStatusDrawable(memberStatus: String?): Drawable? = when ("unknown") {
        memberStatus -> ContextCompat.getDrawable(context, R.drawable.status_badge_empty)
        else -> ContextCompat.getDrawable(context, R.drawable.status_badge_fill)
    }

}
