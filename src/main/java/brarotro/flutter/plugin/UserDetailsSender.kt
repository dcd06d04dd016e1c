/*
 * Sends a fixed set of eight user profile attributes through the mce.sdk attributes client. Five
 * come from the Flutter call's arguments and three describe the device and app. Each attribute is
 * a StringDataEntry, and any argument missing from the call is passed on as null.
 */
package brarotro.flutter.plugin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import attributes.DataEntry
import attributes.StringDataEntry
import mce.sdk.RegistrationManager
import io.flutter.plugin.common.MethodCall
import org.json.JSONException
import java.util.LinkedList

class UserDetailsSender(private val context: Context) {

    /**
     * Reads the package info again on every access and throws if the package has no versionName.
     */
    val appVersionName: String
        get() {
            val pInfo: PackageInfo =
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            return pInfo.versionName!!
        }

    fun sendUserAttributes(call: MethodCall) {
        // The registration is read only so that its user ID can be logged; it is not sent with the
        // attributes.
        val registration = RegistrationManager.getInstance().getRegistration(context)
        Log.i(tag, "User ID is: " + registration.getUserId())

        val attributes: MutableList<DataEntry> = LinkedList()
        attributes.add(StringDataEntry("CTC_USERNAME", call.argument<String>("user_id")))
        attributes.add(StringDataEntry("CTC_PRENOM", call.argument<String>("first_name")))
        attributes.add(StringDataEntry("CTC_NOM", call.argument<String>("last_name")))
        attributes.add(StringDataEntry("Email", call.argument<String>("email")))
        attributes.add(StringDataEntry("CTC_APPOSTYPE", "Android"))
        attributes.add(StringDataEntry("CTC_APPVERSION", appVersionName))
        attributes.add(StringDataEntry("CTC_APPOS", Build.VERSION.RELEASE))
        attributes.add(StringDataEntry("CLIE_CODE", call.argument<String>("account_number")))
        // A JSONException from sending is logged and not rethrown, so the caller never sees it;
        // other exceptions propagate.
        try {
            RegistrationManager.getAttributesClient().sendAttributes(context.applicationContext, attributes)
        } catch (e: JSONException) {
            Log.e(tag, "MCEUserAttributes Error$e")
        }
    }

    companion object {
        private val tag = UserDetailsSender::class.java.simpleName
    }
}
