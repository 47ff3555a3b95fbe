/*
 * Keeps process-wide mutable references to Android application, activity, package and preference
 * objects in one singleton; most fields stay null until a caller assigns them, so readers must
 * check for null.
 */
package studio.teltanix.shared

import android.app.ActivityManager
import android.app.Application
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Bundle
import java.util.UUID
import org.cocos2dx.lib.Cocos2dxActivity

object GlobalVariables {
    var gameActivity: Cocos2dxActivity? = null
    var application: Application? = null
    var resources: Resources? = null
    var metaData: Bundle? = null
    var packageInfo: PackageInfo? = null
    var packageName: String? = null
    var preferences: SharedPreferences? = null
    var versionName: String? = null
    var versionCode: Int? = null
    var isDebuggable: Boolean = false
    var applicationPid: Int = 0
    var applicationInfo: ApplicationInfo? = null
    var activityManager: ActivityManager? = null
    /**
     * A new random UUID is generated when the object first loads, so unless it is reassigned the
     * value differs on every process start.
     */
    var talkingDataDeviceId: String = UUID.randomUUID().toString()
    var isInReview = false
}
