package core.app.main.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The app's hashes for the SMS Retriever: an SMS that ends with one of them is handed to this app.
 * Each is the first 9 bytes of SHA-256("<package> <signing certificate>"), in base64 (11 characters).
 */
class AppSignatureHelper(context: Context) : ContextWrapper(context) {

    fun getAppSignatures(): List<String> {
        @Suppress("DEPRECATION")
        val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return emptyList()
        return signatures.map { signature ->
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update("$packageName ${signature.toCharsString()}".toByteArray(StandardCharsets.UTF_8))
            Base64.encodeToString(digest.digest().copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
        }
    }
}
