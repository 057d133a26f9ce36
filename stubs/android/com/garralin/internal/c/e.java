// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal.c;

public class e {

  public e(g client, a imageUploader, com.garralin.internal.e.c loadStrategy,
      com.garralin.internal.p storage, com.garralin.internal.k k, com.garralin.internal.i i) {
  }
}
