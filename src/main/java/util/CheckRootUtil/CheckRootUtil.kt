package util.CheckRootUtil

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Root check: a test-keys build, an su binary in the Android system paths, or an installed
 * root-manager app. Only device paths are listed, so a Linux host's own /sbin/su never counts.
 */
class CheckRootUtil(private val context: Context) {

  fun isRooted(): Boolean =
    Build.TAGS?.contains("test-keys") == true ||
      SU_PATHS.any { File(it).exists() } ||
      ROOT_PACKAGES.any { isInstalled(it) }

  private fun isInstalled(packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }

  companion object {
    private val SU_PATHS = listOf(
      "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
      "/system/app/Superuser.apk", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    )
    private val ROOT_PACKAGES = listOf(
      "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
      "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.kingroot.kinguser"
    )
  }
}
