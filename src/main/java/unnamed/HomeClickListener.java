/*
 * Wires five click actions of HomeActivity's browser screen into one listener, picking the action
 * from kind. The actions are: reload the web view or warn with a snackbar when offline, delegate
 * to onActionClick, reopen the current or home page, reset the browser to its default page, and
 * toggle the ad container with its arrow icon. Each branch reaches the activity's views through
 * findCachedViewById and reads or writes its currentUrl and homeUrl fields.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.utility.BrowserUtils;

import com.emicalc.emicalculator.R;
import com.emicalc.emicalculator.ui.home.HomeActivity;

public final class HomeClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick, and only 0 to 4 are handled.
     */
    public final int kind;
    /**
     * Every handled branch casts this to HomeActivity, so it must be one, or the click throws
     * ClassCastException.
     */
    public final Object activity;

    public HomeClickListener(int i, Object obj) {
        this.kind = i;
        this.activity = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The reload runs only when a network is reachable. Otherwise the loaded page is
                // left alone and the user gets the no-internet message on the root container.
                if (BrowserUtils.isNetworkConnected(HomeActivity.getActivityContext((HomeActivity) this.activity))) {
                    WebView webView = (WebView) ((HomeActivity) this.activity).findCachedViewById(R.id.web_view);
                    webView.reload();
                    return;
                }
                ConstraintLayout constraintLayout = (ConstraintLayout) ((HomeActivity) this.activity).findCachedViewById(R.id.root_container);
                String string = ((HomeActivity) this.activity).getString(R.string.massage_nointernet);
                BrowserUtils.showSnackbar(constraintLayout, string);
                return;
            case 1:
                HomeActivity.onActionClick((HomeActivity) this.activity);
                return;
            case 2:
                // A non-empty currentUrl wins, so this reopens the last recorded page before ever
                // trying homeUrl.
                if (((HomeActivity) this.activity).currentUrl.isEmpty()) {
                    // Without a current or home URL, fall back to the default page
                    if (((HomeActivity) this.activity).homeUrl.isEmpty()) {
                        ((HomeActivity) this.activity).loadDefaultPage();
                        return;
                    }
                    ((HomeActivity) this.activity).loadUrl(((HomeActivity) this.activity).homeUrl);
                    return;
                } else {
                    ((HomeActivity) this.activity).loadUrl(((HomeActivity) this.activity).currentUrl);
                    return;
                }
            case 3:
                HomeActivity homeActivity2 = (HomeActivity) this.activity;
                // Emptying currentUrl makes a later kind 2 click skip straight to homeUrl or the
                // default page instead of reopening the page being reset.
                homeActivity2.currentUrl = "";
                WebView webView2 = (WebView) homeActivity2.findCachedViewById(R.id.web_view);
                // Passing true removes disk-cached files as well as memory ones. Clearing history
                // next means back navigation cannot return to the old pages before the default
                // page loads.
                webView2.clearCache(true);
                WebView webView3 = (WebView) ((HomeActivity) this.activity).findCachedViewById(R.id.web_view);
                webView3.clearHistory();
                ((HomeActivity) this.activity).loadDefaultPage();
                return;
            case 4:
                HomeActivity homeActivity3 = (HomeActivity) this.activity;
                LinearLayout linearLayout = (LinearLayout) homeActivity3.findCachedViewById(R.id.view_admob);
                // Each click flips the ad container. The arrow points down while the container is
                // shown and up while it is hidden.
                if (linearLayout.getVisibility() == View.GONE) {
                    LinearLayout linearLayout2 = (LinearLayout) ((HomeActivity) this.activity).findCachedViewById(R.id.view_admob);
                    linearLayout2.setVisibility(View.VISIBLE);
                    AppCompatImageView appCompatImageView = (AppCompatImageView) ((HomeActivity) this.activity).findCachedViewById(R.id.img_ad_show);
                    appCompatImageView.setImageDrawable(HomeActivity.getActivityContext((HomeActivity) this.activity).getDrawable(R.drawable.ic_down_arrow));
                    return;
                }
                LinearLayout linearLayout3 = (LinearLayout) homeActivity3.findCachedViewById(R.id.view_admob);
                linearLayout3.setVisibility(View.GONE);
                AppCompatImageView appCompatImageView2 = (AppCompatImageView) ((HomeActivity) this.activity).findCachedViewById(R.id.img_ad_show);
                appCompatImageView2.setImageDrawable(HomeActivity.getActivityContext((HomeActivity) this.activity).getDrawable(R.drawable.ic_up_arrow));
                return;
            default:
                // Throwing null in Java raises a NullPointerException, so any unhandled kind fails
                // on the first click.
                throw null;
        }
    }
}
