package com.welvilia.appservices

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.welvilia.appservices.client.util.SiproLog
import com.welvilia.core.providers.WelviliaServicesProvider

/**
 * Declara AppServices en el manifest.
 * Se ejecuta ANTES que Application.onCreate(), por lo que iAppServices
 * ya está disponible desde el inicio de la app.
 */
class AppServicesInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        SiproLog.i<AppServicesInitProvider>("onCreate - Registering AppServices")
        // Providers are created before Application.onCreate, so the instance is set before app
        // code runs. Any later assignment elsewhere replaces it.
        WelviliaServicesProvider.iAppServices = AppServices()
        return true
    }

    /**
     * This provider serves no data. Every query and write returns null or 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
