/*
 * A test or folder entry passed between components as a Parcelable. writeToParcel and CREATOR must
 * agree field by field: four strings, then three nullable numbers written with writeValue so that
 * a null survives the trip.
 */
package co.valmera.app.data.model.freeresources

import android.os.Parcel
import android.os.Parcelable

/** A test or a folder of tests ("folder") in the free tests, with its timeline: start, end (epoch ms) and attempts (-1: unlimited). */
data class TestFolderListItem(
    val id: String? = null,
    val name: String? = null,
    val type: String? = null,
    val typeOfTest: String? = null,
    val noOfAttempts: Int? = null,
    val epochStartTime: Long? = null,
    val epochEndTime: Long? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(typeOfTest)
        // writeValue tags the type, so a null attempt count comes back as null rather than 0.
        parcel.writeValue(noOfAttempts)
        parcel.writeValue(epochStartTime)
        parcel.writeValue(epochEndTime)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TestFolderListItem> {
            // Reads must follow the write order exactly; a reordered field would take another
            // field's bytes.
            override fun createFromParcel(parcel: Parcel) = TestFolderListItem(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.readValue(Long::class.java.classLoader) as Long?
            )

            override fun newArray(size: Int) = arrayOfNulls<TestFolderListItem>(size)
        }
    }
}
