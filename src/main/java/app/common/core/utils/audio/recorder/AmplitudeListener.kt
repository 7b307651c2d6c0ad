package app.common.core.utils.audio.recorder

/** Receives each chunk of 16-bit PCM that the AudioRecorder reads from the microphone. */
fun interface AmplitudeListener {
    fun onAmplitude(data: ByteArray?)
}
