// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal.model;

public class Message {

  public long a() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }
}
