/*
 * Stand-in for androidx.media3's PlayerView, which the registries here don't serve: an empty frame
 * that holds the player it is given and draws no video.
 */
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var player: Player? = null
}
