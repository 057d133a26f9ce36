// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.internal.model;

/**
 * Invented name: the type that Answer.c(), QScreen.e() and Question.h() return is not visible from
 * the callers, which use only its id and node type.
 */
public class Link {

  public long a() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }

  public String b() {
    throw new UnsupportedOperationException("compile-level stand-in for the survey library");
  }
}
