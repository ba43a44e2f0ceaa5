/*
 * Loads an image from a URL with Glide, either into an ImageView or, in the last overload, only to
 * a listener. Every overload returns without starting a request when the context, or the view
 * where one is taken, is null.
 */
package com.cydadex.radios.lared.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Image loading through Glide; a null context or view loads nothing.
 */
object ImageWrapper {

    fun load(context: Context?, url: String?, imageView: ImageView?) {
        if (context == null || imageView == null) return
        Glide.with(context).load(url).into(imageView)
    }

    fun load(context: Context?, url: String?, imageView: ImageView?, placeholder: Int) {
        if (context == null || imageView == null) return
        // placeholder is a drawable resource id, shown until the image arrives.
        Glide.with(context).load(url).placeholder(placeholder).into(imageView)
    }

    fun load(context: Context?, url: String?, imageView: ImageView?, placeholder: Int, listener: RequestListener<Drawable?>) {
        if (context == null || imageView == null) return
        // The listener sees success or failure; its return value decides whether Glide still sets
        // the image into the view.
        Glide.with(context).load(url).placeholder(placeholder).listener(listener).into(imageView)
    }

    /** The listener alone receives the image (or the failure). */
    fun load(context: Context?, url: String?, listener: RequestListener<Drawable>) {
        if (context == null) return
        // Both target callbacks are empty, so the loaded drawable is dropped here and reaches the
        // caller only through the listener.
        Glide.with(context).load(url).listener(listener).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {}
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
}
