/*
 * Connects a Flutter method channel named "plugin_notification" to native services: Firebase
 * Analytics ecommerce events, two messaging SDKs, a notification permission request and a document
 * picker for saving files. onMethodCall picks a private handler by method name and replies success
 * as soon as that handler returns. Outcomes that arrive later, such as a saved file or finished
 * messaging setup, go back to Dart as separate invokeMethod calls on the same channel. saveFile
 * and saveToUri share state through the fileData and message fields: saveFile stores them and
 * opens the picker, and saveToUri or notifyFileNotSaved reads them afterwards. The four analytics
 * handlers follow one pattern: read the top-level arguments, turn each "items" map into a Bundle,
 * then log one event.
 */
package brarotro.flutter.plugin

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.Intent.CATEGORY_OPENABLE
import android.content.Intent.EXTRA_TITLE
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.provider.DocumentsContract
import android.provider.DocumentsContract.EXTRA_INITIAL_URI
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.Event.BEGIN_CHECKOUT
import com.google.firebase.analytics.FirebaseAnalytics.Event.PURCHASE
import com.google.firebase.analytics.FirebaseAnalytics.Event.REMOVE_FROM_CART
import com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_BRAND
import com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_CATEGORY
import com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_ID
import com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_NAME
import com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_VARIANT
import com.google.firebase.analytics.analytics
import com.rexel.flutter_app.MainActivity
import mce.sdk.LifecycleCallbacks
import mce.sdk.MceApplication
import mce.sdk.SdkConfig
import util.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.embedding.engine.dart.DartExecutor
import org.brarotro.mobile.messaging.MobileMessaging
import org.brarotro.mobile.messaging.UserIdentity
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Every lateinit field except mobileMessaging is set in attachToActivity, so that must run before
 * any channel call. mobileMessaging is set only by initializeBrarotro, so depersonalize and
 * sendUserDetailBrarotro throw before then. onMethodCall reports that throw as an error result.
 */
class BrarotroPlugin(private val application: Application) : MethodCallHandler{
    /**
     * Bytes to write, set by saveFile and written out by saveToUri; it keeps the payload of the
     * latest saveFile call until the next one replaces it.
     */
    private var fileData: ByteArray? = null
    /**
     * Texts from the latest saveFile call, sent back as the "message" argument of fileSaved or
     * fileNotSaved; both stay empty strings until saveFile has run.
     */
    private var successMessage =""
    private var failureMessage = ""
    /**
     * Set by attachToActivity; every message bound for Dart (initializeComplete, fileSaved,
     * fileNotSaved, openWebUrl) goes through this channel.
     */
    lateinit var methodChannel : MethodChannel
    /**
     * Target of startActivityForResult and of the permission request, so both the picker result
     * and the permission answer are delivered to this activity.
     */
    lateinit var mainActivity: MainActivity
    lateinit var mobileMessaging: MobileMessaging
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    private fun depersonalizeUser() {
        println("flutter plugin method call depersonalize user")
        mobileMessaging.depersonalize()
    }

    /**
     * Serves both "firebase_analytics_update_cart" and "firebase_analytics_add_cart". The Firebase
     * event name comes from the "event_type" argument, so Dart decides which event is logged, and
     * a missing "event_type" gives an empty name. Unlike the other tracking methods, the amount is
     * read from "price", not "value".
     */
    private fun trackCartUpdate(call: MethodCall) {
        val eventName = call.argument<String>("event_type") ?:""
        val currency = call.argument<String>("currency")
        val itemStock = call.argument<String>("item_stock")
        val addMethod = call.argument<String>("add_method")
        val checkoutMethod = call.argument<String>("check_method")
        val addCompletionStatus = call.argument<String>("add_completion_status")
        val isQuantityAdjustment = call.argument<String>("is_quantity_adjustment")
        val value = call.argument<Double>("price")
        // "items" is required, and a missing list throws here; an empty list still logs the event,
        // with an empty ITEMS array.
        val items = call.argument<ArrayList<Map<String, Any>?>>("items")!!
        val partnerItems = ArrayList<Bundle>()
        for (item in items){
            // Every item needs all five string keys and a numeric "quantity". A null item, or a
            // missing or non-string value, throws a cast exception that aborts the whole event.
            // Quantity is read as Number so that Dart ints and doubles both work: 3 gives 3, and
            // 2.9 truncates to 2.
            val partnerItem = Bundle().apply {
                putString(ITEM_NAME, item?.get("item_name") as String)
                putString(ITEM_ID, item?.get("item_id") as String)
                putString(ITEM_CATEGORY, item?.get("item_category") as String)
                putString(ITEM_VARIANT, item?.get("item_variant") as String)
                putString(ITEM_BRAND, item?.get("item_brand") as String)
                putLong(FirebaseAnalytics.Param.QUANTITY, (item?.get("quantity") as Number).toLong())
            }
            partnerItems.add(partnerItem)
        }
        val paramsBundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            // A missing amount is logged as 0.0 rather than left out, while the string parameters
            // are put even when they are null.
            putDouble(FirebaseAnalytics.Param.VALUE, value ?: 0.0)
            putString("item_stock", itemStock)
            putString("add_method", addMethod)
            putString("check_method", checkoutMethod)
            putString("add_completion_status", addCompletionStatus)
            putString("is_quantity_adjustment", isQuantityAdjustment)
            putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, partnerItems)
        }

        firebaseAnalytics.logEvent(eventName, paramsBundle)

    }

    /**
     * Converts items the same way as trackCartUpdate but always logs REMOVE_FROM_CART and reads
     * the amount from "value". It reads the argument "checkout_method" and logs it under the key
     * "check_method".
     */
    private fun trackRemoveFromCart(call: MethodCall) {
        val currency = call.argument<String>("currency")
        val value = call.argument<Double>("value")
        val checkoutMethod = call.argument<String>("checkout_method")
        val isQuantityAdjustment = call.argument<String>("is_quantity_adjustment")
        val items = call.argument<ArrayList<Map<String, Any>?>>("items")!!
        val partnerItems = ArrayList<Bundle>()
        for (item in items){
            val partnerItem = Bundle().apply {
                putString(ITEM_NAME, item?.get("item_name") as String)
                putString(ITEM_ID, item?.get("item_id") as String)
                putString(ITEM_CATEGORY, item?.get("item_category") as String)
                putString(ITEM_VARIANT, item?.get("item_variant") as String)
                putString(ITEM_BRAND, item?.get("item_brand") as String)
                putLong(FirebaseAnalytics.Param.QUANTITY, (item?.get("quantity") as Number).toLong())
            }
            partnerItems.add(partnerItem)
        }
        val paramsBundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putDouble(FirebaseAnalytics.Param.VALUE, value ?: 0.0)
            putString("check_method", checkoutMethod)
            putString("is_quantity_adjustment", isQuantityAdjustment)
            putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, partnerItems)
        }

        firebaseAnalytics.logEvent(REMOVE_FROM_CART, paramsBundle)
    }

    // Save File
    private fun saveFile(call: MethodCall) {
        // parameters
        fileData = call.argument<ByteArray>("file_data")
        // Both messages are required. A missing one throws after fileData has already been
        // replaced, and then no picker opens.
        successMessage = call.argument("success_message")!!
        failureMessage = call.argument("failure_message")!!
        val fileName = call.argument<String>("file_name")!!
        var fileType = call.argument<String>("file_type")
        if (fileType == null) {
            fileType = "*/*"
        }

        // create intent
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            // The document the user picks comes back as an activity result with request code 101
            // on mainActivity. This method returns before that, so onMethodCall has already
            // replied success while the picker is still open.
            addCategory(CATEGORY_OPENABLE)
            type = fileType
            putExtra(EXTRA_TITLE, fileName)
            // EXTRA_INITIAL_URI opens the picker in the Downloads folder of primary external
            // storage. It is only a starting location, and the user can still choose another
            // folder.
            putExtra(EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$DIRECTORY_DOWNLOADS"))
            addFlags(FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        // request intent
        mainActivity.startActivityForResult(intent, 101)
    }
    /**
     * Starts MceApplication with the "acoustic_key" argument, passing the key on as given even
     * when it is null. Every lifecycle callback is an empty override, so nothing here reacts to
     * SDK events.
     */
    private fun initializeAcoustic(call: MethodCall) {
        println("flutter plugin method call acoustic initialize")
        val acousticPublicKey = call.argument<String>("acoustic_key")
        val config = SdkConfig(acousticPublicKey)
        // Auto-initialize, FCM as the messaging service and verbose logging are fixed here rather
        // than taken from the call.
        config.setAutoInitialize(true)
        config.setBaseUrl("https://mobile-sdk-lib-eu-1.brilliantcollector.com")
        config.setMessagingService(SdkConfig.MessagingServiceType.fcm)
        config.setLogLevel(Logger.LogLevel.verbose)

        MceApplication.initialize(application,config,object : LifecycleCallbacks {
            override fun onStart(mceSdkConfiguration: SdkConfig) {}
            override fun onPluginActionLoad(jsonObject: JSONObject) {}
            override fun onSdkReinitializeNeeded(context: Context) {}
            override fun onPluginNotificationTypeLoad(jsonObject: JSONObject?) {}
            override fun handleMetadata(bundle: Bundle) {}
            override fun onPluginMessageProcessorLoad(jsonObject: JSONObject) {}
        });
    }
    /**
     * Builds the MobileMessaging instance with notification display turned off, then signals Dart
     * with "initializeComplete". The map it sends is constant and carries no result. Calling this
     * again builds a new instance that replaces the previous one.
     */
    private fun initializeBrarotro(){
        println("flutter plugin method call brarotro initialize")
        this.mobileMessaging = MobileMessaging.Builder(application).withoutDisplayNotification().build()
        methodChannel.invokeMethod("initializeComplete", mapOf("data" to "data"))

    }
    private fun requestNotificationPermission(){
        requestPermission()
    }
    /**
     * Asks for POST_NOTIFICATIONS only on API 33 (TIRAMISU) and above, where it is a runtime
     * permission, and only when it is not yet granted; otherwise nothing happens. The user's
     * answer arrives on mainActivity with request code 1191, after onMethodCall has already
     * replied success.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    mainActivity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1191,
                );
            }
        }
    }
        /**
         * Logs PURCHASE with the branch and user IDs as custom parameters. Items are converted as
         * in trackCartUpdate, and the amount comes from "value", defaulting to 0.0.
         */
        private fun trackPurchase(call: MethodCall) {
        val branchId = call.argument<String>("branch_id")
        val currency = call.argument<String>("currency")
        val value = call.argument<Double>("value")
        val userId = call.argument<String>("user_id")
        val items = call.argument<ArrayList<Map<String, Any>?>>("items")!!
        val partnerItems = ArrayList<Bundle>()
        for (item in items){
            val partnerItem = Bundle().apply {
                putString(ITEM_BRAND, item?.get("item_brand") as String)
                putString(ITEM_CATEGORY, item?.get("item_category") as String)
                putString(ITEM_ID, item?.get("item_id") as String)
                putString(ITEM_NAME, item?.get("item_name") as String)
                putString(ITEM_VARIANT, item?.get("item_variant") as String)
                putLong(FirebaseAnalytics.Param.QUANTITY, (item?.get("quantity") as Number).toLong())
            }
            partnerItems.add(partnerItem)
        }
        val paramsBundle = Bundle().apply {
            putString("branch_id", branchId)
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putDouble(FirebaseAnalytics.Param.VALUE, value ?: 0.0)
            putString("user_id", userId)
            putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, partnerItems)
        }

        firebaseAnalytics.logEvent(PURCHASE, paramsBundle)
    }

    /**
     * Logs BEGIN_CHECKOUT, with the same item conversion and the same 0.0 default for a missing
     * "value" as the other tracking methods.
     */
    private fun trackBeginCheckout(call: MethodCall) {
        val branchId = call.argument<String>("branch_id")
        val shippingInstructions = call.argument<String>("shipping_instructions")
        val currency = call.argument<String>("currency")
        val poNumberId = call.argument<String>("po_number_id")
        val value = call.argument<Double>("value")
        val userId = call.argument<String>("user_id")
        val memberId = call.argument<String>("member_id")
        val items = call.argument<ArrayList<Map<String, Any>?>>("items")!!
        val partnerItems = ArrayList<Bundle>()
        for (item in items){
            val partnerItem = Bundle().apply {
                putString(ITEM_BRAND, item?.get("item_brand") as String)
                putString(ITEM_CATEGORY, item?.get("item_category") as String)
                putString(ITEM_ID, item?.get("item_id") as String)
                putString(ITEM_NAME, item?.get("item_name") as String)
                putString(ITEM_VARIANT, item?.get("item_variant") as String)
                putLong(FirebaseAnalytics.Param.QUANTITY, (item?.get("quantity") as Number).toLong())
            }
            partnerItems.add(partnerItem)
        }
        val paramsBundle = Bundle().apply {
            putString("branch_id", branchId)
            // "shipping_instructions" is the only required top-level string. Without it this line
            // throws and no event is logged, while every other string may be null.
            putString("shipping_instructions", shippingInstructions!!)
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putString("po_number_id", poNumberId)
            putDouble(FirebaseAnalytics.Param.VALUE, value ?: 0.0)
            putString("user_id", userId)
            putString("member_id", memberId)
            putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, partnerItems)
        }

        firebaseAnalytics.logEvent(BEGIN_CHECKOUT, paramsBundle)
    }

    /**
     * Creates a new UserDetailsSender on each call; it holds only the application context.
     */
    private fun sendAcousticUserDetail(call: MethodCall) {
        println("acoustic sending user detail for "+call.arguments)

        val userDetailSender = UserDetailsSender(application)
        userDetailSender.sendUserAttributes(call)
    }
    /**
     * Sets only the external user ID on a new UserIdentity and passes null as the second argument.
     * A missing "user_id" passes null through.
     */
    private fun sendBrarotroUserDetail(call: MethodCall) {
        println(" brarotro sending user detail for "+call.arguments)
        val externalUserId =  call.argument<String>("user_id")
        mobileMessaging.personalize(UserIdentity().apply { setExternalUserId(externalUserId) }, null, true)
    }


    /**
     * Sends fileNotSaved with the failure text from the latest saveFile call, which is an empty
     * string if saveFile has not run.
     */
    fun notifyFileNotSaved() {
        val arguments = HashMap<String, Any>()
        arguments["message"] = failureMessage
        methodChannel.invokeMethod("fileNotSaved",arguments)
    }
    /**
     * Only forwards the URL to Dart as "openWebUrl"; nothing is opened natively here.
     */
    fun openWebUrl(url:String) {
        val arguments = HashMap<String, Any>()
        arguments["webUrl"] = url
        methodChannel.invokeMethod("openWebUrl",arguments)
    }

    /**
     * Writes fileData to the chosen document in "w" mode, then sends fileSaved with
     * successMessage. FileNotFoundException, a subclass of IOException, is caught first; both
     * catch paths print the trace and send fileNotSaved instead. Any other exception is not caught
     * here.
     */
    fun saveToUri(uri: Uri) {
        try {
            application.contentResolver?.openFileDescriptor(uri, "w")?.use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use {
                    it.write(fileData)
                }
            }
            val arguments = HashMap<String, Any>()
            arguments["message"] = successMessage
            methodChannel.invokeMethod("fileSaved", arguments)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            notifyFileNotSaved()
        } catch (e: IOException) {
            e.printStackTrace()
            notifyFileNotSaved()
        }
    }
    /**
     * Creates the "plugin_notification" channel on the given executor and registers this object as
     * its handler. Calling it again assigns a new channel, activity and analytics instance to the
     * fields.
     */
    fun attachToActivity(executor: DartExecutor, mainActivity: MainActivity) {
        methodChannel = MethodChannel(executor, "plugin_notification");
        methodChannel.setMethodCallHandler(this)
        this.mainActivity = mainActivity;
        this.firebaseAnalytics = Firebase.analytics;
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "initializeBrarotro"->  initializeBrarotro()
                "initializeAcoustic"-> initializeAcoustic(call)
                "sendUserDetailAcoustic"-> sendAcousticUserDetail(call)
                "sendUserDetailBrarotro"-> sendBrarotroUserDetail(call)
                "depersonalize"-> depersonalizeUser()
                "saveFile"-> saveFile(call)
                "requestNotificationPermission"-> requestNotificationPermission()
                "firebase_analytics_purchase" -> trackPurchase(call)
                "firebase_analytics_start_checkout" -> trackBeginCheckout(call)
                "firebase_analytics_update_cart" -> trackCartUpdate(call)
                "firebase_analytics_add_cart" -> trackCartUpdate(call)
                "firebase_analytics_remove_cart" -> trackRemoveFromCart(call)
                else-> {
                    // a call may only be answered once
                    result.notImplemented()
                    return
                }
            }
            result.success(null)
        } catch (e: Exception) {
            // Any throw from a handler, such as a missing required argument or an unset lateinit,
            // becomes an error with code "brarotro_plugin". The Dart future then fails instead of
            // the app crashing.
            result.error("brarotro_plugin", e.toString(), null)
        }
    }
}
