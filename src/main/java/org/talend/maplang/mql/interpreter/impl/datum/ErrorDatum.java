/*
 * Carries an error message as a value, so lookups can return an error as an ordinary result
 * instead of throwing. The static helpers create and recognise such values, and recognition goes
 * by the private ErrorValue type rather than by message text.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;

public class ErrorDatum extends InternalDatum {

    private ErrorValue value;

    /**
     * True only for objects made by errorValue or held by an ErrorDatum, since ErrorValue is
     * private; null gives false.
     */
    public static boolean isErrorValue(Object value) {
        return value instanceof ErrorValue;
    }

    /**
     * Precondition: isErrorValue(value) must be true, otherwise the cast throws
     * ClassCastException.
     */
    public static String getError(Object value) {
        return ((ErrorValue) value).getError();
    }

    public static boolean isErrorDatum(MqlDatum datum) {
        return datum instanceof ErrorDatum;
    }

    public static ErrorValue errorValue(String error) {
        return new ErrorValue(error);
    }

    public ErrorDatum(String error) {
        super("errorDatum");
        this.value = new ErrorValue(error);
    }

    public String getError() {
        return value.getError();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.mql.interpreter.datum.MqlDatum#getValue()
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Private, so the only instances come from errorValue and the ErrorDatum constructor.
     */
    private static class ErrorValue {

        private String error;

        public ErrorValue(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }

        @Override
        public String toString() {
            // Printed as the message after a fixed prefix, for example "ERROR: bad path".
            return "ERROR: " + error;
        }

    }

}
