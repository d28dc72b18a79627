/*
 * Holds one survey question set read from JSON by Gson, with each field mapped by its serialized
 * name, and passes it between Android components as a Parcelable. writeToParcel writes the five
 * fields in a fixed order, and the private Parcel constructor reads them back in that same order.
 */
package prilatia.net.optixapp.user.survey

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A net promoter survey: a rating question with its scale labels and a follow-up question.
 */
data class SurveyQuestion(
    @Expose @SerializedName("question_id") val questionId: Int,
    @Expose @SerializedName("question1") val question1: String?,
    @Expose @SerializedName("question2") val question2: String?,
    @Expose @SerializedName("min_label") val minLabel: String?,
    @Expose @SerializedName("max_label") val maxLabel: String?
) : Parcelable {

    /**
     * Each read must follow the write order in writeToParcel; swapping two readString calls would
     * silently exchange those texts, since all four are strings.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(questionId)
        dest.writeString(question1)
        dest.writeString(question2)
        dest.writeString(minLabel)
        dest.writeString(maxLabel)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SurveyQuestion> {
            override fun createFromParcel(parcel: Parcel) = SurveyQuestion(parcel)
            override fun newArray(size: Int): Array<SurveyQuestion?> = arrayOfNulls(size)
        }
    }
}
