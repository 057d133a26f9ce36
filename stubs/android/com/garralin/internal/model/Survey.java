// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal.model;

public class Survey {

  public Design d() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }

  /**
   * Invented name: the callers show only that d() returns a type with g().
   */
  public static class Design {

    public Theme g() {
      throw new UnsupportedOperationException("compile-level stand-in for the survey library");
    }
  }

  /**
   * Invented name: the callers show only that g() returns a type whose a() feeds
   * com.garralin.ui.render.l.a(...).
   */
  public static class Theme {

    public Object a() {
      throw new UnsupportedOperationException("compile-level stand-in for the survey library");
    }
  }
}
