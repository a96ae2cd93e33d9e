// Stand-in for the unpublished library io.github.iamriajul blurview, written from the app's use:
// an overlay that dims what is under it (blur rendering is not rebuilt).
package io.github.iamriajul.blurview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BlurView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        setBackgroundColor(0x66000000)
    }
}
