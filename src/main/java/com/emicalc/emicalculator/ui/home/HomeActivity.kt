/*
 * Shows web pages in one screen, starting from a home address and bar colours read from stored
 * settings, with a built-in default page when no home address is stored. onCreate opens the
 * settings store, lays out the views, and hands the web view a HomeWebChromeClient and a
 * HomeDownloadListener. It also gives each button its own HomeClickListener. Those objects call
 * back into the activity through its public fields and the companion's static helpers. File
 * uploads finish in onActivityResult, which answers the page's pending filePathCallback once and
 * then clears it.
 */
package com.emicalc.emicalculator.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.browser.client.DrawerMenuClickListener
import app.browser.client.HomeWebChromeClient
import app.utility.PreferenceUtils
import app.utility.logMessage
import app.utility.openUrl
import app.utility.primaryColor
import app.utility.primaryDarkColor

import com.emicalc.emicalculator.R

import java.io.File
import java.io.IOException

import kotlin.jvm.internal.Ref

import unnamed.HomeClickListener
import unnamed.HomeDownloadListener

/**
 * The app's one screen: a web view with a top bar, a drawer and an ad strip. It creates the
 * listeners and the chrome client and joins them to its views.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Tag that loadUrl passes to logMessage.
     */
    val logTag = "HomeActivity"
    /**
     * Within this class only loadUrl sets it; loadDefaultPage leaves it unchanged. It is public so
     * the click listeners can read and clear it.
     */
    @JvmField var currentUrl = ""
    /**
     * Read once in onCreate from "HOME_URL". An empty value means there is no home page, so
     * loadHomePage falls back to the default page.
     */
    @JvmField var homeUrl = ""
    // A download kept by the app itself needs to write to external storage.
    @JvmField val requiredPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val locationPermission = Manifest.permission.ACCESS_FINE_LOCATION
    val storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE
    val cameraPermission = Manifest.permission.CAMERA
    /**
     * The page's pending file-input answer. onActivityResult calls it once and then sets it to
     * null, so a later result with the same code delivers nothing.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Path string of the photo file. onActivityResult parses it into a Uri only when the result
     * carries neither clip data nor a data Uri.
     */
    var cameraPhotoPath: String? = null
    /**
     * Any MIME type, so the picker shows every kind of file.
     */
    val uploadFileType = "*/*"
    /**
     * Differs from the companion's requestCode 1, which is used for permission requests.
     */
    val fileChooserRequestCode = 2
    /**
     * Each id is looked up once and then served from the map. setContentView runs only in
     * onCreate, so the cached views stay those of the one layout.
     */
    private val viewCache = HashMap<Int, View>()
    /**
     * A cast failure here means R.id.web_view is not a WebView.
     */
    private val webView get() = findCachedViewById(R.id.web_view) as WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreferenceUtils.init(this)
        // The layout must be set before any findCachedViewById call; otherwise findViewById
        // returns null and the !! throws.
        setContentView(R.layout.activity_home)
        // The settings hold colour resource ids.
        window.statusBarColor = ContextCompat.getColor(this, primaryDarkColor)
        findCachedViewById(R.id.top_bar).setBackgroundColor(ContextCompat.getColor(this, primaryColor))
        // Null and a missing key both become "", which loadHomePage treats as "no home page".
        homeUrl = PreferenceUtils.getInstance().getString("HOME_URL", "") ?: ""

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = HomeWebChromeClient(this, Ref.ObjectRef(), Ref.IntRef(), Ref.IntRef(), Ref.ObjectRef())
        // From Android 10 on a download handed to the browser needs no storage permission.
        webView.setDownloadListener(HomeDownloadListener(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 1 else 0, this))

        findCachedViewById(R.id.btn_menu).setOnClickListener(DrawerMenuClickListener(this))
        // The index becomes the listener's kind: reload 0, action 1, resume 2, reset 3, ad arrow
        // 4. Reordering this list changes what each button does.
        listOf(R.id.btn_reload, R.id.btn_action, R.id.btn_resume, R.id.btn_reset, R.id.img_ad_show)
            .forEachIndexed { kind, id -> findCachedViewById(id).setOnClickListener(HomeClickListener(kind, this)) }
        // The first page loads only after the web view clients and listeners are attached.
        loadHomePage()
    }

    /**
     * The !! throws for an id that is not in the layout, so the map only ever holds non-null
     * views.
     */
    fun findCachedViewById(id: Int): View = viewCache.getOrPut(id) { findViewById<View>(id)!! }

    fun loadUrl(url: String) {
        currentUrl = url
        logMessage(logTag, "loadUrl: $url")
        webView.loadUrl(url)
    }

    fun loadDefaultPage() {
        webView.loadUrl(getString(R.string.default_url))
    }

    fun loadHomePage() {
        if (homeUrl == "") loadDefaultPage() else loadUrl(homeUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes leave filePathCallback untouched.
        if (requestCode != fileChooserRequestCode) return
        // The picked files, else the photo that the camera wrote to cameraPhotoPath.
        val uris = if (resultCode != RESULT_OK) null
            else data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data?.data?.let { arrayOf(it) }
                ?: cameraPhotoPath?.let { arrayOf(Uri.parse(it)) }
        // A cancelled result, or an OK result with no Uri from any source, hands the page null.
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    companion object {
        /**
         * Request code passed to requestPermissions by checkPermissions.
         */
        private const val requestCode = 1

        @JvmStatic
        fun getActivityContext(activity: HomeActivity): Context = activity

        @JvmStatic
        fun reloadPage(activity: HomeActivity) {
            // Reloads whatever page the web view currently shows.
            activity.webView.reload()
        }

        @JvmStatic
        fun checkPermission(activity: HomeActivity, permission: String, ask: Boolean): Boolean =
            checkPermissions(activity, arrayOf(permission), ask)

        /**
         * True when all are granted; else the missing ones are requested when ask is true.
         */
        @JvmStatic
        fun checkPermissions(activity: HomeActivity, permissions: Array<String>, ask: Boolean): Boolean {
            // Example: WRITE_EXTERNAL_STORAGE not granted gives missing =
            // [WRITE_EXTERNAL_STORAGE].
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty() && ask) {
                // The request is answered later, so this call still returns false. The caller has
                // to try again once the permission is granted.
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
            }
            // An empty permissions array returns true and requests nothing.
            return missing.isEmpty()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createImageFile(activity: HomeActivity): File = File.createTempFile(
            "JPEG_" + System.currentTimeMillis() + "_", ".jpg",
            activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )

        @JvmStatic
        fun onActionClick(activity: HomeActivity) {
            // The web view's url is null until a page has loaded, and the !! would then throw.
            openUrl(activity, activity.webView.url!!)
        }
    }
}
