/*
 * Displays an onboarding text screen whose description is filled in with the application name. On
 * devices older than Android N, it also reveals a hidden end-of-life notice. The button and the
 * close icon lead to the same exit path. Whenever the screen stops, the onboarding handler is told
 * that it has been displayed.
 */
package com.galvevik.vera.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galvevik.vera.R
import com.galvevik.vera.utils.NavigateTo
import com.galvevik.vera.utils.OnBoardingHandler

class OnBoardingTextActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding_text)

        findViewById<Button>(R.id.on_boarding_got_it_button).setOnClickListener {
            gotIt()
        }

        findViewById<ImageView>(R.id.onboarding_close).setOnClickListener {
            gotIt()
        }

        findViewById<TextView>(R.id.onboarding_text_description).text = String.format(getString(R.string.onboarding_text_description), getString(R.string.application_name))

        // Build.VERSION_CODES.N is API level 24, so the notice appears only on API 23 and below;
        // both placeholders in the notice get the application name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            (findViewById<TextView>(R.id.onboarding_text_end_of_life)).text = String.format(getString(R.string.onboarding_text_end_of_life), getString(R.string.application_name), getString(R.string.application_name))
            (findViewById<TextView>(R.id.onboarding_text_end_of_life)).visibility = View.VISIBLE
        }
    }

    /**
     * If this activity is the task's root, finishing would leave nothing to return to, so it opens
     * the main activity instead; otherwise finish() returns to the screen beneath.
     */
    private fun gotIt() {
        if (isTaskRoot) {
            NavigateTo.mainActivity(this)
        } else {
            finish()
        }
    }

    /**
     * onStop runs whenever the activity leaves the foreground, not only after a tap, so leaving
     * the screen by any route also records it as displayed.
     */
    override fun onStop() {
        super.onStop()
        OnBoardingHandler.setHasBeenDisplayed(this, intArrayOf(1))
    }
}
