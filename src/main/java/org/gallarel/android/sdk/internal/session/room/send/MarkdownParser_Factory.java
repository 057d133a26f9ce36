/*
 * Builds a MarkdownParser for Dagger from a commonmark Parser, a commonmark HtmlRenderer and
 * TextPillsUtils, resolving the three providers on each get and passing the results to
 * newInstance.
 */
package org.gallarel.android.sdk.internal.session.room.send;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.gallarel.android.sdk.internal.session.room.send.pills.TextPillsUtils;

public final class MarkdownParser_Factory implements Factory<MarkdownParser> {
  private final Provider<Parser> parserProvider;

  private final Provider<HtmlRenderer> htmlRendererProvider;

  private final Provider<TextPillsUtils> textPillsUtilsProvider;

  public MarkdownParser_Factory(Provider<Parser> parserProvider,
      Provider<HtmlRenderer> htmlRendererProvider,
      Provider<TextPillsUtils> textPillsUtilsProvider) {
    this.parserProvider = parserProvider;
    this.htmlRendererProvider = htmlRendererProvider;
    this.textPillsUtilsProvider = textPillsUtilsProvider;
  }

  @Override
  public MarkdownParser get() {
    // Nothing is cached: each call returns a fresh MarkdownParser, while the Parser and
    // HtmlRenderer it wraps are only as shared as their providers make them.
    return newInstance(parserProvider.get(), htmlRendererProvider.get(), textPillsUtilsProvider.get());
  }

  public static MarkdownParser_Factory create(Provider<Parser> parserProvider,
      Provider<HtmlRenderer> htmlRendererProvider,
      Provider<TextPillsUtils> textPillsUtilsProvider) {
    return new MarkdownParser_Factory(parserProvider, htmlRendererProvider, textPillsUtilsProvider);
  }

  /**
   * Static entry that bypasses providers; argument order matches the MarkdownParser constructor.
   */
  public static MarkdownParser newInstance(Parser parser, HtmlRenderer htmlRenderer,
      TextPillsUtils textPillsUtils) {
    return new MarkdownParser(parser, htmlRenderer, textPillsUtils);
  }
}
