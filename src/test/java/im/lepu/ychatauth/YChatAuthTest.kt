/*
 * Robolectric tests drive YChatAuth from a test Activity. The getAuth helper rewrites the app's
 * manifest metadata, can install the YChat package in the shadow package manager, calls
 * YChatAuth.getAuth with callbacks that record into result, and returns the next activity started
 * for result, or null if none. The tests then feed onResult to check that only the auth request
 * code reaches the callbacks, and check the toasts for a missing app or missing keys.
 */
package im.lepu.ychatauth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YChatAuthTest {
    private val app = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var result: Any? = null

    /**
     * A null id removes the metadata bundle entirely; any other id is stored with a fixed secret,
     * so blank ids exercise the key check.
     */
    private fun getAuth(id: String?, installed: Boolean = true) = shadowOf(app.packageManager).run {
        getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            id?.let { Bundle().apply { putString("YChat_APP_ID", id); putString("YChat_APP_SECRET", "s") } }
        if (installed) installPackage(PackageInfo().apply { packageName = "com.cy.ychat.android" })
        YChatAuth.getAuth(app, { result = it }, { result = "cancel" })
        shadowOf(app).nextStartedActivityForResult
    }

    private fun assertToast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    @Test
    fun getAuthStartsYChat() {
        val started = getAuth("i")
        assertEquals(START_AUTH_REQUEST_CODE, started.requestCode)
        assertEquals("com.cy.ychat.android.activity.auth2.AuthActivity", started.intent.component!!.className)
        assertEquals(listOf("i", "s"), listOf("APP_ID", "APP_SEC").map(started.intent::getStringExtra))
    }

    @Test
    fun onResultHandsOnAnswer() {
        // Clearing the stored success callback by reflection shows that an OK result arriving
        // before any getAuth call leaves result untouched.
        YChatAuth.javaClass.getDeclaredField("onSuccessCallback").apply { isAccessible = true }.set(YChatAuth, null)
        YChatAuth.onResult(START_AUTH_REQUEST_CODE, Activity.RESULT_OK, null)
        getAuth("i")
        YChatAuth.onResult(1, Activity.RESULT_CANCELED, null)
        assertNull(result)
        YChatAuth.onResult(START_AUTH_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertEquals("cancel", result)
        YChatAuth.onResult(START_AUTH_REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra("a", "1").putExtra("b", "2"))
        assertEquals(mapOf("a" to "1", "b" to "2"), result)
    }

    @Test
    fun getAuthStopsWithoutYChatOrKeys() {
        // With debug off, only the not-installed toast appears; the blank and null id cases return
        // null without a toast, so the count stays at 1.
        YChatAuth.debug = false
        assertNull(getAuth("i", false))
        assertToast(R.string.ychat_not_installed)
        assertNull(getAuth(" "))
        assertNull(getAuth(null))
        assertEquals(1, ShadowToast.shownToastCount())
        YChatAuth.debug = true
        assertNull(getAuth(""))
        assertToast(R.string.app_key_not_set)
    }
}
