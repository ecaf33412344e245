/*
 * Starts HomeActivity through its normal lifecycle under Robolectric and drives it through its
 * buttons, its web view and its chrome client. Each test then checks the loaded address, the
 * started intents, the permission requests and the answers given to the page. String and Int
 * settings are written through PreferenceUtils before start; boolean switches go straight into the
 * default SharedPreferences. Most tests build a fresh activity, and clicks idle the main looper so
 * posted work has run before the asserts.
 */
package com.emicalc.emicalculator.ui.home

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.browser.client.HomeWebChromeClient
import app.utility.PreferenceUtils

import com.emicalc.emicalculator.R

import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.concurrent.TimeUnit

import unnamed.HomeDownloadListener

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Read on each use, so it always gives the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Expected value of R.string.default_url, which loadDefaultPage loads.
     */
    private val defaultUrl = "https://example.com/"

    /** Stores the settings through PreferenceUtils, then starts the screen as Android does. */
    private fun start(vararg settings: Pair<String, Any>): HomeActivity {
        // The store must be open before the setters below run.
        PreferenceUtils.init(app)
        for ((key, value) in settings) {
            // Only Int and String values are supported; any other type fails at the String cast.
            // Ints carry colour resource ids, e.g. "COLOR_PRIMARY" to
            // R.color.color_rocket_web_dark.
            if (value is Int) PreferenceUtils.setInt(key, value) else PreferenceUtils.setString(key, value as String)
        }
        // setup() runs onCreate through onResume, so the start page is already loaded when this
        // returns.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Same cached lookup the activity uses, so both see the same WebView.
     */
    private val HomeActivity.webView get() = findCachedViewById(R.id.web_view) as WebView
    /**
     * Returns the client that onCreate installed.
     */
    private val HomeActivity.chrome get() = shadowOf(webView).webChromeClient as HomeWebChromeClient
    private fun HomeActivity.click(id: Int) {
        findCachedViewById(id).performClick()
        // Runs posted work, such as drawer moves, snackbars and dialogs, before the caller's
        // asserts.
        shadowOf(getMainLooper()).idle()
    }
    /**
     * Grants on the shadow application, which is what checkSelfPermission consults.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun startLoadsTheDefaultPageAndColoursTheBars() {
        // The settings store is left unopened, as at a fresh start: HomeActivity opens it itself.
        for (name in listOf("mPreferences", "mEditor")) {
            // Clears PreferenceUtils' static store fields by reflection. A renamed field makes
            // getDeclaredField throw.
            PreferenceUtils::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
        // With nothing stored, the status bar takes color_rocket_web_dark and the top bar takes
        // color_rocket_web.
        assertEquals(activity.getColor(R.color.color_rocket_web_dark), activity.window.statusBarColor)
        assertEquals(activity.getColor(R.color.color_rocket_web),
            (activity.findCachedViewById(R.id.top_bar).background as ColorDrawable).color)
    }

    @Test
    fun settingsChooseTheHomePageAndTheBarColour() {
        // COLOR_PRIMARY holds a colour resource id, here the dark one, so the top bar turns dark
        // too.
        val activity = start("HOME_URL" to "https://home.test/", "COLOR_PRIMARY" to R.color.color_rocket_web_dark)
        assertEquals("https://home.test/", shadowOf(activity.webView).lastLoadedUrl)
        // The home page goes through loadUrl, so currentUrl is set as well.
        assertEquals("https://home.test/", activity.currentUrl)
        assertEquals(activity.getColor(R.color.color_rocket_web_dark),
            (activity.findCachedViewById(R.id.top_bar).background as ColorDrawable).color)
    }

    @Test
    fun menuButtonFollowsLeftMenu() {
        // No LEFT_MENU setting is stored, so the menu button opens the drawer.
        val slider = start()
        val drawer = slider.findCachedViewById(R.id.drawer_layout) as DrawerLayout
        slider.click(R.id.btn_menu)
        // Just after the click the slide has not run yet, so the drawer is still closed.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // Robolectric draws no frame, so the drawer's slide is stepped as drawing would.
        repeat(30) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); drawer.computeScroll() }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        val home = start("LEFT_MENU" to "LEFT_HOME", "HOME_URL" to "https://home.test/")
        // Loading another page first means the home address can only come from the click.
        home.webView.loadUrl("https://other.test/")
        home.click(R.id.btn_menu)
        assertEquals("https://home.test/", shadowOf(home.webView).lastLoadedUrl)

        val reload = start("LEFT_MENU" to "LEFT_RELOAD")
        reload.click(R.id.btn_menu)
        assertEquals(1, shadowOf(reload.webView).reloadInvocations)

        val share = start("LEFT_MENU" to "LEFT_SHARE")
        share.click(R.id.btn_menu)
        val sent = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(share.getString(R.string.label_share), sent.getStringExtra(Intent.EXTRA_TEXT))

        val exit = start("LEFT_MENU" to "LEFT_EXIT")
        exit.click(R.id.btn_menu)
        assertTrue(exit.isFinishing)

        // LEFT_HIDE does none of the actions above: no reload, no load, no finish and no intent.
        val hide = start("LEFT_MENU" to "LEFT_HIDE")
        hide.webView.loadUrl("https://other.test/")
        hide.click(R.id.btn_menu)
        assertEquals(0, shadowOf(hide.webView).reloadInvocations)
        assertEquals("https://other.test/", shadowOf(hide.webView).lastLoadedUrl)
        assertFalse(hide.isFinishing)
        assertNull(shadowOf(hide).nextStartedActivity)
    }

    @Test
    fun reloadNeedsANetwork() {
        val activity = start()
        activity.click(R.id.btn_reload)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)

        // With no active network, the reload is skipped and a snackbar is shown instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.click(R.id.btn_reload)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        // Snackbar text is found through Material's snackbar_text id.
        assertEquals(activity.getString(R.string.massage_nointernet),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
    }

    @Test
    fun actionButtonOpensTheShownPageInTheBrowser() {
        val activity = start()
        activity.webView.loadUrl("https://shown.test/page")
        // The action button opens the web view's own url, which here was loaded directly and not
        // through loadUrl.
        activity.click(R.id.btn_action)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://shown.test/page"), opened.data)
    }

    @Test
    fun resumeLoadsTheCurrentElseTheHomeElseTheDefaultPage() {
        val activity = start("HOME_URL" to "https://home.test/")
        activity.loadUrl("https://current.test/")
        activity.webView.loadUrl("https://other.test/")
        activity.click(R.id.btn_resume)
        assertEquals("https://current.test/", shadowOf(activity.webView).lastLoadedUrl)

        activity.currentUrl = ""
        activity.click(R.id.btn_resume)
        assertEquals("https://home.test/", shadowOf(activity.webView).lastLoadedUrl)

        activity.currentUrl = ""
        activity.homeUrl = ""
        activity.click(R.id.btn_resume)
        assertEquals(defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun resetForgetsThePageAndLoadsTheDefault() {
        val activity = start()
        activity.loadUrl("https://current.test/")
        activity.click(R.id.btn_reset)
        // Reset clears currentUrl, the cache and the history before loading the default page.
        assertEquals("", activity.currentUrl)
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled())
        assertEquals(defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun arrowFoldsAndShowsTheAdStrip() {
        val activity = start()
        val strip = activity.findCachedViewById(R.id.view_admob)
        val arrow = activity.findCachedViewById(R.id.img_ad_show) as androidx.appcompat.widget.AppCompatImageView
        // The first click hides the strip and shows the up arrow; the second click reverses both.
        activity.click(R.id.img_ad_show)
        assertEquals(View.GONE, strip.visibility)
        assertEquals(R.drawable.ic_up_arrow, shadowOf(arrow.drawable).createdFromResId)
        activity.click(R.id.img_ad_show)
        assertEquals(View.VISIBLE, strip.visibility)
        assertEquals(R.drawable.ic_down_arrow, shadowOf(arrow.drawable).createdFromResId)
    }

    @Test
    fun locationPromptAnswersThePage() {
        val activity = start()
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        // Without the location permission, the prompt requests it and gives the page no answer
        // yet.
        activity.chrome.onGeolocationPermissionsShowPrompt("https://o.test", callback)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(answers.isEmpty())

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.chrome.onGeolocationPermissionsShowPrompt("https://o.test", callback)
        // Once the permission is granted, a dialog decides: positive gives true, negative gives
        // false, cancel gives false. That yields [true, false, false].
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        activity.chrome.onGeolocationPermissionsShowPrompt("https://o.test", callback)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        activity.chrome.onGeolocationPermissionsShowPrompt("https://o.test", callback)
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun fullScreenCoversTheWindowAndRestoresIt() {
        val activity = start()
        val video = View(activity)
        var hidden = false
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val uiBefore = activity.window.decorView.systemUiVisibility
        // The lambda is the custom-view callback; onHideCustomView must call it to set hidden.
        activity.chrome.onShowCustomView(video) { hidden = true }
        assertEquals(activity.window.decorView, video.parent)
        // Full screen sets the SYSTEM_UI_FLAG_FULLSCREEN bit on the decor view.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        // Changed while the video is shown; onHideCustomView must restore the portrait value saved
        // at show time.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity.chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(uiBefore, activity.window.decorView.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(hidden)
    }

    /**
     * Fake request asking for video capture; it records what the chrome client grants or denies.
     */
    private class CameraRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://o.test")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraDialogGrantsOrDeniesVideoCapture() {
        val activity = start()
        val allowed = CameraRequest()
        activity.chrome.onPermissionRequest(allowed)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The positive button grants exactly the requested resources.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), allowed.granted)

        val denied = CameraRequest()
        activity.chrome.onPermissionRequest(denied)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(denied.denied)
        assertNull(denied.granted)

        // Cancelling the request shows a "Permission Denied" toast.
        activity.chrome.onPermissionRequestCanceled(denied)
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Minimal parameters: single-file mode, no accept types, no capture.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf<String>()
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /** Opens the page's file input; the answers that the page receives go to [answers]. */
    private fun HomeActivity.chooseFile(answers: MutableList<List<Uri>?>): Boolean =
        chrome.onShowFileChooser(webView, ValueCallback { answers += it?.toList() }, chooserParams)

    @Test
    fun fileUploadHandsThePickedFilesOrThePhotoToThePage() {
        // Both permissions are granted up front, so the chooser opens without asking.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val activity = start()
        val answers = mutableListOf<List<Uri>?>()
        assertTrue(activity.chooseFile(answers))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Request code 2, so onActivityResult handles the result.
        assertEquals(activity.fileChooserRequestCode, chooser.requestCode)
        // The chooser wraps the actual picker in EXTRA_INTENT.
        val picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("*/*", picker.type)
        val file = Uri.parse("content://files/a.pdf")
        // A single data Uri becomes a one-item answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))

        // MULTIPLE_FILE_UPLOAD is read from the default SharedPreferences and adds
        // EXTRA_ALLOW_MULTIPLE.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MULTIPLE_FILE_UPLOAD", true).commit()
        activity.chooseFile(answers)
        val multiple = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(multiple.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val second = Uri.parse("content://files/b.pdf")
        // Clip data is checked before data, so both items arrive as [file, second].
        shadowOf(activity).receiveResult(multiple, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", file).apply { addItem(ClipData.Item(second)) } })

        // Registering an app for ACTION_IMAGE_CAPTURE makes the chooser offer a camera intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply {
                name = "Camera"; packageName = "camera"; applicationInfo = ApplicationInfo().apply { packageName = "camera" } } })
        activity.chooseFile(answers)
        val withCamera = shadowOf(activity).nextStartedActivityForResult.intent
        // Exactly one camera intent is expected among the initial intents.
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output file already exists before the camera runs.
        assertTrue(File(photo.path!!).exists())
        // With no result data, onActivityResult falls back to cameraPhotoPath.
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)

        // One answer per chooser, in order: single file, two files, photo.
        assertEquals(listOf(listOf(file), listOf(file, second), listOf(Uri.parse(activity.cameraPhotoPath))), answers)
        assertEquals("file", Uri.parse(activity.cameraPhotoPath).scheme)
    }

    @Test
    fun fileUploadCancelledOrTurnedOffAnswersNothing() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val activity = start()
        val answers = mutableListOf<List<Uri>?>()
        activity.chooseFile(answers)
        // A cancelled result answers null and clears filePathCallback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), answers)
        assertNull(activity.filePathCallback)

        // FILE_UPLOAD false makes onShowFileChooser return false without starting any activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("FILE_UPLOAD", false).commit()
        assertFalse(activity.chooseFile(answers))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun downloadOpensACustomTabInTheDarkColour() {
        // The light colour is stored as the dark one, so the toolbar colour must come from this
        // setting.
        val activity = start("COLOR_PRIMARY_DARK" to R.color.color_rocket_web)
        shadowOf(activity.webView).downloadListener.onDownloadStart("files.test/a.pdf", "", "", "application/pdf", 1)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("http://files.test/a.pdf"), tab.data)
        assertTrue(tab.extras!!.containsKey(CustomTabsIntent.EXTRA_SESSION))
        // The expected colour has its alpha byte forced to 0xFF.
        assertEquals(activity.getColor(R.color.color_rocket_web) or (0xFF shl 24),
            tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    }

    @Test
    fun downloadBeforeAndroid10NeedsTheStoragePermission() {
        val activity = start()
        // A flag of 0 takes the pre-Android-10 path, whatever SDK Robolectric runs.
        val listener = HomeDownloadListener(0, activity)
        listener.onDownloadStart("https://files.test/a.pdf", "", "", "application/pdf", 1)
        // Robolectric records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent; nothing else is started, so the download waits.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)
        // It asks for exactly the activity's requiredPermissions.
        assertArrayEquals(activity.requiredPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        listener.onDownloadStart("https://files.test/a.pdf", "", "", "application/pdf", 1)
        // After the grant, the same call opens the download address.
        assertEquals(Uri.parse("https://files.test/a.pdf"), shadowOf(activity).nextStartedActivity.data)
    }
}
