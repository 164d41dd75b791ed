package util

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * Passes when the SHA-256 of the app's first signing certificate equals provisionID, compared
 * as hex with case and colons ignored. A null provisionID or a missing signature fails.
 */
class CheckSignUtil(private val context: Context, private val provisionID: String?) {

  @Suppress("DEPRECATION")
  fun check(): Boolean {
    val expected = provisionID?.replace(":", "")?.uppercase() ?: return false
    val signature = try {
      context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
    } catch (e: PackageManager.NameNotFoundException) {
      null
    } ?: return false
    val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
    return digest.joinToString("") { "%02X".format(it) } == expected
  }
}
