/*
 * Wraps an expression value so that the base expression-language class handles scalars, while
 * anything that class rejects (records, arrays, maps and the MISSING marker) is held aside as an
 * MQL value, together with the DatumAdapter used to classify it. Every type test, conversion,
 * comparison and operator first checks whether either side is MISSING or MQL. MISSING leads to a
 * MISSING result, false, an ordering or an exception, depending on the operator. Other MQL values
 * are reported as non-scalar or rejected with ExprValueException. Superclass results are rewrapped
 * with the same adapter, so later operations keep this behaviour.
 */
package org.talend.maplang.mql.interpreter.expr;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;

/**
 * It publicly inherits from ExprValueImpl. As a consequence, it inherits all the API of ExprValueImpl.
 * 
 * Two main functionalities have been added:
 * <ul>
 * <li>Support for expressing data as MQL values (record, array and map). This functionality is expressed in the
 * MqlExprValue API.</li>
 * <li>Support for MISSING value. The MISSING value is defined by the MissingDatum class. When a data is missing, all
 * data type related API throws a MissingValueException. Comparison operators return false when a MISSING value is
 * involved, except isEqualTo which returns true when both values are MISSING. All arithmetic operators return a
 * MISSING value.</li>
 * </ul>
 * 
 * @see DatumAdapter
 * @see MissingDatum
 */
public class MqlExprValueImpl extends ExprValueImpl implements MqlExprValue {

  /**
   * @return a new MqlExprValueImpl that represents MISSING.
   */
  public static MqlExprValue newMissingExprValue() {
    // Built with the MQL flag set, so init is skipped and the marker is kept in mqlValue. The
    // adapter is null, which makes isRecord, isArray and isMap all return false for MISSING.
    return new MqlExprValueImpl(MissingDatum.VALUE, null, true);
  }

  /**
   * Set only on the MQL paths of the constructor and null otherwise. A null adapter makes
   * isRecord, isArray and isMap return false. It is passed on when superclass results are
   * rewrapped.
   */
  private DatumAdapter datumAdapter;

  /**
   * Whether a value counts as MQL depends only on this field being non-null. Passing null with the
   * MQL flag set therefore yields a value that is not treated as MQL, and whose superclass state
   * was never initialised.
   */
  private Object mqlValue;

  /**
   * Pass the given value to the super class and keep it as a MQL value if it is not accepted.
   */
  public MqlExprValueImpl(Object value, DatumAdapter datumAdapter) {
    // The flag is false, so the superclass gets the first chance to accept the value through init.
    this(value, datumAdapter, false);
  }

  /**
   * Handle specifically MQL values.
   */
  public MqlExprValueImpl(Object value, DatumAdapter datumAdapter, boolean isMqlValue) {
    // With the flag set, init is never called, so getValue, hasValue and the type tests all answer
    // from mqlValue instead of the superclass.
    if (isMqlValue) {
      this.mqlValue = value;
      this.datumAdapter = datumAdapter;
    } else {
      // init signals an unsupported class by throwing ExprValueException. Catching it turns such
      // objects into MQL values. Any other exception from init propagates to the caller.
      try {
        // Note that the test is performed in the super class (according to
        // the actual class) Eg. BigDecimal, Date, ...
        init(value);
      } catch (ExprValueException e) {
        // Complex type object are rejected. So just keep them as MQL
        // values.
        this.mqlValue = value;
        this.datumAdapter = datumAdapter;
      }
    }
  }

  /**
   * init Constructor of <code>ExprValueImpl</code> class from string and class of expected value. Class parameter is
   * used to choose correct constructor.
   * 
   * @param value expression's value as string
   * @param clazz expected class of expression's value
   */
  public MqlExprValueImpl(String value, Class<?> clazz) {
    // This path leaves mqlValue and datumAdapter null, so the result always behaves as a plain
    // scalar value.
    super(value, clazz);
  }

  protected DatumAdapter getDatumAdapter() {
    return this.datumAdapter;
  }

  @Override
  public boolean isRecord() {
    // Scalar values and MISSING carry no adapter, so they report false without consulting one.
    return this.datumAdapter == null ? false : this.datumAdapter.isRecord(mqlValue);
  }

  @Override
  public boolean isArray() {
    return this.datumAdapter == null ? false : this.datumAdapter.isArray(mqlValue);
  }

  @Override
  public boolean isMap() {
    return this.datumAdapter == null ? false : this.datumAdapter.isMap(mqlValue);
  }

  @Override
  public boolean isMissing() {
    return isMissingValue();
  }

  @Override
  public boolean isMqlValue() {
    return mqlValue != null;
  }

  /**
   * 
   * @param exprValue
   * @return true if exprValue is a MQL value.
   */
  protected boolean isMqlExprValue(ExprValue exprValue) {
    // Only MqlExprValue instances can hold MQL values. A plain ExprValue operand is therefore
    // always handled as a scalar.
    return exprValue instanceof MqlExprValue && ((MqlExprValue) exprValue).isMqlValue();
  }

  protected boolean isMissingValue() {
    return isMqlValue() && MissingDatum.isMissingValue(this.mqlValue);
  }

  /**
   * 
   * @param exprValue
   * @return true if exprValue is a missing value.
   */
  protected boolean isMissignExprValue(ExprValue exprValue) {
    // For an MQL operand, getValue returns its mqlValue, so this tests the held marker itself.
    return isMqlExprValue(exprValue) && MissingDatum.isMissingValue(exprValue.getValue());
  }

  /**
   * It throws a MissingValueException if the data is missing.
   */
  protected void checkMissingValue() {
    // Callers run this before checkNotConvertible. MISSING is also an MQL value and would
    // otherwise get the generic not-convertible message instead of MissingValueException.
    if (this.isMissingValue()) {
      throw new MissingValueException();
    }
  }

  /**
   * It throws a ExprValueException if this is a MQL value, which cannot be converted to the given type.
   * 
   * @param type
   */
  protected void checkNotConvertible(ExprValueType type) {
    if (isMqlValue()) {
      String mqlValueType = getMqlValueType();
      // The type name is null when the adapter does not recognise the value as a record, array or
      // map, and then the shorter message is used. Example: converting an array to INTEGER gives
      // the notConvertibleType message with "ARRAY" and INTEGER.
      String msg = (mqlValueType != null
          ? Messages.getMessage("MqlExprValue.notConvertibleType", mqlValueType.toUpperCase(),
              type)
          : Messages.getMessage("MqlExprValue.notConvertible", type));
      throw new ExprValueException(msg);
    }
  }

  /**
   * It returns the data type name to enrich the error message when trying to convert a MQL data.
   */
  protected String getMqlValueType() {
    // The first matching kind wins, so the order of these tests decides the name if an adapter
    // reports more than one kind.
    if (this.isRecord()) {
      return "record";
    } else if (this.isArray()) {
      return "array";
    } else if (this.isMap()) {
      return "map";
    }
    return null;
  }

  /**
   * It throws a ExprValueException if the operation is performed on a MQL value.
   */
  protected void checkSupportedOperation(ELNodeType opType) {
    if (isMqlValue()) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.unsupportedOperation", opType));
    }
  }

  /**
   * It throws a ExprValueException if the operation is performed on a MQL value.
   */
  protected void checkSupportedOperation(ExprValue operand, ELNodeType opType) {
    // Rejects the operation when either side is MQL. The arithmetic callers run it only after
    // their MISSING checks, so MISSING operands never reach this exception.
    if (isMqlValue() || isMqlExprValue(operand)) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.unsupportedOperation", opType));
    }
  }

  @Override
  public boolean hasValue() {
    // An MQL value counts as having a value unless it is MISSING. For example, a record gives true
    // and MISSING gives false.
    if (isMqlValue()) {
      return !MissingDatum.isMissingValue(this.mqlValue);
    }
    return super.hasValue();
  }

  @Override
  public Object getValue() {
    return isMqlValue() ? mqlValue : super.getValue();
  }

  @Override
  public Object getMqlValue() {
    return this.mqlValue;
  }

  @Override
  public ExprValue convertStringOperandToNumericIfPossible() {
    // Any MQL value, including MISSING, is refused. A scalar result is rewrapped so that it keeps
    // this object's adapter.
    if (isMqlValue()) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.notConvertibleToNumeric"));
    }
    return new MqlExprValueImpl(super.convertStringOperandToNumericIfPossible().getValue(), datumAdapter);
  }

  @Override
  public boolean compareTo(ELNodeType opType, ExprValue b) {
    // The MISSING test comes before the MQL test. Comparing MISSING with a record therefore gives
    // false rather than an exception.
    if (isMissingValue() || isMissignExprValue(b)) {
      return false;
    }
    if (isMqlValue() || isMqlExprValue(b)) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
    }
    return super.compareTo(opType, b);
  }

  @Override
  public boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon) {
    // Unlike the two-operand form, MISSING here throws MissingValueException instead of returning
    // false. The epsilon is checked for MISSING but not for other MQL values.
    if (isMissingValue() || isMissignExprValue(b) || isMissignExprValue(epsilon)) {
      throw new MissingValueException();
    }
    if (isMqlValue() || isMqlExprValue(b)) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
    }
    return super.compareTo(opType, b, epsilon);
  }

  @Override
  public int compareTo(ExprValue b) {
    // MISSING sorts before every other value, and two MISSING values are equal. Example: with this
    // MISSING and b holding 5 the result is -1; with this holding 5 and b MISSING it is 1.
    if (isMissingValue() && isMissignExprValue(b)) {
      return 0;
    } else if (isMissingValue()) {
      return -1;
    } else if (isMissignExprValue(b)) {
      return 1;
    }
    if (isMqlValue() || isMqlExprValue(b)) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
    }
    return super.compareTo(b);
  }

  @Override
  protected boolean canBeComparedTo(ExprValue b) {
    // Any MQL side, MISSING included, gives false here instead of an exception.
    if (isMqlValue() || isMqlExprValue(b)) {
      return false;
    }
    return super.canBeComparedTo(b);
  }

  @Override
  protected boolean canBeComparedWithEpsilonTo(ExprValue b) {
    if (isMqlValue() || isMqlExprValue(b)) {
      return false;
    }
    return super.canBeComparedWithEpsilonTo(b);
  }

  @Override
  public boolean isEqualTo(ExprValue other) {
    // MISSING is an MQL value, so both MISSING tests must run before the MQL test. Otherwise a
    // MISSING comparison would throw complexValueNotComparable.
    if (isMissingValue() && isMissignExprValue(other)) {
      return true;
    }
    
    if (isMissingValue() || isMissignExprValue(other)) {
	  return false;
	}
    
    if (isMqlValue() || isMqlExprValue(other)) {
      throw new ExprValueException(Messages.getMessage("MqlExprValue.complexValueNotComparable"));
    }
    
    return super.isEqualTo(other);
  }

  @Override
  public boolean isNotType(ExprValueType... types) {
    // This matches isType, which returns false for every MQL value.
    if (isMqlValue()) {
      return true;
    }
    return super.isNotType(types);
  }

  @Override
  public ExprValue multiply(ExprValue b) {
    // MISSING propagates: MISSING times 3 returns a new MISSING value, while a record times 3
    // throws ExprValueException. The superclass result goes back through the two-argument
    // constructor and therefore through init.
    if (isMissingValue() || isMissignExprValue(b)) {
      return newMissingExprValue();
    }
    checkSupportedOperation(b, ELNodeType.MULTIPLY);
    return new MqlExprValueImpl(super.multiply(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue add(ExprValue b) {
    if (isMissingValue() || isMissignExprValue(b)) {
      return newMissingExprValue();
    }
    checkSupportedOperation(b, ELNodeType.PLUS);
    return new MqlExprValueImpl(super.add(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue subtract(ExprValue b) {
    if (isMissingValue() || isMissignExprValue(b)) {
      return newMissingExprValue();
    }
    checkSupportedOperation(b, ELNodeType.MINUS);
    return new MqlExprValueImpl(super.subtract(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue divide(ExprValue b) {
    if (isMissingValue() || isMissignExprValue(b)) {
      return newMissingExprValue();
    }
    checkSupportedOperation(b, ELNodeType.DIVIDE);
    return new MqlExprValueImpl(super.divide(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue modulo(ExprValue b) {
    if (isMissingValue() || isMissignExprValue(b)) {
      return newMissingExprValue();
    }
    checkSupportedOperation(b, ELNodeType.MODULO);
    return new MqlExprValueImpl(super.modulo(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue or(ExprValue b) {
    // Cases: both MISSING gives MISSING; MISSING with a non-missing MQL value gives MISSING;
    // MISSING with a scalar gives true when the scalar is true and MISSING otherwise; an MQL value
    // with no MISSING side throws. Example: MISSING or true gives true, and MISSING or false gives
    // MISSING.
    if (isMqlValue() || isMqlExprValue(b)) {
      if (isMissingValue() && isMissignExprValue(b)) {
        return newMissingExprValue();
      } else if (isMissingValue()) {
        // At this point b is not MISSING, so b being MQL means a complex value. That case yields
        // MISSING rather than the unsupported-operation exception.
        if (isMqlExprValue(b)) {
          return newMissingExprValue();
        }
        Boolean value = b.booleanValue();
        return value ? new MqlExprValueImpl(value, datumAdapter) : newMissingExprValue();
      } else if (isMissignExprValue(b)) {
        if (isMqlValue()) {
          return newMissingExprValue();
        }
        Boolean value = this.booleanValue();
        return value ? new MqlExprValueImpl(value, datumAdapter) : newMissingExprValue();
      }
      throw new ExprValueException(Messages.getMessage("MqlExprValue.unsupportedOperation", ELNodeType.OR));
    }
    return new MqlExprValueImpl(super.or(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue and(ExprValue b) {
    // Unlike or, any MISSING operand yields MISSING even when the other side is false. For
    // example, MISSING and false gives MISSING.
    if (isMissingValue() || isMissignExprValue(b)) {
      return newMissingExprValue();
    }
    checkSupportedOperation(b, ELNodeType.AND);
    return new MqlExprValueImpl(super.and(b).getValue(), datumAdapter);
  }

  @Override
  public ExprValue not() {
    if (isMissingValue()) {
      return newMissingExprValue();
    }
    checkSupportedOperation(ELNodeType.NOT);
    return new MqlExprValueImpl(super.not().getValue(), datumAdapter);
  }

  @Override
  public Object toValue(ExprValueType dataType) {
    // For a record, array or map this throws ExprValueException, and for MISSING it throws
    // MissingValueException. The same two checks guard every typed accessor below.
    this.checkMissingValue();
    this.checkNotConvertible(dataType);
    return super.toValue(dataType);
  }

  @Override
  public BigDecimal bigDecimalValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.BIGDECIMAL);
    return super.bigDecimalValue();
  }

  @Override
  public byte[] bytesValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.BYTES);
    return super.bytesValue();
  }

  @Override
  public Integer intValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.INTEGER);
    return super.intValue();
  }

  @Override
  public Long longValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.LONG);
    return super.longValue();
  }

  @Override
  public Float floatValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.FLOAT);
    return super.floatValue();
  }

  @Override
  public Double doubleValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.DOUBLE);
    return super.doubleValue();
  }

  @Override
  public String stringValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.STRING);
    return super.stringValue();
  }

  @Override
  public Boolean booleanValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.BOOLEAN);
    return super.booleanValue();
  }

  @Override
  public LocalDate dateValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.DATE);
    return super.dateValue();
  }

  @Override
  public OffsetDateTime dateTimeValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.DATETIME);
    return super.dateTimeValue();
  }

  @Override
  public Temporal dateTimeAsTemporalValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.DATETIME);
    // The temporal accessor reports its failures under the DATETIME type.
    return super.dateTimeAsTemporalValue();
  }

  @Override
  public LocalTime timeValue() {
    this.checkMissingValue();
    this.checkNotConvertible(ExprValueType.TIME);
    return super.timeValue();
  }

  @Override
  public boolean isBoolean() {
    // Every scalar type test returns false for MQL values, MISSING included.
    return (isMqlValue() ? false : super.isBoolean());
  }

  @Override
  public boolean isBigDecimal() {
    return (isMqlValue() ? false : super.isBigDecimal());
  }

  @Override
  public boolean isBytes() {
    return (isMqlValue() ? false : super.isBytes());
  }

  @Override
  public boolean isDate() {
    return (isMqlValue() ? false : super.isDate());
  }

  @Override
  public boolean isDateTime() {
    return (isMqlValue() ? false : super.isDateTime());
  }

  @Override
  public boolean isDouble() {
    return (isMqlValue() ? false : super.isDouble());
  }

  @Override
  public boolean isInteger() {
    return (isMqlValue() ? false : super.isInteger());
  }

  @Override
  public boolean isLong() {
    return (isMqlValue() ? false : super.isLong());
  }

  @Override
  public boolean isTime() {
    return (isMqlValue() ? false : super.isTime());
  }

  @Override
  public boolean isFloat() {
    return (isMqlValue() ? false : super.isFloat());
  }

  @Override
  public boolean isString() {
    return (isMqlValue() ? false : super.isString());
  }

  /**
   * MISSING and complex values are never null here. Callers must use isMissing to tell an absent
   * value apart from a null one.
   */
  @Override
  public boolean isNull() {
    return (isMqlValue() ? false : super.isNull());
  }

  @Override
  public boolean isNumeric() {
    return (isMqlValue() ? false : super.isNumeric());
  }

  @Override
  public boolean isTemporal() {
    return (isMqlValue() ? false : super.isTemporal());
  }

  @Override
  public boolean isType(ExprValueType... types) {
    return (isMqlValue() ? false : super.isType(types));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Combines the superclass hash with mqlValue's hash, matching equals, which compares both
    // parts.
    int result = super.hashCode();
    result = prime * result + ((mqlValue == null) ? 0 : mqlValue.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Superclass equality must hold first. Then the classes must match exactly, which makes the
    // cast below valid, and finally mqlValue is compared with equals.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MqlExprValue other = (MqlExprValue) obj;
    if (mqlValue == null) {
      if (other.getMqlValue() != null) {
        return false;
      }
    } else if (!mqlValue.equals(other.getMqlValue())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    if (isMqlValue()) {
      String str = mqlValue.toString();
      // MISSING is rendered with a ": ?" suffix and complex values with ": COMPLEX".
      return isMissingValue() ? str + ": ?" : str + ": COMPLEX";
    }
    return super.toString();
  }

}
