/*
 * Wires the survey screen's collaborators: the nested builder holds long-lived dependencies and,
 * for each survey and language, creates fresh per-survey objects and passes them to the private
 * constructor. That constructor derives a theme and builds a presenter, a view model over it, and
 * a renderer that share the theme. a(g) then writes these pieces and the settings into a view's
 * fields.
 */
package com.garralin.ui;

import android.content.Context;

import com.garralin.internal.d_2;
import com.garralin.internal.e_2;
import com.garralin.internal.model.Language;
import com.garralin.internal.model.Survey;
import com.garralin.internal.p;

import java.util.concurrent.Executor;

public class e {

  private final e_2 c;
  private final com.garralin.ui.render.i b;
  private final i a;

  private e(Survey survey,
      com.garralin.internal.e.c loadStrategy,
      com.garralin.internal.g graph,
      Language language,
      com.garralin.internal.a.b cache,
      Executor cacheExecutor,
      com.garralin.a.g answerTracker,
      com.garralin.a.j analytics,
      e_2 settings,
      Executor callbackExecutor) {
    // The theme is computed once and given to both i and the renderer, so both draw with the same
    // styling.
    com.garralin.ui.render.l theme = com.garralin.ui.render.l.a(survey.d().g().a());
    h surveyPresenter =
        new h(survey, loadStrategy, graph, language, answerTracker, cache, cacheExecutor, callbackExecutor);
    this.a = new i(surveyPresenter, survey, theme, analytics);
    this.b = new com.garralin.ui.render.i(theme);
    this.c = settings;
  }

  /**
   * Injects the three pieces by writing the view's fields directly instead of passing them through
   * a constructor.
   */
  void a(g view) {
    view.a_3 = a;
    view.b_3 = b;
    view.c = c;
  }

  public static class a {
    private final Context a;
    private final com.garralin.internal.c.g b;
    private final com.garralin.internal.e.c c;
    private final p d;
    private final com.garralin.internal.b.a e;
    private final com.garralin.a.j f;
    private final e_2 g;

    public a(Context context, com.garralin.internal.c.g client, com.garralin.internal.e.c loader, p storage,
        com.garralin.internal.b.a cache, com.garralin.a.j analytics, e_2 config) {
      // Keeps only the application context, so the builder outlives any activity that created it.
      this.a = context.getApplicationContext();
      this.b = client;
      this.c = loader;
      this.d = storage;
      this.e = cache;
      this.f = analytics;
      this.g = config;
    }

    public e a(Survey survey, Language language) {
      // Every call builds a new uploader, loader, graph, cache and tracker, so each survey gets
      // its own instances.
      com.garralin.internal.c.a imageUploader = new com.garralin.internal.c.a();
      com.garralin.internal.c.e loader = new com.garralin.internal.c.e(
          b,
          imageUploader,
          c,
          d,
          new com.garralin.internal.k(),
          new com.garralin.internal.i(a, new d_2.a(a))
      );
      // The Executor from e.c() feeds both the graph and the cache executor, while e.a() supplies
      // the callback executor.
      com.garralin.internal.g graph = new com.garralin.internal.g(loader, e.c());
      com.garralin.internal.a.b cache = new com.garralin.internal.a.b(a);
      com.garralin.a.g answerTracker = new com.garralin.a.g();
      return new e(survey, c, graph, language, cache, e.c(), answerTracker, f, g,
          e.a());
    }
  }
}
