/*
 * Builds JSON arrays that describe apps on the device, and each element is an object with appName,
 * isSystemApp and packageName keys. getAppHistory lists every installed package and looks up its
 * English label and system flag. It keeps a system app only when its package is in the built-in
 * lists or in an optional whitelist.json under the app's files directory. getAllRunning walks the
 * running processes instead and names each one through the context's own PackageManager. Errors
 * are caught and sent to SiproLog rather than thrown, so the returned array may be partial or
 * empty.
 */
package com.welvilia.appservices.client.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

class AppInfoRetriever {

    /**
     * These key names are shared by every JSON object and map built here, and getAppHistory reads
     * getInfoApp's map through the same keys.
     */
    private val appName      = "appName"
    private val isSystemApp  = "isSystemApp"
    private val packageName  = "packageName"

    /**
     * Package names are matched exactly against installed system apps. com.speedymovil.wire
     * appears here and again in telcelApps, and the duplicate does not change the result because
     * the lookup only uses contains.
     */
    val otherApps = listOf(
        "co.sitic.pp",
        "com.gameloft.android.gdc",
        "com.speedymovil.wire",
        "com.dti.amx",
        "com.digitalturbine.igniteui",
        "com.google.android.apps.maps",
    )

    val facebookApps = listOf(
        "com.facebook.katana",
        "com.facebook.orca",
        "com.facebook.lite",
        "com.instagram.android",
        "com.facebook.appmanager",
        "com.facebook.services",
        "com.facebook.system",
    )

    val telcelApps = listOf(
        "com.telcel.amigo",
        "com.telcel.imk",
        "com.rbt.android",
        "com.speedymovil.corredortelcel",
        "com.grupoexpansion.ideasdeportes",
        "com.genasys.let",
        "com.speedymovil.wire",
        "mx.com.lm.pasatiempo.telcel",
        "com.PushTelcel.Main",
        "com.ram",
        "com.MiTelcelMXTopup",
        "com.telcel.contenedor",
        "com.citi.transfer",
        "com.telcelam.lockscreen",
    )

    val claroApps = listOf(
        "com.claroesportes.android",
        "com.claro.claromusica.br",
        "br.com.rbt.android",
        "br.com.claro.app",
        "com.claroColombia.contenedor",
        "com.clarodrive.android",
        "com.claro.claromusica.latam",
        "com.claro.latam.idc.clarora",
        "com.clarorecargas.www.clarorecargas",
        "com.americamovil.claroshop",
        "com.dla.android",
        "com.claroecuador.miclaro",
        "co.com.rbt.android",
        "com.claro.claroclub",
        "com.ClaroPETopup",
        "com.claro.pe.miclaro",
        "pe.com.claro.qoe.selfcare",
        "com.ingenio.SpeedRaceVR",
        "pe.com.rbt.android",
        "com.grupolink.clarosports",
        "com.clarodom.clarotv",
        "com.clarord.miclaro",
        "dom.com.claro.movilidad",
        "com.clarogeometryc.claronetworking",
        "com.clarocolombia.miclaro",
        "com.todoclaro.miclaroapp",
        "com.miclaro.app",
        "ar.com.claro.vowifiacs",
        "ar.com.claro.android",
        "ar.com.rbt.android",
        "com.claro.miclaro",
        "com.ionicframework.app447096",
        "com.claro.espacios.inteligentes",
        "cenam.com.rbt.android",
    )

    // ── Helpers internos ──────────────────────────────────────────────────────

    private fun addAppInfoToJSONArray(pm: PackageManager, processName: String, appInfoArray: JSONArray) {
        // If one process fails, it is logged and skipped, so getAllRunning's loop goes on with the
        // rest.
        runCatching {
            val name = getAppName(pm, processName)
            appInfoArray.put(JSONObject().apply {
                put(appName,     name)
                // This is always written as false, because running processes are never checked for
                // the system flag.
                put(isSystemApp, false)
                put(packageName, processName)
            })
        }.onFailure { throwable ->
            throwable.message?.let { msg -> SiproLog.e<String>(msg) }
        }
    }

    private fun getAppsList(context: Context): List<String> {
        val pm = context.packageManager
        // Only the package names are used from this call.
        val installedPackages = pm.getInstalledPackages(PackageManager.GET_META_DATA)
        return installedPackages.map { it.packageName }
    }

    private fun getInfoApp(context: Context, app: String): Map<String, Any> =
        try {
            // The configuration is copied with an English locale, so labels come back in English
            // where the app provides them, and the caller's context configuration is left
            // unchanged.
            val cfg = Configuration(context.resources.configuration).apply { setLocale(Locale.ENGLISH) }
            val lPM = context.createConfigurationContext(cfg).packageManager
            val info = lPM.getApplicationInfo(app, 0)
            val pInfo = lPM.getPackageInfo(app, 0)
            mapOf(
                appName     to lPM.getApplicationLabel(info).toString(),
                isSystemApp to ((info.flags and ApplicationInfo.FLAG_SYSTEM) != 0),
                packageName to pInfo.packageName
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that disappears between listing and lookup gets the label "undefined" and
            // no isSystemApp key, so getAppHistory treats it as non-system and includes it.
            mapOf(appName to "undefined", packageName to app)
        }

    private fun getCustomWhiteList(context: Context): List<String> {
        // The file is expected at files/system_app_whitelist/whitelist.json in the form
        // {"packages": [...]}.
        val whitelistFile = File(context.filesDir.resolve("system_app_whitelist"), "whitelist.json")
        return if (whitelistFile.exists()) {
            runCatching {
                val content = whitelistFile.readText()
                val json    = JSONObject(content)
                val arr     = json.optJSONArray("packages") ?: JSONArray()
                val list    = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    list.add(arr.optString(i))
                }
                // Entries are trimmed and blanks are dropped, so [" com.a ", ""] becomes
                // ["com.a"]. Any read or parse error gives an empty list instead.
                list.map { it.trim() }.filter { it.isNotBlank() }
            }.getOrElse { emptyList() }
        } else emptyList()
    }

    /**
     * The list is rebuilt on each call, including a read of whitelist.json, so getAppHistory reads
     * the file once for every installed system app.
     */
    private fun whiteListAppForSystem(context: Context): List<String> =
        claroApps + telcelApps + facebookApps + otherApps + getCustomWhiteList(context)

    private fun isInWhiteList(context: Context, packageName: String) =
        whiteListAppForSystem(context).contains(packageName)

    private fun getAppName(pm: PackageManager, processName: String): String {
        val app = try {
            pm.getApplicationInfo(processName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        // The label is kept only if getApplicationLabel returns a String. Any other CharSequence,
        // such as styled text, becomes "(unknown)", and so does a package that is not found.
        return app?.let { pm.getApplicationLabel(it) as? String } ?: "(unknown)"
    }

    // ── API pública ───────────────────────────────────────────────────────────

    fun getAllRunning(context: Context): JSONArray {
        val appInfoArray = JSONArray()
        runCatching {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val pm = context.packageManager
            // The process name is used as a package name, so a name with a suffix such as
            // "pkg:remote" fails the lookup and is labeled "(unknown)".
            activityManager?.runningAppProcesses?.forEach { procInfo ->
                addAppInfoToJSONArray(pm, procInfo.processName, appInfoArray)
            }
        }.onFailure { throwable ->
            SiproLog.e<String>("Error retrieving Running Apps info ${throwable.message}")
        }
        return appInfoArray
    }

    fun getAppHistory(context: Context): JSONArray {
        val appInfoArray = JSONArray()
        getAppsList(context).forEach { app ->
            val infoApp = getInfoApp(context, app)
            // Only an explicit true counts as a system app, so a missing flag from the not-found
            // case falls through to the else branch.
            if (infoApp[isSystemApp] as? Boolean == true) {
                // The "" fallback matches nothing, because the built-in entries are non-empty and
                // blank custom entries are filtered out.
                val appPackage = infoApp[packageName] as? String ?: ""
                if (isInWhiteList(context, appPackage)) {
                    appInfoArray.put(JSONObject().apply {
                        put(packageName, infoApp[packageName])
                        put(appName,     infoApp[appName])
                        put(isSystemApp, infoApp[isSystemApp])
                    })
                }
            } else {
                appInfoArray.put(JSONObject().apply {
                    put(packageName, infoApp[packageName])
                    put(appName,     infoApp[appName])
                    put(isSystemApp, infoApp[isSystemApp])
                })
            }
        }
        return appInfoArray
    }
}
