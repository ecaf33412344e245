/*
 * Handles a click by first forcing the navigation view to a start-edge, wrap-width, full-height
 * layout with left-to-right layout and text direction. It then reads the LEFT_MENU preference to
 * choose one action: load the home page, toggle the drawer, reload, share, or finish the activity.
 * Views are looked up through the activity on every use, so the listener keeps only the
 * HomeActivity reference.
 */
package app.browser.client

import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.ViewGroup.LayoutParams

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.utility.PreferenceUtils

import com.emicalc.emicalculator.R
import com.emicalc.emicalculator.ui.home.HomeActivity
import com.google.android.material.navigation.NavigationView

class DrawerMenuClickListener(val homeActivity: HomeActivity) : View.OnClickListener {

    override fun onClick(view: View) {

        // New layout params are built on every click, so any width or gravity set elsewhere on the
        // navigation view is replaced each time; START gravity matches the edge the drawer toggle
        // below uses.
        val params =
            DrawerLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.gravity = GravityCompat.START
        (homeActivity.findCachedViewById(R.id.navigation_view) as NavigationView).layoutParams = params
        (homeActivity.findCachedViewById(R.id.navigation_view) as NavigationView).layoutDirection =
            View.LAYOUT_DIRECTION_LTR
        (homeActivity.findCachedViewById(R.id.navigation_view) as NavigationView).textDirection =
            View.TEXT_DIRECTION_LTR

        // The when has no else branch, so a stored value outside these keys runs no action beyond
        // the layout reset above.
        when (PreferenceUtils.getInstance().getString("LEFT_MENU", "LEFT_SLIDER")) {
            "LEFT_HOME" -> {
                homeActivity.loadHomePage()
            }
            "LEFT_SLIDER" -> {
                val handler = Handler()
                // The drawer's open state is read when the runnable runs 100 ms later, not at
                // click time, and the drawer is switched to the opposite state.
                handler.postDelayed({
                    if ((homeActivity.findCachedViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(
                            GravityCompat.START
                        )
                    ) {
                        (homeActivity.findCachedViewById(R.id.drawer_layout) as DrawerLayout)
                            .closeDrawer(GravityCompat.START)
                    } else {
                        (homeActivity.findCachedViewById(R.id.drawer_layout) as DrawerLayout)
                            .openDrawer(GravityCompat.START)
                    }
                }, 100)
            }
            "LEFT_RELOAD" -> {
                HomeActivity.reloadPage(homeActivity)
            }
            "LEFT_SHARE" -> {
                // The shared text is only the label_share string resource, sent as a plain-text
                // ACTION_SEND with no chooser.
                val title = homeActivity.getString(R.string.label_share)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, title)
                intent.type = "text/plain"
                HomeActivity.getActivityContext(homeActivity).startActivity(intent)
            }
            "LEFT_HIDE" -> {
            }
            "LEFT_EXIT" -> {
                homeActivity.finish()
            }
        }
    }
}
