/*
 * Builds a graph over questions, messages and screens, linking each node to the targets its
 * answers and follow-on references name, then measures the longest path from a chosen root. The
 * constructor builds every node eagerly, and the per-type maps make each item a single shared
 * node. a(long, String) must select a root before a() runs, since a() reads the walker created
 * there.
 */
package com.garralin.internal.d;

import androidx.collection.LongSparseArray;

import com.garralin.internal.model.Answer;
import com.garralin.internal.model.Message;
import com.garralin.internal.model.QScreen;
import com.garralin.internal.model.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class a {

  private final LongSparseArray<Question> b;
  private final LongSparseArray<Message> c;
  private final LongSparseArray<QScreen> d;
  /**
   * Per-type cache from the id passed to b to its node; shared targets resolve to one node object,
   * which lets the longest-path walk treat the links as a graph rather than a tree.
   */
  private final Map<String, Map<Long, b>> a;
  /**
   * Stays null until a(long, String) picks a root.
   */
  private a_2 e;

  public a(LongSparseArray<Question> questions, LongSparseArray<Message> messages, LongSparseArray<QScreen> screens) {
    this.b = questions;
    this.c = messages;
    this.d = screens;
    a = new HashMap<>();
    a.put("question", new HashMap<Long, b>());
    a.put("message", new HashMap<Long, b>());
    a.put("qscreen", new HashMap<Long, b>());
    // Build order does not change the result, because each lookup recurses into targets and reuses
    // cached nodes.
    b();
  }

  private b a(Message message) {
    // A node is cached only after its children are built, so this recursion relies on the links
    // forming no cycle.
    b node = a.get("message").get(message.a());
    if (node != null) {
      return node;
    }

    // Message nodes have no outgoing links and are always leaves.
    node = new b(message.a(),
        "message",
        Collections.<b>emptyList());
    a.get("message").put(message.a(), node);
    return node;
  }


  private b a(QScreen screen) {
    b node = a.get("qscreen").get(screen.a());
    if (node != null) {
      return node;
    }

    List<b> children = new ArrayList<>();
    if (screen.e() != null) {
      children.add(b(screen.e().a(), screen.e().b()));
    }

    node = new b(screen.a(), "qscreen", children);
    a.get("qscreen").put(screen.a(), node);
    return node;
  }

  private b a(Question question) {
    b node = a.get("question").get(question.a());
    if (node != null) {
      return node;
    }

    List<b> children = new ArrayList<>();
    // Each answer with a non-null c() adds one child, then h() adds one more; two links to the
    // same target add that node twice.
    for (Answer answer : question.f()) {
      if (answer.c() != null) {
        children.add(b(answer.c().a(), answer.c().b()));
      }
    }

    if (question.h() != null) {
      children.add(b(question.h().a(), question.h().b()));
    }

    node = new b(question.a(), "question", children);
    a.get("question").put(question.a(), node);
    return node;
  }

  // Resolves the node of the given id and type, building it on first use.
  private b b(long id, String type) {
    switch (type) {
      case "message":
        return a(c.get(id));
      case "qscreen":
        return a(d.get(id));
      case "question":
        return a(b.get(id));
    }
    return null;
  }

  private void b() {
    for (int i = 0; i < c.size(); i++) {
      a(c.valueAt(i));
    }
    for (int i = 0; i < b.size(); i++) {
      a(b.valueAt(i));
    }
    for (int i = 0; i < d.size(); i++) {
      a(d.valueAt(i));
    }
  }

  public int a() {
    return e.a();
  }

  public void a(long id, String type) {
    // The root is taken only from the cache that the constructor filled.
    b root = a.get(type).get(id);
    e = new a_2(root);
  }

  private static class b {
    long a;
    String c;
    List<b> b;

    b(long id, String type, List<b> children) {
      this.a = id;
      this.c = type;
      this.b = children;
    }
  }

  private static class a_2 {

    private final b a;

    a_2(b root) {
      this.a = root;
    }

    /**
     * A depth-first post-order visit, then reversed, yields a topological order with the root
     * first.
     */
    private List<b> a(b node) {
      Set<b> visited = new HashSet<>();
      LinkedList<b> sorted = new LinkedList<>();
      a(node, visited, sorted);
      Collections.reverse(sorted);
      return sorted;
    }

    private void a(b node, Set<b> visited, List<b> sorted) {
      if (visited.contains(node)) {
        return;
      }

      for (b child : node.b) {
        a(child, visited, sorted);
      }
      // A node is appended only after all its descendants, which the reversal relies on.
      visited.add(node);
      sorted.add(node);
    }

    // Longest path from the root, relaxing edges in topological order.
    int a() {
      List<b> sortedNodes = a(a);
      // Every reachable node starts at zero, including the root.
      Map<b, Integer> distance = new HashMap<>();
      for (b sortedNode : sortedNodes) {
        distance.put(sortedNode, 0);
      }

      for (b sortedNode : sortedNodes) {
        for (b child : sortedNode.b) {
          // For R→A, R→B, A→B, the order is R, A, B: R sets A=1 and B=1, then A raises B to 2, so
          // the maximum is 2.
          if (distance.get(child) <= distance.get(sortedNode)+ 1) {
            distance.put(child, distance.get(sortedNode) + 1);
          }
        }
      }

      // The result counts edges, so a root with no children gives 0.
      return Collections.max(distance.values());
    }
  }
}
