package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Implementation of an internal datum to store an missing expression resolution.
 * 
 * An instance of this type makes it possible to explicitely track a missing
 * expression resolution (instead of returning {@code null}).
 *
 */
public class MissingDatum extends InternalDatum {

  /** Error message key. */
  private static final String ERROR_MSG_KEY = "missingDatum"; //$NON-NLS-1$
  
  /**
   * Value returned by path expression resolution by an evaluator when
   * the expression cannot be resolved.
   */
  public static final MissingValue VALUE = new MissingValue();
  
  /** Value associated to that datum. */
  private MissingValue value;

  /**
   * Indicate if the provided parameter is a missing value object.
   * 
   * @param value
   * @return {@code true} if the provided value is a missing value object
   */
  public static boolean isMissingValue(Object value) {
    // Any MissingValue counts, both the shared VALUE and instances carrying a schema.
    return value instanceof MissingValue;
  }
  
  /**
   * Indicate if the provided parameter is a missing value object
   * that also support schema.
   * 
   * @param value
   * @return {@code true} if the provided value is a missing value object with schema
   */
  public static boolean isMissingValueWithSchema(Object value) {
    return value instanceof MissingValue
        && ((MissingValue)value).hasMqlSchema();
  }

  /**
   * Return the schema associated to the provided missing value
   * object (if any).
   * 
   * @param value
   * @return the schema associated to the provided value (or {@code null} if none)
   */
  public static MqlSchema getMissingValueSchema(Object value) {
    // Callers must first check isMissingValue; any other value fails the cast with a
    // ClassCastException. Returns null when the missing value has no schema.
    return ((MissingValue)value).getMqlSchema();
  }

  /**
   * Indicate if the provided datum is a missing datum (allowing to know
   * that an expression could not be resolved).
   * 
   * @param datum
   * @return {@code true} if the provided datum is a missing datum
   */
  public static boolean isMissingDatum(MqlDatum datum) {
    return datum instanceof MissingDatum;
  }

  /**
   * Create a new missing value object with schema support.
   * 
   * @param mqlSchema
   * @return a missing value object
   */
  public static Object newMissingValue(MqlSchema mqlSchema) {
    // Each call yields a new instance, unlike VALUE, so identity comparison against VALUE does not
    // detect it; use isMissingValue.
    return new MissingValue(mqlSchema);
  }
  
  /**
   * Constructor with no schema support.
   * 
   */
  public MissingDatum() {
    super(ERROR_MSG_KEY);
    // Reuses the shared schema-less marker, so hasMqlSchema is false for this datum.
    this.value = VALUE;
  }
  
  /**
   * Constructor with schema support.
   * 
   * @param mqlSchema
   */
  public MissingDatum(MqlSchema mqlSchema) {
    super(ERROR_MSG_KEY);
    // A null schema here gives the same behaviour as the no-argument constructor, except that the
    // marker is a new instance.
    this.value = new MissingValue(mqlSchema);
  }
  
  @Override
  public Object getValue() {
    return value;
  }
  
  @Override
  public boolean hasMqlSchema() {
    return value.hasMqlSchema();
  }

  @Override
  public MqlSchema getMqlSchema() {
    return value.getMqlSchema();
  }

  /**
   * Class to use a marker on the object returned by a path resolution
   * to identify a missing value (ie path cannot be resolved).
   *
   */
  private static class MissingValue {

    /** Schema associated to that value. */
    private MqlSchema mqlSchema;
    
    /**
     * Constructor.
     */
    protected MissingValue() {
      this(null);
    }
    
    /**
     * Constructor with a schema.
     * 
     * @param mqlSchema
     */
    protected MissingValue(MqlSchema mqlSchema) {
      this.mqlSchema = mqlSchema;
    }
    
    @Override
    public String toString() {
      // Fixed text so that missing values are readable when printed or logged.
      return "MISSING"; //$NON-NLS-1$
    }
    
    /**
     * Indicate if that value support a schema.
     * 
     * @return {@code true} if that value support a schema
     */
    protected boolean hasMqlSchema() {
      return mqlSchema != null;
    }
    
    /**
     * Return the schema associated to the current value.
     * 
     * @return the schema associated to that value (or {@code null} if none)
     */
    protected MqlSchema getMqlSchema() {
      return mqlSchema;
    }
  }
}
