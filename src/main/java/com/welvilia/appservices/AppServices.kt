/*
 * Implements IAppServices by forwarding each call unchanged to one of two helpers and returning
 * its result. AppInfoRetriever answers the two app-listing calls, and AppManager answers the
 * launch, install, self-package and version checks. Both helpers are constructor parameters with
 * defaults, so a caller can supply its own instances.
 */
package com.welvilia.appservices

import android.content.Context
import com.welvilia.appservices.client.util.AppInfoRetriever
import com.welvilia.appservices.client.util.AppManager
import com.welvilia.core.IAppServices
import org.json.JSONArray

/**
 * Implementación de IAppServices usando las utilities y el AppManager del app-services.
 */
class AppServices(
    private val appManager: AppManager = AppManager(),
    private val appInfoRetriever: AppInfoRetriever = AppInfoRetriever()
) : IAppServices {

    /**
     * The result holds every installed non-system app plus the system apps on the whitelist, not a
     * usage history.
     */
    override fun getAllInfo(context: Context): JSONArray = appInfoRetriever.getAppHistory(context)

    override fun getAllRunning(context: Context): JSONArray = appInfoRetriever.getAllRunning(context)

    override fun openApp(context: Context, packageName: String): Boolean = appManager.openApp(context, packageName)

    override fun isAppInstalled(context: Context, packageName: String): Boolean = appManager.isAppInstalled(context, packageName)

    override fun checkAppAlreadyPresentOrNeedsUpgrade(
        context: Context,
        packageName: String,
        versionCode: String
    ): String? = appManager.checkAppAlreadyPresentOrNeedsUpgrade(context, packageName, versionCode)

    override fun isPackageNameSameAsApp(context: Context, packageName: String): Boolean =
        appManager.isPackageNameSameAsApp(context, packageName)
}
