/*
 * Turns a WebView download request into opening its URL in a custom tab through BrowserUtils, with
 * kind deciding whether a permission check comes first. Kind 1 opens the URL at once. Kind 0 on
 * API 23 and above first requires HomeActivity's requiredPermissions. Any other kind throws
 * NullPointerException.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.webkit.DownloadListener;

import app.utility.BrowserUtils;

import com.emicalc.emicalculator.ui.home.HomeActivity;

public final class HomeDownloadListener implements DownloadListener {
    public final int kind;
    public final Object activity;

    public HomeDownloadListener(int i, Object obj) {
        this.kind = i;
        this.activity = obj;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        int i = this.kind;
        if (i != 0) {
            if (i != 1) {
                throw null;
            }
            Context context = HomeActivity.getActivityContext((HomeActivity) this.activity);
            BrowserUtils.openCustomTab(context, url);
            return;
        }
        boolean allowed = true;
        // Runtime permissions only exist from Android 6.0 (API 23) on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HomeActivity homeActivity = (HomeActivity) this.activity;
            // When checkPermissions returns false, nothing is opened in this call, so the download
            // request goes unanswered here.
            if (!HomeActivity.checkPermissions(homeActivity, homeActivity.requiredPermissions, true)) {
                allowed = false;
            }
        }
        if (allowed) {
            Context context2 = HomeActivity.getActivityContext((HomeActivity) this.activity);
            BrowserUtils.openCustomTab(context2, url);
        }
    }
}
