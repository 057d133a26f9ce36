// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal.model;

public class Answer {

  public Link c() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }
}
