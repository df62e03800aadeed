/*
 * Teaches the generic value-to-schema matcher how to inspect values held in the interpreter's JSON
 * model. JsonRecord stands for records, and also for maps when its schema says so; JsonArray
 * stands for arrays; anything that is not an AbstractJsonObject, null included, counts as a
 * primitive. Each matchesX hook grades one primitive value against one scalar type as EXACT_MATCH,
 * WEAK_MATCH or NO_MATCH, so a number can still fit a wider or narrower numeric type with a weaker
 * grade. Date, time and datetime types never match any value here.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.impl.datum.MatchingResult;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;
import org.talend.maplang.mql.interpreter.impl.json.AbstractJsonObject;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

public class JsonMatcher extends ValueSchemaMatcher {

    @Override
    protected boolean isRecord(Object value) {
        return value instanceof JsonRecord;
    }

    @Override
    protected Set<String> getRecordFields(Object record) {
        // The cast assumes isRecord returned true for this value; any other type throws
        // ClassCastException, and the same precondition holds for the other record, array and map
        // accessors.
        return ( (JsonRecord) record ).keySet();
    }

    @Override
    protected boolean hasField(Object record, String fieldName) {
        return ( (JsonRecord) record ).hasField(fieldName);
    }

    @Override
    protected Object getRecordFieldValue(Object record, String fieldName) {
        return ( (JsonRecord) record ).get(fieldName);
    }

    @Override
    protected boolean isArray(Object value) {
        return value instanceof JsonArray;
    }

    @Override
    protected int getArraySize(Object array) { // NOSONAR
        return ( (JsonArray) array ).size();
    }

    @Override
    protected Object getArrayItem(Object array, int index) {
        return ( (JsonArray) array ).getItem(index);
    }

    @Override
    protected boolean isMap(Object value) {
        // A JsonRecord only counts as a map when it carries a schema that MqlSchemaUtils flags as
        // a map; a record without a schema is always treated as a plain record.
        if (value instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord) value;
            if (jsonRecord.hasMqlSchema()) {
                return MqlSchemaUtils.isMap(jsonRecord.getMqlSchema(), true);
            }
        }
        return false;
    }

    @Override
    protected List<String> getMapKeys(Object value, int limit) {
        JsonRecord jsonRecord = (JsonRecord) value;
        // Keys come in the record's key-set order, cut to the first limit of them; a limit above
        // the key count returns every key.
        return jsonRecord.keySet().stream().limit(limit).collect(Collectors.toList());
    }

    @Override
    protected Object getMapValue(Object value, String key) {
        JsonRecord jsonRecord = (JsonRecord) value;
        return jsonRecord.get(key);
    }

    @Override
    protected ValueSchemaChoiceResolver createChoiceResolver() {
        // Each resolver gets a fresh matcher rather than this instance; the matcher has no fields,
        // so both behave alike.
        return new ValueSchemaChoiceResolver(new JsonMatcher());
    }

    @Override
    protected boolean isPrimitive(Object value) {
        // Null also counts as primitive, since null is not an instance of AbstractJsonObject.
        return !( value instanceof AbstractJsonObject );
    }

    @Override
    protected MatchingResult matchesBoolean(Object value) {
        return Boolean.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDate(Object value) {
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDateTime(Object value) {
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesTime(Object value) {
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDecimal(Object value) {
        // Only a BigDecimal is exact; every other boxed number can be read as a decimal, so it is
        // a weak match.
        if (BigDecimal.class.isInstance(value)) {
            return MatchingResult.EXACT_MATCH;
        } else if (Float.class.isInstance(value) ||
                Double.class.isInstance(value) ||
                Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value)) {
            return MatchingResult.WEAK_MATCH;
        }
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesDouble(Object value) {
        // Only a Double is exact; the other numeric types, including BigDecimal, are weak matches.
        if (Double.class.isInstance(value)) {
            return MatchingResult.EXACT_MATCH;
        } else if (BigDecimal.class.isInstance(value) ||
                Float.class.isInstance(value) ||
                Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value)) {
            return MatchingResult.WEAK_MATCH;
        }
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesFloat(Object value) {
        if (Float.class.isInstance(value)) {
            return MatchingResult.EXACT_MATCH;
        } else if (Double.class.isInstance(value)) {
            // A double that passes the float range check, such as 2.5, counts as exact; 1e40 is
            // above Float.MAX_VALUE and is only a weak match.
            double d = (Double) value;
            if (d <= Float.MAX_VALUE && d >= Float.MIN_VALUE) {
                return MatchingResult.EXACT_MATCH;
            } else {
                return MatchingResult.WEAK_MATCH;
            }
        } else if (Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value)) {
            return MatchingResult.WEAK_MATCH;
        } else if (BigDecimal.class.isInstance(value)) {
            BigDecimal bd = (BigDecimal) value;
            // Precision counts significant digits: 123.4567 has precision 7 and matches exactly,
            // while 1.23456789 has 9 and is only weak.
            if (bd.precision() <= 7) {
                return MatchingResult.EXACT_MATCH;
            } else {
                return MatchingResult.WEAK_MATCH;
            }
        }
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesInteger(Object value) {
        if (Integer.class.isInstance(value)) {
            return MatchingResult.EXACT_MATCH;
        } else if (BigInteger.class.isInstance(value)) {
            BigInteger bigInt = (BigInteger) value;
            // intValueExact throws when the value does not fit in 32 bits, so 42 is exact and 2^40
            // becomes weak; Long values reach no branch and give NO_MATCH.
            try {
                bigInt.intValueExact();
                return MatchingResult.EXACT_MATCH;
            } catch (ArithmeticException e) { // NOSONAR
                return MatchingResult.WEAK_MATCH;
            }
        }
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesLong(Object value) {
        // Long, Integer and BigInteger values are all exact here, with no range check on the
        // BigInteger.
        if (Long.class.isInstance(value) ||
                BigInteger.class.isInstance(value) ||
                Integer.class.isInstance(value)) {
            return MatchingResult.EXACT_MATCH;
        }
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesString(Object value) {
        if (String.class.isInstance(value)) {
            return MatchingResult.EXACT_MATCH;
        } else if (isPrimitive(value)) {
            return MatchingResult.WEAK_MATCH;
        }
        return MatchingResult.NO_MATCH;
    }

    @Override
    protected MatchingResult matchesBytes(Object value) {
        // BYTES has no JSON form, so no JSON value matches it.
        return MatchingResult.NO_MATCH;
    }

}
