// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal;

import android.content.Context;

public class d_2 {

  public static class a {
    public a(Context context) {
    }
  }
}
