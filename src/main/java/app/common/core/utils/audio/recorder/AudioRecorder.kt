/*
 * Captures the microphone at 44100 Hz, mono, 16-bit PCM on a background thread between start and
 * stop. It passes each non-empty read to the listener as a fresh byte array. start and stop share
 * the record, the thread and the running flag. start does nothing while running, and stop does
 * nothing if start never succeeded.
 */
package app.common.core.utils.audio.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Records the microphone (mono 16-bit PCM) on its own thread while started, handing every chunk read to [listener]. */
class AudioRecorder(private val listener: AmplitudeListener) {
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile
    private var running = false

    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        // getMinBufferSize returns a negative error code for unsupported settings, so the coercion
        // then gives 2048 bytes. It also raises any smaller size to 2048.
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(MIN_BUFFER)
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, size)
        // On failure running stays false, so a later start can try again.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return
        }
        record = rec
        running = true
        rec.startRecording()
        thread = Thread {
            val buffer = ByteArray(size)
            while (running) {
                val read = rec.read(buffer, 0, buffer.size)
                if (read < 0) break
                // The buffer is reused on the next read, so the listener gets its own copy of just
                // the bytes read, e.g. 1024 of 2048.
                if (read > 0) listener.onAmplitude(buffer.copyOf(read))
            }
        }.apply { start() }
    }

    fun stop() {
        running = false
        record?.stop()
        // Waits for the reading thread to leave its loop, so release never runs while a read is in
        // progress.
        thread?.join()
        thread = null
        record?.release()
        record = null
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val MIN_BUFFER = 2048
    }
}
