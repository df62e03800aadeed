/*
 * Compares dotted path strings with a fixed sequence of schema path steps. It tests for an exact
 * match, tests for a prefix that tolerates a bracket suffix on the last step, and extracts the
 * part of a path beyond the prefix.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public class SchemaPathImpl implements SchemaPath {

  private SchemaPathStep[] schemaPathSteps;

  public SchemaPathImpl(SchemaPathStep[] steps) {
    schemaPathSteps = steps;
  }

  @Override()
  public boolean matches(String path) {

    // The step counts must be equal, and each dot-separated piece must match the step at the same
    // index by its plain or escaped name.
    String[] steps = path.split("\\.");

    if (steps.length == schemaPathSteps.length) {
      for (int i=0;i<schemaPathSteps.length; i++) {
        if (!schemaPathSteps[i].matches(steps[i])) {
          return false;
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean isRootOf(String path) {

    String[] steps = path.split("\\.");

    // Only the last schema step may carry a bracket suffix in path. Schema in.list is a root of
    // in.list[0].x because list[0] is cut at the bracket to list; a bracket at position 0 is not
    // cut.
    if (schemaPathSteps.length <= steps.length) {
      for (int i=0;i<schemaPathSteps.length; i++) {
        if (!schemaPathSteps[i].matches(steps[i])) {
          // Might be an array steps
          if (i == schemaPathSteps.length - 1) {
            // Check if last step might be followed by []
            String lastStep = steps[i];
            int index = lastStep.indexOf("[");
            if (index > 0) {
              String lastSegment = lastStep.substring(0, index); // Remove [] if present
              return schemaPathSteps[i].matches(lastSegment);
            }
          }
          return false;
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public String getRelativePath(String path) {

    // Only the step counts are compared, not the leading names. For schema in.a, path in.a.b.c
    // gives b.c.
    String[] steps = path.split("\\.");

    if (steps.length > schemaPathSteps.length) {
      StringBuilder buf = new StringBuilder();
      boolean first = true;
      for (int i=schemaPathSteps.length;i<steps.length; i++) {
        if (!first) {
          buf.append(".");
        }
        buf.append(steps[i]);
        first = false;
      }
      return buf.toString();
    }
    else {
      // Might be array case (e.g. "map.array" matching path "map.array[]")
      String lastStep = steps[steps.length - 1];
      // When path has no extra steps, the bracket suffix of its last step is returned, e.g.
      // in.list[0] gives [0]; otherwise the result is null.
      int index = lastStep.indexOf("[");
      if (index > 0) {
        return lastStep.substring(index);
      }
      return null;
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (int i=0; i<schemaPathSteps.length; i++) {
      if (i > 0) {
        buf.append(".");
      }
      // Uses plain step names, never escaped ones.
      buf.append(schemaPathSteps[i]);
    }
    return buf.toString();
  }

}
