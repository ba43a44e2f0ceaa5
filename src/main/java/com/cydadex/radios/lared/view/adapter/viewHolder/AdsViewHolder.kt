/*
 * Holds the bottom banner ad row. The row starts hidden and loads a fresh ad request on every
 * bind. When an ad loads, the row is shown, unless HomeContentAdapter.isShowingMAM is set, in
 * which case it is hidden. Every show or hide also writes the shared static flag
 * HomeContentAdapter.isShowingAd, and the listener's adStateChanged is called only when that flag
 * actually changes value. Each ad lifecycle event is also reported to AnalyticsManager under
 * ADVIEW_BOTTOM.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.BaseActivity
import com.cydadex.radios.lared.view.adapter.HomeContentAdapter

class AdsViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView) {
    var adsContainer: LinearLayout = itemView.findViewById(R.id.cotainer_bottom_ad_view)
    var adView: AdView = itemView.findViewById(R.id.bottom_ad_view)
    /**
     * Kept from bind; the ad callbacks call the bind parameter directly.
     */
    var listener: HomeContentAdapter.AdChanged? = null
    init {
        // Hiding here also sets the shared isShowingAd flag to false, so creating any new holder
        // resets it.
        hideAd()
    }

    fun bind(context: Context, listener: HomeContentAdapter.AdChanged){
        this.listener = listener

        // A new request on each bind, so rebinding a recycled holder loads a new ad.
        val adRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)

        // Replaces the listener set by any earlier bind of this holder.
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                AnalyticsManager.trackEventAdView(
                    BaseActivity.ADVIEW_BOTTOM,
                    BaseActivity.EventsAdView.AD_LOADED
                )

                // Snapshot used to detect a change. For example, if the prior value is true and
                // MAM is showing, hideAd sets it to false, so adStateChanged fires; if it was
                // already false, no call is made.
                val isShowingAdPrior = HomeContentAdapter.isShowingAd

                if(HomeContentAdapter.isShowingMAM)
                    hideAd()
                else
                    showAd()

                if(isShowingAdPrior != HomeContentAdapter.isShowingAd)
                    listener.adStateChanged()
            }

            override fun onAdFailedToLoad(error: Int) {
                AnalyticsManager.trackEventAdView(
                    BaseActivity.ADVIEW_BOTTOM,
                    BaseActivity.EventsAdView.AD_FAILED_TO_LOAD
                )

                // A failed load always hides the row; the listener hears about it only if the ad
                // was showing before.
                val isShowingAdPrior = HomeContentAdapter.isShowingAd

                hideAd()

                if(isShowingAdPrior != HomeContentAdapter.isShowingAd)
                    listener.adStateChanged()
            }

            override fun onAdOpened() {
                AnalyticsManager.trackEventAdView(
                    BaseActivity.ADVIEW_BOTTOM,
                    BaseActivity.EventsAdView.AD_OPENED
                )
            }

            override fun onAdLeftApplication() {
                AnalyticsManager.trackEventAdView(
                    BaseActivity.ADVIEW_BOTTOM,
                    BaseActivity.EventsAdView.AD_LEFT_APPLICATION
                )
            }

            override fun onAdClosed() {
                AnalyticsManager.trackEventAdView(
                    BaseActivity.ADVIEW_BOTTOM,
                    BaseActivity.EventsAdView.AD_CLOSED
                )
            }
        })
    }

    /**
     * Sets the container and the ad view visible and marks the shared flag.
     */
    fun showAd(){
        adsContainer.visibility = View.VISIBLE
        adView.visibility = View.VISIBLE
        HomeContentAdapter.isShowingAd = true
    }

    /**
     * Sets the container and the ad view gone and clears the shared flag.
     */
    fun hideAd(){
        adsContainer.visibility = View.GONE
        adView.visibility = View.GONE
        HomeContentAdapter.isShowingAd = false
    }

}
