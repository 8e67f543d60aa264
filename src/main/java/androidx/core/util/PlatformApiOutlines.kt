/*
 * Wraps casts to newer Android platform types, and calls to their constructors, in static one-line
 * methods, so callers can hold plain Any values until they call in. The methods are independent of
 * each other, share no state and need no call order.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

// Out-of-line helpers that keep references to newer platform classes away from their callers.
object PlatformApiOutlines {
    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun toHeaderDecodedListener(o: Any): ImageDecoder.OnHeaderDecodedListener {
        // An object of any other type fails here with a ClassCastException.
        return o as ImageDecoder.OnHeaderDecodedListener
    }

    @JvmStatic
    fun toOutcomeReceiver(o: Any): OutcomeReceiver<*, *> {
        // The star projections leave the result and error types unknown, so the callbacks cannot
        // take a value without a further cast.
        return o as OutcomeReceiver<*, *>
    }

    @JvmStatic
    fun newPrecomputedTextParamsBuilder(paint: TextPaint?): PrecomputedText.Params.Builder {
        // A null paint throws a NullPointerException here, before the platform builder runs.
        return PrecomputedText.Params.Builder(paint!!)
    }

    @JvmStatic
    fun newContentInfoBuilder(data: ClipData?, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(data!!, source)
    }

    @JvmStatic
    fun copyContentInfoBuilder(info: ContentInfo?): ContentInfo.Builder {
        // A null info throws a NullPointerException here, as does null data in
        // newContentInfoBuilder.
        return ContentInfo.Builder(info!!)
    }

    @JvmStatic
    fun newWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    /**
     * Passes the arguments through to the platform constructor in order, so typeMask, interpolator
     * and durationMillis are interpreted there.
     */
    @JvmStatic
    fun newWindowInsetsAnimation(typeMask: Int, interpolator: Interpolator?, durationMillis: Long): WindowInsetsAnimation {
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }
}
