package com.galvevik.vera.mtrxwrapper.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import java.io.File

object ImageUtils {

    /**
     * Shows the downloaded image in the view at the size given by the event (in pixels) and hides
     * the loader. Nothing happens without a context, file or view.
     */
    internal fun drawImage(c: Context?, senderId: String?, file: File?, width: Int, height: Int, view: ImageView?, dotLoader: RelativeLayout?) {
        if (c == null || file == null || view == null) {
            Logger.w("Cannot draw image of $senderId: missing context, file or view")
            return
        }
        var request = Glide.with(c).load(file)
        if (width > 0 && height > 0) request = request.override(width, height)
        request.fitCenter().into(view)
        dotLoader?.visibility = View.GONE
    }
}
