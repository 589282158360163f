// Stand-in for Google Mobile Ads (AdMob), which no registry serves and no ad network answers here.
// It keeps the app's ad code running: an ad "loads" at once, a banner is a plain placeholder bar
// with the word "Ad", and a shown interstitial counts as closed by the user at once.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()

    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

/** A banner: hidden until loadAd, then a solid bar that reads "Ad". */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        visibility = View.GONE
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        minHeight = (50 * resources.displayMetrics.density).toInt()
        setBackgroundColor(Color.DKGRAY)
        setTextColor(Color.WHITE)
        visibility = View.VISIBLE
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (isLoaded) {
            isLoaded = false
            adListener?.onAdClosed()
        }
    }
}
