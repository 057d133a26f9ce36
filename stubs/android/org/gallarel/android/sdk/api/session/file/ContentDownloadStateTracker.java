// Compile-level stand-in of the chat SDK's class ContentDownloadStateTracker (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.api.session.file;

public class ContentDownloadStateTracker {
}
