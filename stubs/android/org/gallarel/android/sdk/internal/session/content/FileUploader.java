// Compile-level stand-in of the chat SDK's internal class FileUploader (the SDK can't be had): what FileUploader_Factory uses.
package org.gallarel.android.sdk.internal.session.content;

import android.content.Context;
import com.squareup.moshi.Moshi;
import okhttp3.OkHttpClient;
import org.gallarel.android.sdk.api.session.content.ContentUrlResolver;
import org.gallarel.android.sdk.api.session.homeserver.HomeServerCapabilitiesService;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.util.TemporaryFileCreator;

public class FileUploader {
    public FileUploader(OkHttpClient okHttpClient, GlobalErrorReceiver globalErrorReceiver,
            HomeServerCapabilitiesService homeServerCapabilitiesService, Context context,
            TemporaryFileCreator temporaryFileCreator, ContentUrlResolver contentUrlResolver, Moshi moshi) {
    }
}
