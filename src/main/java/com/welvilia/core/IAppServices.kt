/*
 * Declares the calls for listing, launching and checking installed apps. Each takes an Android
 * Context. The list calls return JSON arrays, and the version check returns a nullable String.
 */
package com.welvilia.core

import android.content.Context
import org.json.JSONArray

/**
 * The app-services calls that the app makes through WelviliaServicesProvider.iAppServices.
 */
interface IAppServices {
    fun getAllInfo(context: Context): JSONArray

    fun getAllRunning(context: Context): JSONArray

    fun openApp(context: Context, packageName: String): Boolean

    fun isAppInstalled(context: Context, packageName: String): Boolean

    fun checkAppAlreadyPresentOrNeedsUpgrade(context: Context, packageName: String, versionCode: String): String?

    fun isPackageNameSameAsApp(context: Context, packageName: String): Boolean
}
