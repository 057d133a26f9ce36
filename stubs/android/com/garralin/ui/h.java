// Compile-level stand-in for the survey library (not served by any registry): only what com.garralin.ui.e and com.garralin.internal.d.a use.
package com.garralin.ui;

import com.garralin.internal.model.Language;
import com.garralin.internal.model.Survey;
import java.util.concurrent.Executor;

public class h {

  public h(Survey survey, com.garralin.internal.e.c loadStrategy, com.garralin.internal.g graph,
      Language language, com.garralin.a.g answerTracker, com.garralin.internal.a.b cache,
      Executor cacheExecutor, Executor callbackExecutor) {
  }
}
