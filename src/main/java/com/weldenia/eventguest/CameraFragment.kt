/*
 * Shows a live camera preview and lets the user take a photo or pick one from the gallery, then
 * hands the image to PublishPictureActivity. The camera opens after a delay on each resume and is
 * released on pause, and switching lens releases and reopens it. Capture works through
 * cameraActions, which stays null while no camera is open. Both paths scale the image so its
 * longer side is 1200 px, save it as a JPEG in the public Pictures directory and send its file URI
 * on. When publishing returns RESULT_OK, the host activity finishes.
 */
package com.weldenia.eventguest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.weldenia.eventguest.utils.background.Background
import com.weldenia.eventguest.utils.background.Call

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.fragment_camera.*

import net.bozho.easycamera.DefaultEasyCamera
import net.bozho.easycamera.EasyCamera

class CameraFragment : Fragment() {
  /**
   * Set by openCamera and cleared in onPause, so calls made while paused reach no camera.
   */
  private var camera: EasyCamera? = null
  /**
   * The two request codes tell the gallery result apart from the publish result in
   * onActivityResult.
   */
  private val REQUEST_CODE_PICK = 427
  private val REQUEST_PUBLISH = 975
  /**
   * Handle returned by startPreview; takePicture goes through it, so a capture needs a running
   * preview.
   */
  private var cameraActions: EasyCamera.CameraActions? = null
  /**
   * Chooses which lens getCamera looks for; it also hides the flash item and flips captured
   * photos.
   */
  private var front = false
  var flash = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Without this, onCreateOptionsMenu is not called and the flash toggle never appears.
    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater?.inflate(R.layout.fragment_camera, container, false)
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    chooseCamera.setOnClickListener {
      toggleCamera()
    }

    takePicture.setOnClickListener {
      takePicture()
    }

    fromGallery.setOnClickListener {
      pickFromGallery()
    }

    // The cast requires the host to be an AddContentActivity.
    noPermission.setOnClickListener {
      (activity as AddContentActivity).askPermission()
    }
  }

  override fun onResume() {
    super.onResume()

    // Rechecked on every resume so the button hides once permission has been granted.
    noPermission.visibility =
        if (hasCameraPermission(activity as AppCompatActivity)) View.GONE else View.VISIBLE

    // Opening waits 500 ms and happens again on every resume, after onPause released the camera.
    // A camera that fails to open is only logged, so the preview stays empty.
    textureView.postDelayed({
      openCamera()
    }, 500)
  }

  override fun onPause() {
    // Releasing here lets other apps use the camera; nulling both fields makes capture a no-op
    // until the next open.
    camera?.stopPreview()
    camera?.rawCamera?.release()
    camera = null
    cameraActions = null
    super.onPause()
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    super.onCreateOptionsMenu(menu, inflater)

    inflater!!.inflate(R.menu.add_picture, menu)

    val flashToggle = menu!!.findItem(R.id.action_toggle_flash)
    // supportInvalidateOptionsMenu in toggleFlash and toggleCamera rebuilds the menu, so the icon
    // and visibility follow flash and front.
    flashToggle?.setIcon(if (flash) R.drawable.ic_flash_on_white_24dp else R.drawable.ic_flash_off_white_24dp)

    flashToggle?.setVisible(!front)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return if (
    item!!.itemId == R.id.action_toggle_flash) {
      toggleFlash()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == REQUEST_CODE_PICK && resultCode == Activity.RESULT_OK && data != null) {
      // Decoding and scaling the picked image are wrapped in a Call; only a non-null result is
      // saved and published.
      Background.forUi().execute(object : Call<Bitmap> {
        @Throws(FileNotFoundException::class)
        override fun call(): Bitmap {
          val bmp = context!!.contentResolver.openInputStream(data.data).use { BitmapFactory.decodeStream(it) }
          return scaleBitmapDown(bmp, 1200)
        }
      }).forCallback(object : Call.NoErrorCallback<Bitmap>() {
        override fun onResult(bitmap: Bitmap?) {
          if (bitmap != null) {
            showSelectedBitmap(bitmap)
          }
        }
      })
    } else if (requestCode == REQUEST_PUBLISH && resultCode == Activity.RESULT_OK) {
      // A successful publish closes the host activity as well.
      activity!!.finish()
    }
  }

  private fun pickFromGallery() {
    // Any app that offers images can answer; its result comes back under REQUEST_CODE_PICK.
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent.type = "image/*"
    startActivityForResult(intent, REQUEST_CODE_PICK)
  }

  fun toggleFlash() {
    try {
      // Flipped before the menu is rebuilt so the new icon shows at once.
      flash = !flash

      activity!!.supportInvalidateOptionsMenu()

      val param = camera?.parameters
      val flashes = param?.supportedFlashModes
      // A null mode list, from no open camera or a camera without flash modes, throws at the !!
      // and lands in the catch, which undoes the flip; an unsupported mode leaves the parameters
      // unchanged.
      if (flash && flashes!!.contains(Camera.Parameters.FLASH_MODE_ON)) {
          param?.flashMode = Camera.Parameters.FLASH_MODE_ON
      } else if (!flash && flashes!!.contains(Camera.Parameters.FLASH_MODE_OFF)) {
        param?.flashMode = Camera.Parameters.FLASH_MODE_OFF
      }
      camera?.setParameters(param)
    } catch (e: Exception) {
      e.printStackTrace()
      // Revert the toggle when the camera rejects the new mode
      flash = !flash
      activity!!.supportInvalidateOptionsMenu()
    }

  }

  fun takePicture() {
    // The preview is not restarted after the JPEG callback; it returns when onResume reopens the
    // camera.
    val callbacks = EasyCamera.Callbacks.create()
        .withRestartPreviewAfterCallbacks(false)
        .withJpegCallback(object : EasyCamera.PictureCallback {
          override fun onPictureTaken(bytes: ByteArray, cameraActions: EasyCamera.CameraActions) {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val bmp = scaleBitmapDown(bitmap, 1200)
            val matrix = Matrix()
            // The 90° turn matches setDisplayOrientation(90), so a 1200x900 shot becomes a
            // 900x1200 portrait.
            matrix.setRotate(90f, bmp.width.toFloat() / 2, bmp.height.toFloat() / 2)

            if (front) {
              // Photos from the front lens are also flipped top to bottom after the turn.
              matrix.postScale(1f, -1f)
            }

            showSelectedBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true))
          }
        })


    cameraActions?.takePicture(callbacks)
  }

  private fun showSelectedBitmap(bitmap: Bitmap) {
    val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    // The name is elapsedRealtime in milliseconds with no extension; an existing file of that name
    // is overwritten by the stream.
    val file = File(path, SystemClock.elapsedRealtime().toString())

    file.createNewFile()
    // compress returns false when encoding fails, and then nothing is published.
    val saved = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }

    if (saved) {
      val uri = Uri.fromFile(file)
      showSelected(uri)
    }
  }

  private fun showSelected(uri: Uri?) {
    val intent = Intent(context, PublishPictureActivity::class.java)
    // The URI and image type reach PublishPictureActivity; its result returns under
    // REQUEST_PUBLISH.
    intent.setDataAndType(uri, "image/*")
    startActivityForResult(intent, REQUEST_PUBLISH)
  }

  fun toggleCamera() {
    front = !front

    activity!!.supportInvalidateOptionsMenu()

    // The old camera must be released before another can be opened.
    camera?.stopPreview()
    camera?.rawCamera?.release()
    openCamera()

    // The icon shows the lens a tap would switch to.
    chooseCamera.setImageResource(
        if (front) R.drawable.ic_camera_rear_white_24dp else R.drawable.ic_camera_front_white_24dp)
  }

  /**
   * Returns the first id whose facing matches front, or 0 when none does; with front set on a
   * device that only has a back camera, camera 0 is opened.
   */
  private fun getCamera(): Int {
    val cameraCount = Camera.getNumberOfCameras()
    val camInfo = Camera.CameraInfo()

    for (cameraId in 0 until cameraCount) {
      Camera.getCameraInfo(cameraId, camInfo)

      if ((front && camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ||
          (!front && camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
        return cameraId
      }
    }

    return 0
  }

  private fun openCamera() {
    try {
      // Errors such as a missing permission or a busy camera are only logged, leaving the preview
      // empty.
      camera = DefaultEasyCamera.open(getCamera())

      camera?.rawCamera?.setDisplayOrientation(90)
      setAutoFocus()
      // cameraActions becomes non-null only once the preview starts.
      cameraActions = camera?.startPreview(textureView.holder)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }

  /**
   * Keeps the aspect ratio and sets the longer side to maxDimension: 4000x3000 gives 1200x900,
   * 3000x4000 gives 900x1200 and 600x400 is enlarged to 1200x800.
   */
  private fun scaleBitmapDown(bitmap: Bitmap, maxDimension: Int): Bitmap {
    val originalWidth = bitmap.width
    val originalHeight = bitmap.height
    var resizedWidth = maxDimension
    var resizedHeight = maxDimension

    if (originalHeight > originalWidth) {
      resizedHeight = maxDimension
      resizedWidth = (resizedHeight * originalWidth.toFloat() / originalHeight.toFloat()).toInt()
    } else if (originalWidth > originalHeight) {
      resizedWidth = maxDimension
      resizedHeight = (resizedWidth * originalHeight.toFloat() / originalWidth.toFloat()).toInt()
    } else if (originalHeight == originalWidth) {
      resizedHeight = maxDimension
      resizedWidth = maxDimension
    }
    return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false)
  }

  /**
   * Continuous picture focus is preferred, then auto; if neither is offered the camera keeps its
   * default, and any error is only logged.
   */
  private fun setAutoFocus() {
    try {
      val param = camera?.parameters
      val focusModes = param?.supportedFocusModes
      if (focusModes!!.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
          param?.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
      } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        param?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
      }
      camera?.setParameters(param)
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  companion object {
    fun newInstance(): CameraFragment = CameraFragment()
  }
}
