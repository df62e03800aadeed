/*
 * Describes a schema node independent of its source format: getSchemaType gives the node's kind,
 * and the accessor that fits that kind supplies its content, such as fields for records, the item
 * schema for arrays, alternatives for choices, symbols for enums or a referenced id for refs. The
 * nested enum holds the kind tests, and the interface's default predicates reach them through
 * getSchemaType.
 */
package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

public interface MqlSchema {

  enum SchemaType {
    RECORD,
    ARRAY,
    CHOICE,
    ENUM,
    STRING,
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    DECIMAL,
    BYTES,
    DATE,
    TIME,
    DATETIME,
    NULL,
    REF,
    UNKNOWN;

    public boolean isArray() {
      return this == ARRAY;
    }

    public boolean isRecord() {
      return this == RECORD;
    }

    public boolean isChoice() {
      return this == CHOICE;
    }

    public boolean isEnum() {
      return this == ENUM;
    }

    /**
     * Only ARRAY, RECORD and CHOICE count as complex, so ENUM, REF and UNKNOWN are neither complex
     * nor primitive.
     */
    public boolean isComplex() {
      return isArray() || isRecord() || isChoice();
    }

    public boolean isString() {
      return this == STRING;
    }

    public boolean isDecimal() {
      return this == DECIMAL;
    }

    public boolean isDouble() {
      return this == DOUBLE;
    }

    public boolean isFloat() {
      return this == FLOAT;
    }

    public boolean isInteger() {
      return this == INTEGER;
    }

    public boolean isLong() {
      return this == LONG;
    }

    public boolean isNull() {
      return this == NULL;
    }

    public boolean isDate() {
      return this == DATE;
    }

    public boolean isTime() {
      return this == TIME;
    }

    public boolean isDateTime() {
      return this == DATETIME;
    }

    /**
     * Twelve of the eighteen kinds are primitive, including BOOLEAN, BYTES and NULL; the other six
     * are RECORD, ARRAY, CHOICE, ENUM, REF and UNKNOWN.
     */
    public boolean isPrimitive() {
      return this == BOOLEAN
          || this == BYTES
          || this == DATE
          || this == DATETIME
          || this == DECIMAL
          || this == DOUBLE
          || this == FLOAT
          || this == INTEGER
          || this == LONG
          || this == NULL
          || this == STRING
          || this == TIME;
    }

    public boolean isRef() {
      return this == REF;
    }

    /**
     * BOOLEAN and BYTES are primitive but not numeric; only the five number kinds pass here.
     */
    public boolean isNumeric() {
      return isDecimal() || isDouble() || isFloat() || isInteger() || isLong();
    }

    public boolean isUnknown() {
      return this == UNKNOWN;
    }
  }

  /**
   * Compares the kind directly, so a null getSchemaType yields false here, whereas the other
   * default predicates would throw a NullPointerException by calling through the enum.
   */
  default boolean isUnknown() {
    return getSchemaType() == SchemaType.UNKNOWN;
  }

  default boolean isNumeric() {
    return getSchemaType().isNumeric();
  }

  default boolean isNull() {
    return getSchemaType().isNull();
  }

  default boolean isRef() {
    return getSchemaType().isRef();
  }

  boolean hasId();

  String getId();

  boolean hasName();

  String getName();

  SchemaType getSchemaType();

  MqlSchema getItemSchema();

  MqlSchema getValueSchema();

  List<MqlSchemaField> getFields();

  MqlSchemaField getField(String name);

  List<MqlSchema> getChoiceTypes();

  MqlSchema getSymbolSchema();

  List<String> getSymbols();

  String getRefId();

  boolean hasSchema();

  <T> T getSchema(Class<T> type);

  boolean hasFullPath();

  SchemaPath getFullPath();

  MqlSchema copy();

  String toString(boolean showIds, boolean overrideName);
}
