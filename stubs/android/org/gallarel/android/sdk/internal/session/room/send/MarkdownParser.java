// Compile-level stand-in of the chat SDK's internal class MarkdownParser (the SDK can't be had): what MarkdownParser_Factory uses.
package org.gallarel.android.sdk.internal.session.room.send;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.gallarel.android.sdk.internal.session.room.send.pills.TextPillsUtils;

public class MarkdownParser {
    public MarkdownParser(Parser parser, HtmlRenderer htmlRenderer, TextPillsUtils textPillsUtils) {
    }
}
