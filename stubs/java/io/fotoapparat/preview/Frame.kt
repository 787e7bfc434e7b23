// Stand-in for Fotoapparat's preview frames (io.fotoapparat.preview); see io.fotoapparat.Fotoapparat.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

/** One preview frame: NV21 image bytes of the given size. */
class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)

fun interface FrameProcessor {
    fun process(frame: Frame)
}
