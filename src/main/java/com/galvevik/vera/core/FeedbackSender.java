/*
 * Builds a support email that carries user, device and app details and, when one can be obtained,
 * attaches the logcat as a stream. It then hands the email to whatever app handles the intent. If
 * no app can handle it, an info popup is shown instead. The profile fields are read from
 * UserProfile.getCurrent and formatted into localized subject and body strings.
 */
package com.galvevik.vera.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logcat;
import com.galvevik.vera.utils.Logger;

/**
 * This class is who send all log error from the app.
 *
 */
public class FeedbackSender {

    /**
     * Creates an email with the logcat attached and asks the user to send the e-mail.
     */
    public void sendFeedBack(Context context) {
        // A missing profile, or any null field in it, becomes an empty string, so the formatted
        // body never contains the word "null".
        UserProfile userProfile = UserProfile.getCurrent();
        String currentPlmn = "";
        String userId = "";
        String userName = "";

        if (userProfile != null) {
            currentPlmn = (userProfile.currentPlmnNumber != null) ? userProfile.currentPlmnNumber : "";
            userId = (userProfile.userId != null) ? userProfile.userId : "";
            userName = (userProfile.userName != null) ? userProfile.userName : "";
        }

        FirebaseHandler.logAnalytics(context, "feedback");

        // Recipient to send the email
        String recipient = "support@vendor.example";
        String[] emailAddress = {recipient};

        // subject of the email to send
        String subject = String.format(context.getString(R.string.feedback_mail_subject), context.getString(R.string.application_name));
        // Trace the information for the body of the email
        String version = DeviceProperties.getApplicationVersion(context);
        // Stays "UNKNOWN" when no domain is stored; otherwise the first eight characters of the
        // stored domain are dropped.
        String domain = "UNKNOWN";
        if (Domain.hasDomain(context)) {
            domain = Domain.getDomain(context).substring(8);
        }
        String androidVersion = DeviceProperties.getOSVersion();
        String phoneType = DeviceProperties.getDeviceName();
        // With no profile this gives " / " followed by the device ID, because userId is empty.
        String deviceId = userId + " / " + DeviceProperties.getDeviceID();

        // The arguments are positional, so their order must match the placeholders in
        // feedback_mail_body.
        String body = String.format(context.getString(R.string.feedback_mail_body),
                userName,
                deviceId,
                currentPlmn,
                version,
                domain,
                androidVersion,
                phoneType);

        Logger.d("Body sending email " + body);

        Uri logcatUri = null;
        // Any failure here leaves logcatUri null, which falls through to the plain mailto branch
        // below instead of aborting the feedback.
        try {
            logcatUri = Logcat.getLogcatUri();
        } catch (Exception e) {
            Logger.w("Unexpected error getting logcat URI.");
        }

        Intent intent;
        if (logcatUri != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, logcatUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }

        intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        Logger.d(intent.toString());

        // start the email manager
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // The popup uses the application context rather than the context that was passed in.
            ErrorManager.showPopup(App.getAppContext(), R.string.error_no_mailler, "", ErrorManager.ErrorLevel.INFO);
        }
    }
}
