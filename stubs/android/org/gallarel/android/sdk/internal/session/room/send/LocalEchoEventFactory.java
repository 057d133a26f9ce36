// Compile-level stand-in of the chat SDK's internal class LocalEchoEventFactory (the SDK can't be had): what LocalEchoEventFactory_Factory uses.
package org.gallarel.android.sdk.internal.session.room.send;

import android.content.Context;
import org.gallarel.android.sdk.internal.session.content.ThumbnailExtractor;
import org.gallarel.android.sdk.internal.session.permalinks.PermalinkFactory;
import org.gallarel.android.sdk.internal.session.room.send.pills.TextPillsUtils;

public class LocalEchoEventFactory {
    public LocalEchoEventFactory(Context context, String userId, MarkdownParser markdownParser,
            TextPillsUtils textPillsUtils, ThumbnailExtractor thumbnailExtractor,
            WaveFormSanitizer waveformSanitizer, LocalEchoRepository localEchoRepository,
            PermalinkFactory permalinkFactory) {
    }
}
