/*
 * Application.onCreate copies package, version, debug flag, process id, manifest meta-data and
 * system services into GlobalVariables once per process, before any activity starts.
 */
package studio.teltanix.shared

import android.app.ActivityManager
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process
import android.preference.PreferenceManager

/**
 * The game's application: fills GlobalVariables from the platform when the process starts.
 */
class GameApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // GET_META_DATA is needed so that info.applicationInfo.metaData, read below, holds the
        // manifest's meta-data entries.
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        GlobalVariables.application = this
        GlobalVariables.resources = resources
        GlobalVariables.packageName = packageName
        GlobalVariables.packageInfo = info
        GlobalVariables.versionName = info.versionName
        GlobalVariables.versionCode = info.versionCode
        // Infix and binds tighter than != in Kotlin, so the flag is masked first and the result is
        // then compared with 0.
        GlobalVariables.isDebuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        GlobalVariables.applicationPid = Process.myPid()
        GlobalVariables.applicationInfo = applicationInfo
        GlobalVariables.metaData = info.applicationInfo?.metaData
        GlobalVariables.activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        GlobalVariables.preferences = PreferenceManager.getDefaultSharedPreferences(this)
    }
}
