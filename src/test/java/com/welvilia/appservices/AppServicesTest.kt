/*
 * Exercises AppServices under Robolectric by creating AppServicesInitProvider and then calling
 * each IAppServices method against packages put into the shadow PackageManager. Creating the
 * provider must leave an IAppServices in the WelviliaServicesProvider singleton. The install
 * helper gives each test exactly the packages it asserts on, with a label, a version and an
 * optional system flag. Because the registry is shared static state, reset clears it after every
 * test. This lets the next test's null check and start see a fresh registry.
 */
package com.welvilia.appservices

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import com.welvilia.core.IAppServices
import com.welvilia.core.providers.WelviliaServicesProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {

    /**
     * Shared by the helpers and tests; its packageManager, filesDir and package name are what
     * AppServices is queried against.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Starts the module as Android does, from the manifest's provider entry. */
    private fun started(): IAppServices {
        Robolectric.buildContentProvider(AppServicesInitProvider::class.java).create()
        // The !! makes a test fail at once if creating the provider registered nothing.
        return WelviliaServicesProvider.iAppServices!!
    }

    /**
     * version becomes longVersionCode, which the version-check test compares against; system
     * replaces the flags with FLAG_SYSTEM alone.
     */
    private fun install(name: String, label: String, system: Boolean = false, version: Long = 1) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })

    @After
    fun reset() {
        WelviliaServicesProvider.iAppServices = null
    }

    @Test
    fun startRegistersAppServicesFromTheManifest() {
        // Holds only because reset cleared the registry after any earlier test.
        assertNull(WelviliaServicesProvider.iAppServices)
        assertTrue(started() is AppServices)
        // The own-package test below depends on this name.
        assertEquals("com.welvilia.appservices", app.packageName)
        // The init authority is expected to answer a query with a null cursor.
        assertNull(app.contentResolver.query(Uri.parse("content://com.welvilia.appservices.init"), null, null, null, null))
    }

    @Test
    fun installedAppsKeepSystemAppsOnlyWhenWhitelisted() {
        val services = started()
        install("com.example.user", "User App")
        // Listed in both runs below though never named in the whitelist file, so its presence does
        // not come from that file.
        install("com.claro.miclaro", "Mi Claro", system = true)
        install("com.example.custom", "Custom", system = true)
        install("com.example.hidden", "Hidden", system = true)
        val whitelist = File(app.filesDir, "system_app_whitelist/whitelist.json")
        whitelist.parentFile!!.mkdirs()

        // associate keeps the last entry if a packageName repeats, so duplicates would not be
        // counted.
        fun listed(): Map<String, String> {
            val array = services.getAllInfo(app)
            return (0 until array.length()).map { array.getJSONObject(it) }
                .associate { it.getString("packageName") to it.getString("appName") }
        }

        // The padded entry must still match com.example.custom, so entries are expected to be
        // trimmed; the blank entry must not cause a failure.
        whitelist.writeText("""{"packages": [" com.example.custom ", "  "]}""")
        val withCustom = listed()
        assertEquals("User App", withCustom["com.example.user"])
        assertEquals("Mi Claro", withCustom["com.claro.miclaro"])
        assertEquals("Custom", withCustom["com.example.custom"])
        assertFalse("com.example.hidden" in withCustom)

        // An unparseable file must not throw; custom drops out while the other listed system app
        // stays.
        whitelist.writeText("not json")
        val badFile = listed()
        assertFalse("com.example.custom" in badFile)
        assertTrue("com.claro.miclaro" in badFile)
    }

    @Test
    fun runningAppsAreListedWithTheirLabels() {
        val services = started()
        install("com.example.run", "Runner", system = true)
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The second name has a ":remote" suffix and matches no installed package.
        shadowOf(activityManager).setProcesses(listOf("com.example.run", "com.example.run:remote").map {
            ActivityManager.RunningAppProcessInfo().apply { processName = it }
        })

        val running = services.getAllRunning(app)

        // One entry per process, in the order the processes were set.
        assertEquals(2, running.length())
        assertEquals("Runner", running.getJSONObject(0).getString("appName"))
        assertFalse(running.getJSONObject(0).getBoolean("isSystemApp"))
        // A process with no matching package gets "(unknown)" and keeps its full process name as
        // packageName.
        assertEquals("(unknown)", running.getJSONObject(1).getString("appName"))
        assertEquals("com.example.run:remote", running.getJSONObject(1).getString("packageName"))
    }

    @Test
    fun openAppStartsOnlyAPackageWithALauncherActivity() {
        val services = started()
        install("com.example.launch", "Launch")
        install("com.example.nolaunch", "No Launch")
        val main = ComponentName("com.example.launch", "com.example.launch.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        // Only com.example.launch gets a MAIN/LAUNCHER filter, so only it has a launch intent.
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })

        // Both an installed package without a launcher and an absent package return false and
        // start nothing.
        assertFalse(services.openApp(app, "com.example.nolaunch"))
        assertFalse(services.openApp(app, "com.example.absent"))
        assertNull(shadowOf(app).nextStartedActivity)

        assertTrue(services.openApp(app, "com.example.launch"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(main, started.component)
        // The start comes from the application context, not an Activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun isAppInstalledKnowsInstalledPackages() {
        val services = started()
        install("com.example.here", "Here")

        assertTrue(services.isAppInstalled(app, "com.example.here"))
        assertFalse(services.isAppInstalled(app, "com.example.absent"))
    }

    @Test
    fun versionCheckGivesTheReasonNotToInstall() {
        val services = started()
        install("com.example.versioned", "Versioned", version = 5)

        fun check(versionCode: String, name: String = "com.example.versioned") =
            services.checkAppAlreadyPresentOrNeedsUpgrade(app, name, versionCode)

        // Device has 5: requesting 4 gives "Upgraded" and 5 gives "Similar". 6 gives null, meaning
        // nothing blocks the install. An empty string gives "Missing versionCode". Non-integer
        // "1.2" and an absent package both give null.
        assertEquals("Upgraded Version available on Device", check("4"))
        assertEquals("Similar Version available on Device", check("5"))
        assertNull(check("6"))
        assertEquals("Missing versionCode", check(""))
        assertNull(check("1.2"))
        assertNull(check("1", name = "com.example.absent"))
    }

    @Test
    fun ownPackageNameIsRecognised() {
        val services = started()

        // Matches app.packageName asserted in the start test.
        assertTrue(services.isPackageNameSameAsApp(app, "com.welvilia.appservices"))
        assertFalse(services.isPackageNameSameAsApp(app, "com.example.other"))
    }
}
