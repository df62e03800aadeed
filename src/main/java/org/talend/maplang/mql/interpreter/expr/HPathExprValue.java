/*
 * Wraps a hierarchical path string where the evaluator expects an ExprValue, but supports no value
 * operations on it. Only the constructor, getPath and hasValue return normally. Every arithmetic,
 * logical, comparison, conversion and type query throws ExprValueException with the same localized
 * message. Code holding one of these must check hasValue or read the path before calling any
 * operation.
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
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;

public class HPathExprValue implements ExprValue {

    /**
     * The path exactly as passed to the constructor; it is the only state and is not validated, so
     * a null path is stored as is.
     */
    private String path;

    public HPathExprValue(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean hasValue() {
        // Always false, which is the one safe way to learn that no value can be read; every method
        // below throws instead.
        return false;
    }

    @Override
    public Object getValue() {
        // Throws rather than returning the path, so code that needs the path must call getPath.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public int compareTo(ExprValue o) {
        // No ordering is defined, so asking this value to compare itself always fails.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public ExprValue add(ExprValue b) {
        // Arithmetic here and in subtract, multiply, divide and modulo below throws for any
        // operand, even null, because the operand is never inspected.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public ExprValue subtract(ExprValue b) {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public ExprValue multiply(ExprValue b) {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public ExprValue divide(ExprValue b) {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public ExprValue modulo(ExprValue b) {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public ExprValue or(ExprValue b) {
        // Boolean operators likewise throw without looking at b, so a path never short-circuits to
        // a result.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public ExprValue and(ExprValue b) {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public ExprValue not() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public boolean isEqualTo(ExprValue other) {
        // Even equality with another path throws; two of these values can only be compared through
        // their getPath strings.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public boolean compareTo(ELNodeType opType, ExprValue b) {
        // Operator-based comparison throws for every opType, and so does the epsilon overload
        // below.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public boolean compareTo(ELNodeType opType, ExprValue b, ExprValue epsilon) {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public Object toValue(ExprValueType dataType) {
        // No conversion to any ExprValueType is offered, whatever target type is asked for.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public ExprValue convertStringOperandToNumericIfPossible() {
        // Throws instead of returning this, so string-to-number coercion never passes a path on
        // unchanged.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public BigDecimal bigDecimalValue() {
        // Each typed accessor from here on, numeric, binary, text and boolean, throws rather than
        // returning null.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public byte[] bytesValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public Integer intValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public Long longValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public Float floatValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public Double doubleValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public String stringValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public Boolean booleanValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    /**
     * Date and time accessors, in plain and Temporal form alike, throw the same exception.
     */
    public LocalDate dateValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public OffsetDateTime dateTimeValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public Temporal dateTimeAsTemporalValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public LocalTime timeValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    public Temporal timeAsTemporalValue() {
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }

    @Override
    public ExprValueType getType() {
        // No type is reported either, so code that branches on getType must test hasValue first.
        throw new ExprValueException(Messages.getMessage("HPathExprValue.unsupportedOperation"));
    }
}
