package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The profile of a contact, the user's own from the home screen: ProfileFragment (picture,
 * presence, custom status, avatar buttons) above ProfileDetailFragment (the details). Both fill
 * from the Contact event that this screen fetches.
 * extras: "CONTACT_URI" (NavigateTo.CONTACT_URI); without it, the user's own contact.
 */
public class ProfileActivity extends AvatarActivity {

    private String restUriContact;
    /**
     * The custom status of the contact shown, and the last profile event seen: a new profile
     * whose status differs from the one shown (the status was just changed on this screen), or
     * that comes while the screen waits for a status it sent (the server refused it), fetches the
     * contact again.
     */
    private String shownCustomStatus;
    private boolean shownIsMyself = false;
    private UserProfile lastProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_profile);

        Bundle extras = getIntent().getExtras();
        restUriContact = extras != null ? extras.getString(NavigateTo.CONTACT_URI) : null;
    }

    @Override
    protected void onStart() {
        // The fragments register on the bus in the super call, before the contact is asked.
        super.onStart();
        fetchContact();
    }

    private void fetchContact() {
        String uri = restUriContact;
        if (TextUtils.isEmpty(uri) && UserProfile.getCurrent() != null) {
            // Opened before the home screen had the profile
            uri = UserProfile.getCurrent().restUriContact;
        }
        if (TextUtils.isEmpty(uri)) {
            Logger.w("No contact to show");
            return;
        }
        Contact.fetch(this, uri, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        if (contact != null && contact.publicInfo != null) {
            shownCustomStatus = contact.publicInfo.customPresenceState;
            shownIsMyself = UserProfile.isMyself(contact.contactId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile profile) {
        // The cached profile is posted again on each contact fetch: only a new one counts.
        if (profile == lastProfile) {
            return;
        }
        boolean first = lastProfile == null;
        lastProfile = profile;
        if (!first && shownIsMyself && profile.user != null && (!TextUtils.equals(profile.user.customPresenceState, shownCustomStatus)
                || findViewById(R.id.dot_loader).getVisibility() == View.VISIBLE)) {
            fetchContact();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvatarUtils.AvatarUpdated event) {
        Logger.d("Avatar updated. Reload");
        fetchContact();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AvatarUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AvatarUtils.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
