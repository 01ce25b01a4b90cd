/*
 * Starts an authorization screen in another installed app, passing an app id and secret read from
 * the host app's manifest meta-data, and hands that screen's result to callbacks supplied by the
 * caller. getAuth must run first: it stores the callbacks in this singleton's shared fields. The
 * host activity must then forward its activity results to onResult, which matches the request code
 * and reports the extras as a string map. Only one pair of callbacks is held, so a later getAuth
 * replaces the earlier pair.
 */
package im.lepu.ychatauth

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast

/**
 * onResult uses this code to pick out its own result, so the host must not reuse it for other
 * requests.
 */
const val START_AUTH_REQUEST_CODE = 4641

object YChatAuth {

    private var onSuccessCallback: ((Map<String, String?>) -> Unit)? = null
    private var onCancelCallback: (() -> Unit)? = null

    fun getAuth(
        context: Activity,
        onResultCallback: (Map<String, String?>) -> Unit,
        onCancelCallback: (() -> Unit)? = null
    ) {
        // metaData is null when the manifest has no meta-data entries; the safe calls below then
        // yield null.
        val appInfo = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

        val APP_ID = appInfo.metaData?.getString("YChat_APP_ID")
        val APP_SEC = appInfo.metaData?.getString("YChat_APP_SECRET")

        // Missing or blank values end the call with no result; the message appears only when debug
        // is true.
        if (APP_ID.isNullOrBlank() || APP_SEC.isNullOrBlank()) {
            if (debug) {
                Toast.makeText(context, context.getString(R.string.app_key_not_set), Toast.LENGTH_LONG).show()
                Log.e("YChatSDK", context.getString(R.string.app_key_not_set))
            }
            return
        }

        val packageName = "com.cy.ychat.android"
        val className = "com.cy.ychat.android.activity.auth2.AuthActivity"

        // Null when the YChat app is not installed
        val packageInfo: PackageInfo? = try {
            // getPackageInfo throws when the package is not installed; every exception is turned
            // into null.
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            null
        }

        when {
            packageInfo != null -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.component = ComponentName(packageName, className)
                intent.putExtra("APP_ID", APP_ID)
                intent.putExtra("APP_SEC", APP_SEC)

                // The result arrives later, so storing the callbacks right after this call still
                // sets them before onResult runs.
                context.startActivityForResult(intent, START_AUTH_REQUEST_CODE)
                this.onSuccessCallback = onResultCallback
                this.onCancelCallback = onCancelCallback
            }
            else -> {
                Toast.makeText(context, context.getString(R.string.ychat_not_installed), Toast.LENGTH_LONG).show()
                Log.e("YChatSDK", context.getString(R.string.ychat_not_installed))
                return
            }
        }
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_AUTH_REQUEST_CODE) {
            when (resultCode) {
                RESULT_OK -> {
                    val authInfo = hashMapOf<String, String?>()
                    data?.let {
                        it.extras?.let { extras ->
                            for (key in extras.keySet()) {
                                // getString returns null for a value that is not a String, so such
                                // a key stays in the map with a null value.
                                authInfo[key] = extras.getString(key)
                            }
                        }
                    }
                    // If there is no data or no extras, the success callback receives an empty
                    // map.
                    onSuccessCallback?.invoke(authInfo)
                }
                RESULT_CANCELED -> {
                    onCancelCallback?.invoke()
                }
                else -> {}
            }
        }
    }

    /**
     * Controls only the missing-key message; the not-installed message is always shown.
     */
    var debug = false

}
