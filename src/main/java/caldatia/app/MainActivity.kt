/*
 * Extends a Capacitor bridge activity and, during onCreate, wires three behaviours onto it. The
 * replaced chrome client and the result launcher share pendingWebRequest. The client stores the
 * page's capture request there before showing the Android permission prompt, and the launcher
 * callback takes it, clears it and answers it with only the resources whose permissions are held.
 * Back presses check the WebView's history before the default handling runs.
 */
package caldatia.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebChromeClient

/**
 * Capacitor's BridgeActivity with three additions:
 *
 *  1. NOTIFICATION CHANNEL — creates the "caldatia" notification channel at
 *     launch.
 *
 *  2. MICROPHONE / CAMERA IN THE WEBVIEW — WebView permission requests for
 *     audio and video capture are routed to the Android runtime-permission
 *     dialogs, then granted to the page.
 *
 *  3. BACK BUTTON — pressing back while the WebView has history walks that
 *     history instead of exiting the app.
 */
class MainActivity : BridgeActivity() {

    /** WebView permission request held while the Android prompts are on screen. */
    private var pendingWebRequest: PermissionRequest? = null

    /**
     * Registered in a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. A resource left out of the prompt has no entry in grants, so
     * its current permission state decides instead. Example: the page asks for audio and video,
     * camera is already held and the user denies the microphone, so grants is {RECORD_AUDIO=false}
     * and only video capture is granted.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val web = pendingWebRequest
            // Cleared before answering, so a later result cannot act on the same request again.
            pendingWebRequest = null
            if (web == null) return@registerForActivityResult
            // Grant to the page only the resources we actually obtained rights for.
            val allowed = web.resources.filter { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        grants[Manifest.permission.RECORD_AUDIO] ?: hasPermission(Manifest.permission.RECORD_AUDIO)
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        grants[Manifest.permission.CAMERA] ?: hasPermission(Manifest.permission.CAMERA)
                    else -> false
                }
            }
            // When nothing survives the filter, the page gets a denial rather than an empty grant.
            if (allowed.isEmpty()) web.deny() else web.grant(allowed.toTypedArray())
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The wiring calls below read bridge.webView, so they run after the superclass setup.
        super.onCreate(savedInstanceState)
        createNotificationChannel()
        wireWebViewPermissions()
        wireBackButton()
    }

    // ---- 1. notification channel ----
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "caldatia",
                "اعلان\u200cهای دکترجان",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "یادآوری نوبت، نتیجه\u200cی شرح\u200cحال و پیام\u200cهای مطب"
            }
            // Calling this on every launch with the same ID does not add a second channel.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    // ---- 2. WebView getUserMedia ----
    private fun wireWebViewPermissions() {
        // Subclassing BridgeWebChromeClient keeps the bridge's own chrome handling and overrides
        // only permission requests.
        bridge.webView.webChromeClient = object : BridgeWebChromeClient(bridge) {
            override fun onPermissionRequest(request: PermissionRequest) {
                // The request is answered on the UI thread, where the launcher and
                // pendingWebRequest are also used.
                runOnUiThread {
                    val wanted = request.resources.filter {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    }
                    // A request with neither audio nor video capture, such as one for protected
                    // media only, is refused outright.
                    if (wanted.isEmpty()) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val needed = mutableListOf<String>()
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in wanted &&
                        !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        needed += Manifest.permission.RECORD_AUDIO
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in wanted &&
                        !hasPermission(Manifest.permission.CAMERA)) {
                        needed += Manifest.permission.CAMERA
                    }
                    // Example: an audio-only request while RECORD_AUDIO is already held leaves
                    // needed empty, so it is granted without a prompt.
                    if (needed.isEmpty()) {
                        request.grant(wanted.toTypedArray())
                    } else {
                        // Held until the launcher callback answers it.
                        pendingWebRequest = request
                        permissionLauncher.launch(needed.toTypedArray())
                    }
                }
            }
        }
    }

    // ---- 3. back button ----
    private fun wireBackButton() {
        // Tying the callback to this activity's lifecycle removes it when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val web: WebView = bridge.webView
                if (web.canGoBack()) {
                    web.goBack()
                } else {
                    // No history left — let the system handle exit.
                    isEnabled = false
                    // The callback is disabled first so this dispatch reaches the next handler or
                    // the default exit. It is then re-enabled so the next press walks WebView
                    // history again.
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * True only for PERMISSION_GRANTED, and false for every other state.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
