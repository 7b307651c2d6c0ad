/*
 * Describes one scene element, mapped by Gson through the serialized names and made Parcelable by
 * hand. writeToParcel writes the three strings, then each nullable size as a flag int followed by
 * the value only when present. Creator.createFromParcel reads them back in exactly that order. The
 * mutable uri and adapter position fields sit outside the constructor, so they are neither
 * parceled nor part of equals or hashCode.
 */
package co.valmera.app.data.model.grow.videos

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import co.valmera.app.utils.AppConstants

data class SceneElement(
    @SerializedName("elementType")
    val elementType: String?=null,
    @SerializedName("url")
    val url: String?=null,
    @SerializedName("variableName")
    val variableName: String?=null,
    @SerializedName("height")
    val height: Int?=null,
    @SerializedName("width")
    val width: Int?=null
): Parcelable{
    /**
     * Set after construction and not written to the parcel, so an unparceled copy has it null.
     */
    var uri: Uri?=null
    /**
     * Both positions start at the INVALID flag value and return to it after unparceling, because
     * writeToParcel skips them.
     */
    var parentAdapterPosition: Int = AppConstants.YesNoFlag.INVALID.value
    var childAdapterPosition: Int = AppConstants.YesNoFlag.INVALID.value

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(elementType)
        parcel.writeString(url)
        parcel.writeString(variableName)
        // For example, height 320 writes 1 then 320, while null writes only 0, so the reader must
        // consume the flag before deciding whether a value follows.
        if (height == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(height)
        }
        if (width == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(width)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SceneElement> {
        override fun createFromParcel(parcel: Parcel): SceneElement {
            // Nullable ints are written as a presence flag followed by the value
            return SceneElement(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt())
        }

        override fun newArray(size: Int): Array<SceneElement?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable handling looks up
         * by that exact name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SceneElement> = Creator()
    }
}
