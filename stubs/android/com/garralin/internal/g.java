// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal;

import java.util.concurrent.Executor;

public class g {

  public g(com.garralin.internal.c.e loader, Executor executor) {
  }
}
