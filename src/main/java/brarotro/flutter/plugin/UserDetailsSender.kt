package brarotro.flutter.plugin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import mce.sdk.d_2
import io.flutter.plugin.common.MethodCall
import j1.a_2
import j1.h_2
import org.json.JSONException
import java.util.LinkedList

class UserDetailsSender(private val context: Context) {

    /**
     * This is read again from the package manager on every access.
     */
    val appVersionName: String
        get() {
            val pInfo: PackageInfo =
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            return pInfo.versionName
        }

    fun sendUserAttributes(call: MethodCall) {
        val registration = d_2.h().a(context)
        Log.i(tag, "User ID is: " + registration.b())

        // Arguments missing from the call are added with null values rather than skipped.
        val attributes: MutableList<a_2> = LinkedList()
        val android_os = Build.VERSION.RELEASE
        attributes.add(h_2("CTC_USERNAME", call.argument<String>("user_id")))
        attributes.add(h_2("CTC_PRENOM", call.argument<String>("first_name")))
        attributes.add(h_2("CTC_NOM", call.argument<String>("last_name")))
        attributes.add(h_2("Email", call.argument<String>("email")))
        attributes.add(h_2("CTC_APPOSTYPE", "Android"))
        attributes.add(h_2("CTC_APPVERSION", appVersionName))
        attributes.add(h_2("CTC_APPOS", android_os))
        attributes.add(h_2("CLIE_CODE", call.argument<String>("account_number")))
        try {
            // A JSONException is only logged, so the channel call still reports success. Other
            // exceptions reach onMethodCall.
            d_2.f().a(context.applicationContext, attributes)
        } catch (e: JSONException) {
            Log.e(tag, "MCEUserAttributes Error$e")
        }
    }

    companion object {
        private val tag = UserDetailsSender::class.java.simpleName
    }
}
