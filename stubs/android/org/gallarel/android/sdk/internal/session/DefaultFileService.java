// Compile-level stand-in of the chat SDK's internal class DefaultFileService (the SDK can't be had): what DefaultFileService_Factory uses.
package org.gallarel.android.sdk.internal.session;

import android.content.Context;
import java.io.File;
import okhttp3.OkHttpClient;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.session.content.ContentUrlResolver;

public class DefaultFileService {
    public DefaultFileService(Context context, File sessionCacheDirectory,
            ContentUrlResolver contentUrlResolver, OkHttpClient okHttpClient,
            MatrixCoroutineDispatchers coroutineDispatchers) {
    }
}
