@file:JvmName("BrowserUtils")

package app.utility

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.emicalc.emicalculator.R
import com.google.android.material.snackbar.Snackbar

fun openCustomTab(mContext: Context, url: String) {
    val processedUrl = if (!url.startsWith("http") && !url.startsWith("https")) {
        "http://$url"
    } else url

    val customTabIntent = Intent(Intent.ACTION_VIEW) // Action view used to request user app's protocol used to show the url
        .apply {
            // Show share button in toolbar
            putExtra(CustomTabsIntent.EXTRA_DEFAULT_SHARE_MENU_ITEM, true)
            // The stored value is a color resource id, not a color, because it is resolved through
            // getColor.
            val color: Int = ContextCompat.getColor(
                mContext,
                PreferenceUtils.getInstance()
                    .getInt("COLOR_PRIMARY_DARK", R.color.color_rocket_web_dark)
            )
            // Forces full alpha so the toolbar color is opaque: 0x00123456 becomes 0xFF123456.
            val colorWithA = 0xFF shl 24 or color
            // Show the page title in the toolbar
            putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.SHOW_PAGE_TITLE)
            //Add given back button icon to action bar
            val drawable =
                AppCompatResources.getDrawable(mContext, R.drawable.ic_back)
            // If the drawable cannot be loaded, the !! below throws a NullPointerException.
            putExtra(CustomTabsIntent.EXTRA_CLOSE_BUTTON_ICON, drawable?.let {
                val bitmap = Bitmap.createBitmap(
                    it.intrinsicWidth,
                    it.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }!!)
            //check if intent has session or not
            if (!this.hasExtra(CustomTabsIntent.EXTRA_SESSION)) {
                // Browsers treat the intent as a Custom Tab only when the session key is present,
                // even if the binder is null.
                val extras = Bundle()
                extras.putBinder(CustomTabsIntent.EXTRA_SESSION, null)
                this.putExtras(extras)
            }
            // Use instant apps
            putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
            val b = Bundle()
            b.putInt(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, colorWithA)
            putExtras(b)
            putExtra(CustomTabsIntent.EXTRA_SHARE_STATE, CustomTabsIntent.SHARE_STATE_ON)
            Uri.parse(processedUrl)
                .let {
                    data = it
                }
        }
    ContextCompat.startActivity(mContext, customTabIntent, null)
}

val primaryColor: Int get() = PreferenceUtils.getInstance().getInt("COLOR_PRIMARY", R.color.color_rocket_web)

val primaryDarkColor: Int get() {
    return PreferenceUtils.getInstance().getInt("COLOR_PRIMARY_DARK", R.color.color_rocket_web_dark)
}
/**
 * Only a connected Wi-Fi or mobile network counts. A null active network, or any other type,
 * returns false.
 */
fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    var result = 0 // Returns connection type. 0: none; 1: wifi; 2: mobile data
    val activeNetwork = cm.activeNetworkInfo
    if (activeNetwork != null) {
        when {
            activeNetwork.type == ConnectivityManager.TYPE_WIFI && activeNetwork.state == NetworkInfo.State.CONNECTED -> result =
                1
            activeNetwork.type == ConnectivityManager.TYPE_MOBILE && activeNetwork.state == NetworkInfo.State.CONNECTED -> result =
                2
        }
    }
    return result == 1 || result == 2
}

fun showSnackbar(view: View, message: String) {
    var currentView: View? = view
    var parentView: ViewGroup? = null

    // Traverse up the hierarchy to find a suitable parent view for the Snackbar
    while (currentView != null) {
        if (currentView is CoordinatorLayout) {
            // CoordinatorLayout is preferred for Snackbar
            parentView = currentView
            break
        } else if (currentView is FrameLayout) {
            // A FrameLayout other than the content view is remembered but the walk goes on. The
            // outermost one seen is used when no CoordinatorLayout or content view is found.
            if (currentView.id == android.R.id.content) {
                // If we find the content view, that is our top-level container
                parentView = currentView
                break
            } else {
                // Otherwise, carry on up the tree
                parentView = currentView
            }
        }
        currentView = currentView.parent as? View
    }

    // Reached when neither the view nor any ancestor is a CoordinatorLayout or FrameLayout.
    if (parentView == null) {
        // Throw an exception if we still can't find a suitable parent
        throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
    }

    // Builds the Snackbar on the parent found above and sets the message text
    val snackbar = Snackbar.make(parentView, message, Snackbar.LENGTH_LONG)

    snackbar.show()
}
fun openUrl(context: Context, url: String) {
    val browserIntent = Intent(Intent.ACTION_VIEW)
    val url1 = if (!url.startsWith("http") && !url.startsWith("https")) {
        "http://$url"
    } else url

    browserIntent.data = Uri.parse(url1)
    context.startActivity(browserIntent)
}
/**
 * The same message is logged three times, once at each level.
 */
fun logMessage(TAG: String, message: String) {
    Log.d(TAG, message)   // Debug-level log
    Log.i(TAG, message)   // Info-level log
    Log.v(TAG, message)   // Verbose-level log
}
