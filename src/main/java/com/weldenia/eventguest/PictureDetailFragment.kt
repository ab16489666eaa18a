/*
 * Shows one message as a page: the photo with rounded corners and a loading spinner, the optional
 * texte, and the coeur count. The Message reaches the fragment only through its arguments, under
 * the key "message" that newInstance writes. Both onViewCreated and sharePicture read it from
 * there. The share menu action first makes sure storage permission is held. It then downloads the
 * full image into a folder named after the app under the public Pictures directory and hands the
 * file to a share chooser. The progress dialog and the tagged task are both cleared in onDestroy.
 */
package com.weldenia.eventguest

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ShareEvent
import com.weldenia.eventguest.api.model.Message
import com.weldenia.eventguest.utils.alert
import com.weldenia.eventguest.utils.background.Background
import com.weldenia.eventguest.utils.background.Call

import java.io.File
import java.text.NumberFormat

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import kotlinx.android.synthetic.main.fragment_detail_picture.*

class PictureDetailFragment : Fragment() {

    // Shown while the picture is saved for sharing, and dismissed on result, on error or in
    // onDestroy.
    private var progress: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the share action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_detail_picture, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the fragment was built without newInstance's bundle.
        val message = arguments.getSerializable("message") as Message
        // This value is the corner radius in pixels; the transformation's margin is 0.
        val imageRadius = resources.getDimensionPixelSize(R.dimen.image_radius)
        // The spinner shows and the gradient is cleared until the image arrives. Only a successful
        // load restores the gradient.
        loading.visibility = View.VISIBLE
        like_gradiant.setBackgroundResource(0)
        Glide.with(this).load(message.photo?.complete_path).crossFade().bitmapTransform(RoundedCornersTransformation(context,imageRadius,0)).listener(object : RequestListener<String, GlideDrawable> {
            override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                loading.visibility = View.GONE
                like_gradiant.setBackgroundResource(R.drawable.gradient_like)
                // Returning false lets Glide go on to put the drawable into the target.
                return false
            }

            override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, first: Boolean): Boolean {
                loading.visibility = View.GONE
                return false
            }
        }).into(image)
        // TextUtils.isEmpty covers both null and "", so either hides the note.
        noteText.visibility = if (TextUtils.isEmpty(message.texte)) View.GONE else View.VISIBLE
        noteText.text = message.texte
        // The count is formatted with locale grouping, so 1234 becomes "1,234" in a US English
        // locale.
        favorite.text = NumberFormat.getNumberInstance().format(message.coeur)
    }

    companion object {
        /**
         * Stores the message under the "message" key that onViewCreated and sharePicture read
         * back.
         */
        fun newInstance(message: Message): PictureDetailFragment {
            val fragment = PictureDetailFragment()
            val bundle = Bundle()
            bundle.putSerializable("message",message)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.detail_picture, menu)
    }


    // Returns true only for the share item; any other item goes to the superclass.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_share) {
            sharePicture()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }


    fun hasStoragePermission(): Boolean {
        // Before Marshmallow there are no runtime permissions, so the install-time grant is
        // enough.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    // When a rationale should be shown, an alert offers to open this app's system settings page.
    // Otherwise the system prompt is requested through the activity, so its result goes to the
    // activity rather than to this fragment. Both paths use DetailActivity.REQUEST_PERMISSION.
    fun askPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            alert(this, R.string.action_share, R.string.storage_permission, R.string.allow, {
                val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                startActivityForResult(myAppSettings, DetailActivity.REQUEST_PERMISSION);
            }  )
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), DetailActivity.REQUEST_PERMISSION)
        }
    }

    private fun sharePicture() {
        if (!hasStoragePermission()) {
            askPermission()
        } else {
            // The final false makes the dialog non-cancelable.
            progress = ProgressDialog.show(context, null, getString(R.string.downloading_picture), true, false)
            val message =  arguments.getSerializable("message") as Message
            Background.forUi().execute(object : Call<File> {
                override fun call(): File {
                    // The file is named after the message id, so sharing the same message again
                    // writes to the same path.
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
                    dir.mkdirs()
                    val file = File(dir, message.id.toString() + ".jpeg")
                    // This throws when photo is null. MessageAdapter only builds this page for
                    // messages whose photo is set.
                    saveFileFromUri(file, message.photo?.complete_path!!)
                    return file
                }
            })
                    .forCallback(object : Call.Callback<File> {
                        override fun onResult(result: File?) {
                            // The share is logged to Answers, with the message id and an "image"
                            // content type, before the chooser opens.
                            Answers.getInstance().logShare(ShareEvent()
                                    .putMethod("Android")
                                    .putContentId(message.id.toString())
                                    .putContentType("image"))
                            progress?.dismiss()
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result))
                            shareIntent.type = "image/*"
                            startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.action_share)))
                        }

                        // The dialog is closed, the trace printed and a short toast shown. No file
                        // is shared.
                        override fun onError(exception: Exception?) {
                            progress?.dismiss()
                            exception?.printStackTrace()
                            Toast.makeText(context, R.string.error_loading_messages, Toast.LENGTH_SHORT).show()
                        }
                    })
                    .withTag(this)
        }
    }

    // A share still downloading is dropped with its dialog, since this page can no longer show it.
    override fun onDestroy() {
        Background.cancelTasksWithTag(this)
        progress?.dismiss()
        super.onDestroy()
    }

    // Glide fetches the image at full size and encodes it to bytes. get() blocks until that is
    // done, and writeBytes then replaces whatever the file held.
    private fun saveFileFromUri(file: File, url: String) {
        val bytes = Glide.with(context)
                .load(url)
                .asBitmap()
                .toBytes()
                .into(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL)
                .get()
        file.writeBytes(bytes)
    }
}
