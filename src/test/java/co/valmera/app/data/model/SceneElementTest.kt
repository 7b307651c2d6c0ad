/*
 * Round-trips SceneElement through a Parcel and expects an equal object back, with null sizes kept
 * as null and parentAdapterPosition read back as -1.
 */
package co.valmera.app.data.model

import android.os.Parcel
import co.valmera.app.data.model.grow.videos.SceneElement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneElementTest {

    private fun parcelled(element: SceneElement): SceneElement {
        val parcel = Parcel.obtain()
        element.writeToParcel(parcel, 0)
        // Rewinds to the start; reading from where the writing stopped would find no data.
        parcel.setDataPosition(0)
        return SceneElement.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun keepsItsFieldsThroughAParcelNullSizesIncluded() {
        val full = SceneElement("image", "https://cdn/x.png", "hero", 720, 1280)
        assertEquals(full, parcelled(full))
        val noSizes = SceneElement("text", null, "title", null, 40)
        val back = parcelled(noSizes)
        assertEquals(noSizes, back)
        assertEquals(-1, back.parentAdapterPosition)
    }
}
