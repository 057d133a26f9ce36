// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.ui.render;

public class l {

  public static l a(Object themeSource) {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }
}
