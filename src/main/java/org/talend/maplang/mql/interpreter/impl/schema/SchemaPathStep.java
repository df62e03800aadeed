/*
 * One step of a schema path, holding a plain name and an optional escaped form of the field's
 * original name; a path piece matches if it equals either.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

public class SchemaPathStep {

  private String name;
  private String escapedName;

  public SchemaPathStep(String name) {
    this(name, null);
  }

  public SchemaPathStep(String name, String escapedName) {
    this.name = name;
    this.escapedName = escapedName;
  }

  public String getName() {
    return name;
  }

  public boolean hasEscapedName() {
    return escapedName != null;
  }

  public String getEscapedName() {
    return escapedName;
  }

  /**
   * Exact, case-sensitive comparison; a null value never matches, because String.equals returns
   * false for null.
   */
  public boolean matches(String value) {
    return name.equals(value) || (escapedName != null && escapedName.equals(value));
  }

  @Override
  public String toString() {
    return name;
  }

}
