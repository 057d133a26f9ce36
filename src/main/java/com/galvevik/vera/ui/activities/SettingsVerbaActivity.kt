/*
 * Lets the user open an external Verba page from settings. Tapping the button shows a loading
 * popup and requests Verba data for the current user's id. The result comes back as an EventBus
 * event on the main thread, which hides the popup and then either shows a generic error popup or
 * hands the returned URL to whatever app handles ACTION_VIEW.
 */
package com.galvevik.vera.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import com.galvevik.vera.R
import com.galvevik.vera.core.models.UserProfile
import com.galvevik.vera.core.models.Verba
import com.galvevik.vera.utils.ErrorManager
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.PopupLoadInProgress
import com.galvevik.vera.utils.Ui
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingsVerbaActivity : BaseActivity()  {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_verba)
        Ui.setupToolBar(this, R.id.toolbar_subpage)
        Ui.setToolbarTitle(this, R.string.settings_verba_title)

        findViewById<Button>(R.id.save_change_password).setOnClickListener {
            onSettingsVerbaClicked()
        }
    }

    private fun onSettingsVerbaClicked() {
        PopupLoadInProgress.show(this)
        // With no current profile, the method returns here and no request is sent.
        val userProfile = UserProfile.getCurrent() ?: return
        Verba.fetch(this, userProfile.userId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(verba: Verba) {
        Logger.d("RCV Verba")
        PopupLoadInProgress.hide()

        // Any error flag is reported with the same server-error message, whatever the cause.
        if (verba.isError) {
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.ERROR)
            return
        }

        val url = verba.url
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // If no installed app can handle the URL, startActivity throws ActivityNotFoundException,
        // which is only logged; nothing is shown to the user.
        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Logger.w(e.message)
        }
    }
}
