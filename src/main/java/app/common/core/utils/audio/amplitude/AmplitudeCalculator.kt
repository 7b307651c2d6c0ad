package app.common.core.utils.audio.amplitude

import kotlin.math.abs

/** The loudness of recorded 16-bit little-endian PCM: the largest sample magnitude of the last chunk processed. */
class AmplitudeCalculator {
    @Volatile
    private var amplitude: Int? = null

    fun process(data: ByteArray?) {
        if (data == null || data.size < 2) return
        var max = 0
        for (i in 0 until data.size - 1 step 2) {
            val sample = (data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)
            max = maxOf(max, abs(sample))
        }
        amplitude = max
    }

    fun getAmplitude(): Int? = amplitude
}
