// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.ui;

import com.garralin.internal.e_2;

public class g {

  i a_3;
  com.garralin.ui.render.i b_3;
  e_2 c;
}
