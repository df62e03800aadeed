/*
 * Lets schema code query a schema representation of type S without knowing its format: kind tests,
 * field lookup by name, navigation to element, value, alternative and symbol schemas, and mapping
 * of primitives to MqlSchema.SchemaType.
 */
package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

public interface SchemaContentProvider<S> {

  boolean hasName(final S schema);

  /**
   * Falls back on the super schema's name by default.
   */
  default String getName(final S schema) {
    return getName(schema, true);
  }

  String getName(final S schema, final boolean fallbackOnSuperSchemaName);

  boolean isRecord(final S schema);

  boolean isArray(final S schema);

  boolean isMap(final S schema);

  boolean isChoice(final S schema);

  boolean isEnum(final S schema);

  boolean isPrimitive(final S schema);

  /**
   * Returns false unless overridden, so implementations report no schema as unknown by default.
   */
  default boolean isUnknown(final S schema) {
    return false;
  }

  List<String> getFieldNames(final S schema);

  S getFieldSchema(final S schema, final String name);

  int getFieldIndex(final S schema, final String name);

  String getDsqlFieldName(final S schema, final String name);

  String getOriginalFieldName(final S schema, final String name);

  boolean isOptionalField(final S schema, final String name);

  S clean(final S schema);

  S getElementType(final S schema);

  S getValueType(final S schema);

  S getMapEntrySchema(final S schema);

  int getNbrOfAlternatives(final S schema);

  S getAlternativeSchema(final S schema, final int index);

  S getSymbolType(final S schema);

  List<String> getSymbols(final S schema);

  MqlSchema.SchemaType getPrimitiveType(final S schema);

  /**
   * Defaults to true, treating getDecimalScale as meaningful for any schema it is asked about.
   */
  default boolean hasDecimalScale(final S schema) {
    return true;
  }

  int getDecimalScale(final S schema);
}
