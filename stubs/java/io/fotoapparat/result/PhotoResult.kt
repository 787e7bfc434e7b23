// Stand-in for Fotoapparat's capture results (io.fotoapparat.result); see io.fotoapparat.Fotoapparat.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler

class BitmapPhoto(@JvmField val bitmap: Bitmap, @JvmField val rotationDegrees: Int)

class PhotoResult internal constructor(private val handler: Handler, private val photo: BitmapPhoto) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(handler, photo)
}

class PendingResult<T> internal constructor(private val handler: Handler, private val value: T?) {
    /** Hands the result to the callback on the main thread, as a camera does once the capture is done. */
    fun whenAvailable(callback: (T?) -> Unit) {
        handler.post { callback(value) }
    }
}
