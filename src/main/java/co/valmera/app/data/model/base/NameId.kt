/*
 * A parcelable id and name pair with a selection flag that only setIsSelected changes.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable

/** An id with its name (a tag of the free resources), and whether the user picked it. */
class NameId(val id: Int = 0, val name: String? = null) : Parcelable {
    var isSelected: Boolean = false
        private set

    fun setIsSelected(selected: Boolean) {
        isSelected = selected
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        // The flag goes last as an int, 1 for selected, after id and name.
        dest.writeInt(if (isSelected) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NameId> {
            override fun createFromParcel(source: Parcel) =
                NameId(source.readInt(), source.readString()).apply { setIsSelected(source.readInt() == 1) }

            override fun newArray(size: Int) = arrayOfNulls<NameId>(size)
        }
    }
}
