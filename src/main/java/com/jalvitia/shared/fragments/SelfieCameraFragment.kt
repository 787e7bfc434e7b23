/*
 * Runs a front-camera selfie screen and hands the caller the path of a saved square JPEG. A
 * three-value state controls what the shutter, left and right buttons do. The shutter starts an
 * asynchronous capture and shows the frame in a preview. "Use Photo" centre-crops, scales, rotates
 * and writes the preview bitmap to the cache directory, then passes the path to completionHandler
 * and pops the back stack. The camera is created in onCreateView and started and stopped with
 * onStart and onStop.
 */
package com.jalvitia.shared.fragments

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.jalvitia.dev.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.front
import io.fotoapparat.view.CameraView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

class SelfieCameraFragment : Fragment() {

    /**
     * READY accepts a capture, BUSY ignores every button, and REVIEW offers Retake or Use Photo.
     */
    enum class State {
        READY,
        BUSY,
        REVIEW
    }

    /**
     * Created in onCreateView only when a context is present.
     */
    private var fotoapparat: Fotoapparat? = null
    var state = State.READY

    /**
     * Receives the saved JPEG path on Use Photo; when null, the path is dropped but the fragment
     * still closes.
     */
    var completionHandler: SelfieCameraFragmentCompletionHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the fragment_selfie_camera layout
        val view = inflater.inflate(R.layout.fragment_selfie_camera, container, false)

        // Set up the Fotoapparat (only when the fragment is attached to a context)
        val cameraView = view.findViewById<CameraView>(R.id.camera_view)
        context?.let {
            fotoapparat = Fotoapparat(it,
                cameraView = cameraView,
                lensPosition = front(),
                scaleType = ScaleType.CenterCrop,
            )
        }

        // Get our views into variables so we can reference them lower down.
        val shutterBlackFlashOverlay = view.findViewById<FrameLayout>(R.id.shutter_black_flash_overlay)
        val leftButton = view.findViewById<Button>(R.id.left_button)
        val rightButton = view.findViewById<Button>(R.id.right_button)
        val shutterButton = view.findViewById<AppCompatImageButton>(R.id.shutter_button)
        val photoPreview = view.findViewById<ImageView>(R.id.photo_preview)

        // Keeps the black flash overlay above the camera view and the preview so the blink covers
        // both.
        shutterBlackFlashOverlay.bringToFront()

        // Declare local functions for handling state changes

        val setStateToReady = {
            state = State.READY
            shutterButton.visibility = View.VISIBLE
            photoPreview.alpha = 0f
            leftButton.text = "Cancel"
            rightButton.visibility = View.INVISIBLE
        }

        val setStateToBusy = {
            // We don't want the user to be able to tap anything right now.
            state = State.BUSY
            leftButton.text = ""
        }

        val setStateToReview = {
            // We want the user to decide if this is the photo they want to use.
            state = State.REVIEW
            leftButton.text = "Retake"
            shutterButton.visibility = View.INVISIBLE
            rightButton.visibility = View.VISIBLE
            rightButton.text = "Use Photo"
        }

        // Declare behavior for each button on press

        shutterButton.setOnClickListener {
            // Only one capture can run at a time, because BUSY is set before the asynchronous
            // picture call.
            if (state != State.READY) { return@setOnClickListener }
            setStateToBusy()
            flashShutterOverlay(shutterBlackFlashOverlay)
            // The callback gets a null photo when capture fails, and then the screen returns to
            // READY.
            fotoapparat!!.takePicture().toBitmap().whenAvailable { photo ->
                photo?.let {
                    photoPreview.setImageBitmap(it.bitmap)
                    photoPreview.alpha = 1f
                    // Turns the preview by the negative of the reported rotation, so a reported 90
                    // gives -90.
                    photoPreview.rotation = -it.rotationDegrees.toFloat()
                    setStateToReview()
                } ?: setStateToReady()
            }
        }

        // Acts as Cancel in READY, which leaves the screen, and as Retake in REVIEW.
        leftButton.setOnClickListener {
            when(state) {
                State.READY -> { // Cancel
                    requireActivity().supportFragmentManager.popBackStack()
                }
                State.BUSY -> {
                    // Do nothing
                }
                State.REVIEW -> {
                    setStateToReady()
                }
            }
        }

        rightButton.setOnClickListener {
            when(state) {
                State.READY -> {}
                State.BUSY -> {}
                State.REVIEW -> { // Use Photo
                    // The view rotation is not part of this bitmap; saveJpeg applies its own fixed
                    // rotation.
                    val bitmap = (photoPreview.drawable as BitmapDrawable).bitmap
                    val result = saveJpeg(bitmap)
                    completionHandler?.onComplete(result)
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }
        }

        setStateToReady()

        return view
    }

    private fun flashShutterOverlay(shutterBlackFlashOverlay: FrameLayout) {
        // Alpha rises from 0 to 1 and back to 0 over 150 ms, giving a brief black blink.
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f)
        animator.duration = 150

        animator.addUpdateListener { animation ->
            shutterBlackFlashOverlay.alpha = animation.animatedValue as Float
        }
        animator.start()
    }

    private fun saveJpeg(bitmap: Bitmap): String {
        val cacheDir = context?.cacheDir
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Appends 0–999 straight after the timestamp, so two saves in the same second differ
        // unless the random numbers match.
        val randomStamp: Int = Random.nextInt(0, 1000)
        val file = File(cacheDir, "selfie_${timeStamp}${randomStamp}.jpg")

        // Crop the bitmap to a square
        val dimension = minOf(bitmap.width, bitmap.height)
        // Centre crop, e.g. for 1920x1080: dimension 1080, x offset (1920-1080)/2 = 420, y offset
        // 0.
        val croppedBitmap =
            Bitmap.createBitmap(bitmap, (bitmap.width - dimension) / 2, (bitmap.height - dimension) / 2, dimension, dimension)

        // Resize the bitmap to 640x640
        val resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 640, 640, false)

        // Rotate the bitmap -90 degrees
        val matrix = Matrix()
        // The rotation is always -90 degrees, whatever rotation the camera reported.
        matrix.postRotate(-90f)
        val rotatedBitmap =
            Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.width, resizedBitmap.height, matrix, true)

        // Save the rotated bitmap to file
        FileOutputStream(file).use { fileOutputStream ->
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 82, fileOutputStream)
            // use closes the stream after the JPEG is written at quality 82.
            fileOutputStream.flush()
        }

        // This absolute cache path is what completionHandler receives.
        return file.absolutePath
    }

    override fun onStart() {
        super.onStart()
        // The camera runs only between onStart and onStop, and the safe call skips it when it was
        // never created.
        fotoapparat?.start()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
    }
}
