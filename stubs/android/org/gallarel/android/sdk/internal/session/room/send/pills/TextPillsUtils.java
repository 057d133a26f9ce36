// Compile-level stand-in of the chat SDK's internal class TextPillsUtils (the SDK can't be had): what TextPillsUtils_Factory uses.
package org.gallarel.android.sdk.internal.session.room.send.pills;

import org.gallarel.android.sdk.internal.session.displayname.DisplayNameResolver;

public class TextPillsUtils {
    public TextPillsUtils(MentionLinkSpecComparator mentionLinkSpecComparator,
            DisplayNameResolver displayNameResolver) {
    }
}
