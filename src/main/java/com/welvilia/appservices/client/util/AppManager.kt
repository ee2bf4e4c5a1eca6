/*
 * Wraps PackageManager and startActivity calls for one package name at a time. It can launch the
 * app, check whether it is installed, compare the name with the running app's own package, and
 * compare the installed version code with a requested one. Lookup failures come back as false or
 * null rather than as exceptions.
 */
package com.welvilia.appservices.client.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

class AppManager {

    fun openApp(context: Context, packageName: String): Boolean {
        return runCatching {
            val pm = context.packageManager
            val intent = pm.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                // Assigning flags replaces any flags already on the launch intent with NEW_TASK,
                // which startActivity needs when the context is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                true
            } else false
        }.getOrDefault(false)
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isPackageNameSameAsApp(context: Context, packageName: String): Boolean {
        return packageName == context.packageName
    }

    /**
     * Verifica si una app ya está instalada y si su versión es igual o más nueva que [versionCode].
     *
     * @return
     *   - `null`  → app no instalada, versión más antigua o [versionCode] no numérico.
     *   - `String` → descripción del motivo que impide la instalación.
     */
    fun checkAppAlreadyPresentOrNeedsUpgrade(
        context: Context,
        packageName: String,
        versionCode: String
    ): String? {
        return try {
            val packageInfo   = context.packageManager.getPackageInfo(packageName, 0)
            // This is checked only after the package lookup succeeds, so an empty versionCode for
            // an app that is not installed returns null, not this message.
            if (versionCode.isEmpty()) return "Missing versionCode"
            // A non-numeric value such as "1.2" returns null, which is the same answer as for an
            // app that is not installed.
            val remoteVersion = versionCode.toLongOrNull() ?: return null
            // API 28+ reemplaza `versionCode` (Int, deprecado) por `longVersionCode` (Long).
            val installedVersion: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            when {
                // For example, with an installed version of 12, "10" gives the upgraded message,
                // "12" gives the similar message, and "15" gives null.
                installedVersion > remoteVersion  -> "Upgraded Version available on Device"
                installedVersion == remoteVersion -> "Similar Version available on Device"
                else                              -> null
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
