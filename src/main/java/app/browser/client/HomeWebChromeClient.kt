/*
 * Supplies the WebView's browser-chrome callbacks for the home screen: location and camera
 * permission dialogs, fullscreen custom views laid over the window's decor view, and a file
 * chooser that pairs a content picker with an optional camera capture. Fullscreen state lives in
 * Ref holders passed in at construction; onShowCustomView fills them and onHideCustomView reads
 * them back to restore the window. The file chooser stores the WebView callback and the camera
 * photo path on the activity, then starts a chooser activity. Preferences decide whether uploads,
 * camera capture and multiple selection are offered.
 */
package app.browser.client

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import app.utility.PreferenceUtils

import com.emicalc.emicalculator.R
import com.emicalc.emicalculator.ui.home.HomeActivity

import java.io.File
import java.io.IOException

import kotlin.jvm.internal.Ref

class HomeWebChromeClient(
    val activity: HomeActivity,
    val customView: Ref.ObjectRef<View?>,
    val savedUiVisibility: Ref.IntRef,
    val savedOrientation: Ref.IntRef,
    val customViewCallback: Ref.ObjectRef<WebChromeClient.CustomViewCallback?>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String, callback: GeolocationPermissions.Callback
    ) {
        // On API 23 and above, a failed permission check returns without calling the callback or
        // showing the dialog; below 23, the dialog is shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!HomeActivity.checkPermission(activity, activity.locationPermission, true)) return
        }
        val builder = AlertDialog.Builder(HomeActivity.getActivityContext(activity))
        builder.setTitle("Allow Permission to location")
            .setMessage(origin)
            .setPositiveButton("Allow") { di, _ ->
                di.dismiss()
                callback.invoke(origin, true, false)
            }
            .setNegativeButton("Deny") { di, _ ->
                di.dismiss()
                callback.invoke(origin, false, false)
            }
            .setOnCancelListener {
                // Cancelling the dialog answers the same way as Deny, so the callback is called on
                // every dismissal path; the false third argument asks the WebView not to remember
                // the choice.
                callback.invoke(origin, false, false)
            }

        // Create the AlertDialog
        val dialog = builder.create()
        dialog.show()
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback) {
        // A second show request while a view is already up removes the current view and returns;
        // the new view is neither added nor stored.
        if (customView.element != null) {
            onHideCustomView()
            return
        }
        customView.element = view
        // UI flags, orientation and the callback are saved before the window changes, because
        // onHideCustomView restores exactly these values.
        savedUiVisibility.element = activity.window.decorView.systemUiVisibility
        savedOrientation.element = activity.requestedOrientation
        customViewCallback.element = callback
        val decorView = activity.window.decorView as FrameLayout
        // The custom view covers the whole decor view, which is cast to FrameLayout.
        decorView.addView(
            customView.element,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // Immersive fullscreen: both the status and navigation bars are hidden, and the layout
        // stays stable while they are hidden.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    override fun onHideCustomView() {
        (activity.window.decorView as FrameLayout).removeView(customView.element)
        customView.element = null
        activity.window.decorView.systemUiVisibility = savedUiVisibility.element
        activity.requestedOrientation = savedOrientation.element
        // The WebView is told the custom view is gone, and the callback is cleared so that a later
        // hide does not notify it twice.
        customViewCallback.element?.onCustomViewHidden()
        customViewCallback.element = null
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        Log.d(activity.logTag, "onJSPermissionRequest")
        // Only video-capture entries produce a dialog, one per entry; other requested resources
        // get neither a grant nor a deny.
        for (permission in request?.resources!!) {

            if (permission == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                val builder = AlertDialog.Builder(HomeActivity.getActivityContext(activity))
                builder.setTitle("Allow Permission to camera")
                    .setPositiveButton("Allow", PermissionDialogListener(0, request))
                    .setNegativeButton("Deny", PermissionDialogListener(1, request))

                // Create the AlertDialog
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * A type of 0 grants only video capture and a type of 1 denies the whole request; any other
     * value neither dismisses the dialog nor answers the request.
     */
    class PermissionDialogListener(
        val type: Int,
        val request: PermissionRequest?
    ) : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {
            when (type) {
                0 -> {
                    di.dismiss()
                    request?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                }
                1 -> {
                    di.dismiss()
                    request?.deny()
                }
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        super.onPermissionRequestCanceled(request)
        Toast.makeText(HomeActivity.getActivityContext(activity), "Permission Denied", Toast.LENGTH_SHORT).show()
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return super.onJsAlert(view, url, message, result)
    }

    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
    ): Boolean {
        // Returning false means the WebView's callback will not be called by this client; the same
        // applies when uploads are turned off.
        if (!HomeActivity.checkPermission(activity, activity.storagePermission, true)) return false
        if (!HomeActivity.checkPermission(activity, activity.cameraPermission, true)) return false
        val allowFileUpload = PreferenceUtils.getInstance().getBoolean("FILE_UPLOAD", true)
        if (!allowFileUpload) return false

        // 发自定义文件对话框之前取消上一个通知。
        if (activity.filePathCallback != null) {
            // Any pending callback is answered with null first, so the earlier WebView request
            // ends before the new callback replaces it.
            activity.filePathCallback?.onReceiveValue(null)
        }

        // The callback is kept on the activity, where the next chooser request finds it and
        // completes it.
        activity.filePathCallback = filePathCallback

        // 配置相机意图。
        var takePictureIntent: Intent? = null

        if (PreferenceUtils.getInstance().getBoolean("PHOTO_UPLOAD", true)) {
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent?.resolveActivity(activity.packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = HomeActivity.createImageFile(activity)
                    takePictureIntent.putExtra("PhotoPath", activity.cameraPhotoPath)
                } catch (ex: IOException) {
                    Log.e(activity.logTag, "Image file creation failed", ex)
                }

                if (photoFile != null) {
                    // For example, a photo file at /a/b.jpg gives "file:/a/b.jpg" as the path and
                    // a file URI as the capture output.
                    activity.cameraPhotoPath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)
                    )
                } else {
                    // If no image file could be created, no camera option is offered in the
                    // chooser.
                    takePictureIntent = null
                }
            }
        }

        // 配置文件选择器意图。
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = activity.uploadFileType
        // When CAMERA_PHOTO_UPLOAD is on, the picker is always single and openable. Otherwise,
        // MULTIPLE_FILE_UPLOAD chooses between multiple selection without the openable category
        // and a single openable pick.
        if (PreferenceUtils.getInstance().getBoolean("CAMERA_PHOTO_UPLOAD", false)) {
            i.addCategory(Intent.CATEGORY_OPENABLE)
        } else {
            if (PreferenceUtils.getInstance().getBoolean("MULTIPLE_FILE_UPLOAD", false)) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            } else {
                i.addCategory(Intent.CATEGORY_OPENABLE)
            }
        }

        // 创建选择器意图
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.label_file_chooser))

        // The camera intent, if any, is listed as an extra option next to the content picker;
        // otherwise an empty array is passed.
        if (takePictureIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable?>(takePictureIntent))
        } else {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOfNulls<Parcelable>(0))
        }
        // Returning true commits this client to delivering a result through the stored callback
        // later.
        activity.startActivityForResult(chooserIntent, activity.fileChooserRequestCode)
        return true
    }
}
