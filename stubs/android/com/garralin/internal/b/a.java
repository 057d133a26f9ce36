// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal.b;

import java.util.concurrent.Executor;

public class a {

  public Executor a() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }

  public Executor c() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }
}
