// Stand-in for Fotoapparat's preview view (io.fotoapparat.view); see io.fotoapparat.Fotoapparat.
// It shows the lens image while the camera runs, scaled as the camera asks.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import io.fotoapparat.parameter.ScaleType

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val preview = ImageView(context)

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    internal fun showPreview(bitmap: Bitmap?, scaleType: ScaleType) {
        preview.scaleType = if (scaleType == ScaleType.CenterCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        preview.setImageBitmap(bitmap)
    }
}
