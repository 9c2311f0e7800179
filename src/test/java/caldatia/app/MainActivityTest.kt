/*
 * Robolectric tests drive MainActivity through the WebView held by its bridge. launch builds the
 * activity and then grants app permissions, ask hands a fake page permission request to the
 * WebView's chrome client and runs queued main-looper work, and answer replies to the last system
 * permission prompt. Together they check the startup URL and notification channel, how page media
 * requests map to Android permissions, and back navigation through WebView history.
 */
package caldatia.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE as VIDEO
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Records how the activity answered: granted stays null until grant is called, so a null
     * result means the page received nothing.
     */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.EMPTY
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private fun launch(vararg held: String): MainActivity {
        // A WebView package is registered before the activity is built, so the shadow has one to
        // report during setup.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Permissions are granted only after setup, so they affect later checks and not those made
        // while the activity starts.
        shadowOf(activity.application).grantPermissions(*held)
        return activity
    }

    private fun ask(activity: MainActivity, vararg resources: String) = PageRequest(arrayOf(*resources)).also {
        activity.bridge.webView.webChromeClient!!.onPermissionRequest(it)
        // Idling the main looper runs any work posted by onPermissionRequest before the test
        // inspects the request or the prompt.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Grants each prompted permission found in allowed and denies the rest, for example asked
     * [RECORD_AUDIO, CAMERA] with RECORD_AUDIO allowed gives [GRANTED, DENIED], then returns what
     * was prompted, in order.
     */
    private fun answer(activity: MainActivity, vararg allowed: String): List<String> {
        val prompt = shadowOf(activity).lastRequestedPermission
        val asked = prompt.requestedPermissions
        activity.onRequestPermissionsResult(prompt.requestCode, asked,
            asked.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        return asked.toList()
    }

    @Test
    fun startShowsWebAppAndMakesChannel() {
        val activity = launch()
        assertEquals("https://localhost", shadowOf(activity.bridge.webView).lastLoadedUrl)
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("caldatia")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("اعلان\u200cهای دکترجان", channel.name)
        // The geolocation callback must lead to a system permission prompt, checked on the next
        // line.
        activity.bridge.webView.webChromeClient!!.onGeolocationPermissionsShowPrompt("https://localhost") { _, _, _ -> }
        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun mediaRequestsWithoutPrompt() {
        val activity = launch(RECORD_AUDIO, CAMERA)
        // Protected media is denied outright, while audio and video are granted in the page's
        // order without a prompt because both app permissions are held.
        assertTrue(ask(activity, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).denied)
        assertEquals(listOf(AUDIO, VIDEO), ask(activity, AUDIO, VIDEO).granted)
    }

    @Test
    fun pageGetsOnlyWhatUserAllowed() {
        val activity = launch()
        val request = ask(activity, AUDIO, VIDEO)
        // With neither permission held both are prompted, and allowing only the microphone leaves
        // the page with audio alone.
        assertEquals(listOf(RECORD_AUDIO, CAMERA), answer(activity, RECORD_AUDIO))
        assertEquals(listOf(AUDIO), request.granted)
    }

    @Test
    fun heldMicrophoneStaysWhenCameraAllowed() {
        val activity = launch(RECORD_AUDIO)
        val request = ask(activity, VIDEO, AUDIO)
        // Only the camera is prompted because the microphone is already held, yet the grant covers
        // both resources.
        assertEquals(listOf(CAMERA), answer(activity, CAMERA))
        assertEquals(listOf(VIDEO, AUDIO), request.granted)
    }

    @Test
    fun backWalksHistoryThenLeaves() {
        val activity = launch()
        val web = activity.bridge.webView
        shadowOf(web).pushEntryToHistory("https://localhost/")
        shadowOf(web).pushEntryToHistory("https://localhost/visit")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://localhost/", web.url)
        assertFalse(activity.isFinishing)
        // With no history left, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // History is checked on each press, so a new entry makes back navigate again.
        shadowOf(web).pushEntryToHistory("https://localhost/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://localhost/", web.url)
    }
}
