// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.ui;

import com.garralin.internal.model.Survey;

public class i {

  public i(h presenter, Survey survey, com.garralin.ui.render.l theme, com.garralin.a.j analytics) {
  }
}
