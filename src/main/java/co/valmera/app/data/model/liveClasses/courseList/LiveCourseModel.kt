/*
 * Carries one selectable course between Android components as a Parcelable; writeToParcel and
 * CREATOR must read and write the fields in the same order: id, name, then the ticked flag.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable

/** A course that a live class can be held for, and whether it is ticked. */
class LiveCourseModel(val courseId: Int?, val courseName: String?, var isSelected: Boolean?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue stores a type tag with each value, so a null id or flag is written and read
        // back as null.
        dest.writeValue(courseId)
        dest.writeString(courseName)
        dest.writeValue(isSelected)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * Exposes CREATOR as a static field, which is where Android looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<LiveCourseModel> {
            override fun createFromParcel(source: Parcel) = LiveCourseModel(
                source.readValue(Int::class.java.classLoader) as Int?,
                source.readString(),
                source.readValue(Boolean::class.java.classLoader) as Boolean?
            )

            override fun newArray(size: Int) = arrayOfNulls<LiveCourseModel>(size)
        }
    }
}
