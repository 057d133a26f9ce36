/*
 * Builds TextPillsUtils objects from two injected dependencies, a MentionLinkSpecComparator and a
 * DisplayNameResolver. The providers are stored at construction and only read when get() runs.
 * get() hands the resolved values to newInstance, which is the single place that calls the
 * TextPillsUtils constructor.
 */
package org.gallarel.android.sdk.internal.session.room.send.pills;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.session.displayname.DisplayNameResolver;

public final class TextPillsUtils_Factory implements Factory<TextPillsUtils> {
  private final Provider<MentionLinkSpecComparator> mentionLinkSpecComparatorProvider;

  private final Provider<DisplayNameResolver> displayNameResolverProvider;

  public TextPillsUtils_Factory(Provider<MentionLinkSpecComparator> mentionLinkSpecComparatorProvider,
      Provider<DisplayNameResolver> displayNameResolverProvider) {
    this.mentionLinkSpecComparatorProvider = mentionLinkSpecComparatorProvider;
    this.displayNameResolverProvider = displayNameResolverProvider;
  }

  @Override
  public TextPillsUtils get() {
    // Each call reads both providers afresh, so whether instances are shared is decided by how the
    // providers are bound, not by this factory.
    return newInstance(mentionLinkSpecComparatorProvider.get(), displayNameResolverProvider.get());
  }

  public static TextPillsUtils_Factory create(
      Provider<MentionLinkSpecComparator> mentionLinkSpecComparatorProvider,
      Provider<DisplayNameResolver> displayNameResolverProvider) {
    return new TextPillsUtils_Factory(mentionLinkSpecComparatorProvider, displayNameResolverProvider);
  }

  public static TextPillsUtils newInstance(MentionLinkSpecComparator mentionLinkSpecComparator,
      DisplayNameResolver displayNameResolver) {
    return new TextPillsUtils(mentionLinkSpecComparator, displayNameResolver);
  }
}
