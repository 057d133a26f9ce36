// Compile-level stand-in of the chat SDK's interface WidgetService (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.api.session.widgets;

public interface WidgetService {
}
