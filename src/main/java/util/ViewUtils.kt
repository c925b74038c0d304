/*
 * Switches one view to software rendering, so hardware acceleration is off for it.
 */
package util

import android.view.View

object ViewUtils {
    fun useSoftwareLayer(view: View) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
