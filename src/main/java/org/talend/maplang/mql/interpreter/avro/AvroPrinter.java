/*
 * Turns an Avro value into JSON-like text, either compact on one line or pretty, with newlines and
 * one TAB unit of indentation per nesting level. One recursive dispatcher picks a printer from the
 * runtime class of the value: record, array, enum symbol, map, or a leaf printer. The leaf printer
 * quotes strings and uses the schema to show decimal bytes and date, time and timestamp numbers as
 * readable values. Schemas flow down with the values and are unwrapped through AvroSchemaUtils
 * when optional. Every step writes into one StringBuilder, and the pretty flag is fixed at
 * construction.
 */
package org.talend.maplang.mql.interpreter.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;

/**
 * Pretty print of an Avro Object.
 * 
 */
public class AvroPrinter {

    private static final String SPACE = " ";

    /**
     * Indent unit for one nesting level in pretty mode, so depth 2 gives six spaces.
     */
    private static final String TAB = "   ";

    private static final String OPENING_CURLY_BRACKET = "{";

    private static final String CLOSING_CURLY_BRACKET = "}";

    private static final String OPENING_SQUARE_BRACKET = "[";

    private static final String CLOSING_SQUARE_BRACKET = "]";

    private static final String ASSIGN = ":";

    private static final String COMMA = ",";

    private static final String QUOTE = "\"";

    /**
     * When true, output spans lines with indentation; when false, indent writes nothing and items
     * are separated by a comma and a single space.
     */
    private boolean pretty;

    public AvroPrinter() {
        this(false);
    }

    public AvroPrinter(boolean pretty) {
        this.pretty = pretty;
    }

    /**
     * Starts at depth 0 with a fresh buffer; the schema given here is consulted only for maps and
     * leaves, because records and arrays read their own schemas.
     */
    public String print(Object value, Schema schema) {
        StringBuilder buf = new StringBuilder();
        print(buf, value, schema, 0);
        return buf.toString();
    }

    private void print(StringBuilder buf, Object value, Schema schema, int indent) {
        // Dispatch goes by the value's class, not its schema; anything unmatched, including null,
        // reaches the leaf printer, and null is appended as the text null.
        if (value instanceof GenericRecord) {
            printRecord(buf, (GenericRecord) value, indent);
        } else if (value instanceof GenericArray) {
            printArray(buf, (GenericArray<?>) value, indent);
        } else if (value instanceof GenericEnumSymbol) {
            printEnum(buf, (GenericEnumSymbol) value, indent);
        } else if (value instanceof Map) {
            // Keys are later read with toString, so non-String keys such as Utf8 still print
            // despite this cast.
            printMap(buf, (Map<String, Object>) value, schema, indent);
        } else {
            printPrimitive(buf, value, schema, indent);
        }
    }

    /**
     * Enum symbols print as quoted strings of their symbol text; the indent is not needed because
     * they never span lines.
     */
    private void printEnum(StringBuilder buf, GenericEnumSymbol<?> enumValue, int indent) {
        printString(buf, enumValue.toString());
    }

    /**
     * Uses the record's own schema for field order and field schemas, and separators go only
     * between fields. Compact example: {"a": 1, "b": "x"}. In pretty mode both newlines are
     * written even for a record with no fields.
     */
    private void printRecord(StringBuilder buf, GenericRecord record, int indent) {
        buf.append(OPENING_CURLY_BRACKET);
        if (pretty) {
            newLine(buf);
        }
        Schema recordSchema = record.getSchema();
        List<Schema.Field> fields = recordSchema.getFields();
        int size = fields.size();
        int index = 0;
        for (Schema.Field field : fields) {
            String name = field.name();
            Object value = record.get(name);
            // Unwrapping lets the leaf printer see a logical type such as a date instead of the
            // optional union around it.
            Schema fieldSchema = removeOptional(field.schema());
            printRecordField(buf, name, value, fieldSchema, indent + 1);
            if (index < size - 1) {
                comma(buf);
                if (pretty) {
                    newLine(buf);
                } else {
                    space(buf);
                }
            }
            index++;
        }
        if (pretty) {
            newLine(buf);
        }
        // The closing brace sits at the record's own depth, while its fields sit one level deeper.
        indent(buf, indent);
        buf.append(CLOSING_CURLY_BRACKET);
    }

    /**
     * Pretty mode writes a space before the colon as well as after it ("a" : 1), and compact mode
     * gives "a": 1. The value is printed at the field's depth, so a nested container closes
     * aligned with its field name.
     */
    private void printRecordField(StringBuilder buf, String name, Object value, Schema schema, int indent) {
        indent(buf, indent);
        printString(buf, name);
        if (pretty) {
            space(buf);
        }
        assign(buf);
        space(buf);
        print(buf, value, schema, indent);
    }

    /**
     * Arrays of non-container items stay on one line, while arrays of records, maps, arrays or
     * unions put each item on its own line in pretty mode.
     */
    private void printArray(StringBuilder buf, GenericArray<?> array, int indent) {
        if (isArrayOfPrimitive(array)) {
            printArrayLine(buf, array, indent);
        } else {
            printArrayHierarchy(buf, array, indent);
        }
    }

    /**
     * Every entry shares one value schema, taken from the map schema or, when the schema is a
     * choice, from the union branch that Avro resolves for this map.
     */
    private void printMap(StringBuilder buf, Map<String, Object> map, Schema schema, int indent) {
        Schema valueSchema = null;
        if (AvroSchemaUtils.isChoice(schema)) {
            GenericData genericData = GenericData.get();
            int index = genericData.resolveUnion(schema, map);
            Schema resolvedSchema = schema.getTypes().get(index);
            valueSchema = resolvedSchema.getValueType();
        } else {
            valueSchema = schema.getValueType();
        }
        buf.append(OPENING_CURLY_BRACKET);
        if (pretty) {
            newLine(buf);
        }
        int size = map.size();
        int index = 0;
        for (Map.Entry<?, Object> mapEntry : map.entrySet()) {
            String name = mapEntry.getKey().toString();
            Object value = mapEntry.getValue();
            Schema fieldSchema = removeOptional(valueSchema);
            printRecordField(buf, name, value, fieldSchema, indent + 1);
            if (index < size - 1) {
                comma(buf);
                if (pretty) {
                    newLine(buf);
                } else {
                    space(buf);
                }
            }
            index++;
        }
        // The size guard means an empty pretty map prints as an opening brace, one newline and the
        // closing brace, without the extra blank line an empty record gets.
        if (pretty) {
            if (size > 0) {
                newLine(buf);
            }
        }
        indent(buf, indent);
        buf.append(CLOSING_CURLY_BRACKET);
    }

    /**
     * Items stay at the array's depth because they never break lines. Pretty mode pads inside the
     * brackets, as in [ 1, 2 ], while compact mode gives [1, 2].
     */
    private void printArrayLine(StringBuilder buf, GenericArray<?> array, int indent) {
        Schema itemSchema = removeOptional(array.getSchema().getElementType());
        buf.append(OPENING_SQUARE_BRACKET);
        if (pretty) {
            space(buf);
        }
        int size = array.size();
        for (int i = 0; i < size; i++) {
            Object item = array.get(i);
            print(buf, item, itemSchema, indent);
            if (i < size - 1) {
                comma(buf);
                space(buf);
            }
        }
        if (pretty) {
            space(buf);
        }
        buf.append(CLOSING_SQUARE_BRACKET);
    }

    /**
     * Each item is indented and printed one level deeper so that its own closing bracket lines up
     * under its opening bracket.
     */
    private void printArrayHierarchy(StringBuilder buf, GenericArray<?> array, int indent) {
        Schema itemSchema = removeOptional(array.getSchema().getElementType());
        buf.append(OPENING_SQUARE_BRACKET);
        if (pretty) {
            newLine(buf);
        }
        int size = array.size();
        for (int i = 0; i < size; i++) {
            Object item = array.get(i);
            indent(buf, indent + 1);
            print(buf, item, itemSchema, indent + 1);
            if (i < size - 1) {
                comma(buf);
                if (pretty) {
                    newLine(buf);
                } else {
                    space(buf);
                }
            }
        }
        if (pretty) {
            newLine(buf);
        }
        indent(buf, indent);
        buf.append(CLOSING_SQUARE_BRACKET);
    }

    /**
     * Layout is decided from the unwrapped element schema, not from the items themselves; every
     * type other than the four listed, including enum, fixed, bytes and string, counts as
     * primitive.
     */
    private boolean isArrayOfPrimitive(GenericArray<?> array) {
        Schema itemSchema = removeOptional(array.getSchema().getElementType());
        switch (itemSchema.getType()) {
        case ARRAY:
        case MAP:
        case RECORD:
        case UNION:
            return false;
        }
        return true;
    }

    private void printPrimitive(StringBuilder buf, Object value, Schema schema, int indent) {
        printValue(buf, value, schema);
    }

    private void printString(StringBuilder buf, String value) {
        appendString(buf, value);
    }

    /**
     * Strings and Utf8 are quoted, while numbers, booleans and any other value are appended
     * unquoted through their text form.
     */
    private void printValue(StringBuilder buf, Object value, Schema schema) {
        if (value instanceof String) {
            appendString(buf, (String) value);
        } else if (value instanceof Utf8) {
            appendString(buf, ((Utf8) value).toString());
        } else if (value instanceof ByteBuffer) {
            // The decimal logical type is looked for on the schema itself or, for a union, on the
            // first branch that is a decimal; the bytes are then decoded through AvroUtils with
            // that schema.
            Schema decimalSchema = null;
            if (schema != null) {
                if (AvroSchemaUtils.isUnion(schema)) {
                    List<Schema> types = schema.getTypes();
                    decimalSchema = types.stream() //
                            .filter(type -> AvroSchemaUtils.isDecimal(type)) //
                            .findFirst() //
                            .orElse(null);
                } else if (AvroSchemaUtils.isDecimal(schema)) {
                    decimalSchema = schema;
                }
            }
            if ((schema != null) && (decimalSchema != null)) {
                BigDecimal decimal = AvroUtils.bytesToDecimal((ByteBuffer) value, decimalSchema);
                buf.append(decimal);
            } else {
                // ByteBuffer.array() returns the whole backing array, and its text form comes from
                // the expression language value.
                ExprValue exprValue = new ExprValueImpl(((ByteBuffer) value).array());
                buf.append(exprValue.stringValue());
            }
        } else if (value instanceof Integer) {
            // Ints are checked against the date logical type first and then time; a plain int, or
            // a null schema, prints as the number.
            if (schema != null) {
                if (AvroSchemaUtils.isDate(schema)) {
                    buf.append(AvroUtils.integerToDate((Integer) value));
                } else if (AvroSchemaUtils.isTime(schema)) {
                    buf.append(AvroUtils.integerToTime((Integer) value));
                } else {
                    buf.append(Integer.toString((Integer) value));
                }
            } else {
                buf.append(Integer.toString((Integer) value));
            }
        } else if (value instanceof Long) {
            // Longs print as a date-time only when the schema carries that logical type; otherwise
            // they print as the number.
            if ((schema != null) && AvroSchemaUtils.isDateTime(schema)) {
                buf.append(AvroUtils.longToDateTime((Long) value));
            } else {
                buf.append(Long.toString((Long) value));
            }
        } else {
            buf.append(value);
        }
    }

    /**
     * No escaping is applied, so quotes or backslashes inside the value are copied as they are.
     */
    private void appendString(StringBuilder buf, String value) {
        buf.append(QUOTE);
        buf.append(value);
        buf.append(QUOTE);
    }

    /**
     * Writes depth copies of TAB in pretty mode; in compact mode it writes nothing, so depth never
     * changes compact output.
     */
    private void indent(StringBuilder buf, int depth) {
        if (pretty) {
            for (int i = 0; i < depth; i++) {
                buf.append(TAB);
            }
        }
    }

    private void comma(StringBuilder buf) {
        buf.append(COMMA);
    }

    private void space(StringBuilder buf) {
        buf.append(SPACE);
    }

    private void assign(StringBuilder buf) {
        buf.append(ASSIGN);
    }

    private void newLine(StringBuilder buf) {
        buf.append("\n");
    }

    /**
     * Replaces an optional schema with the schema AvroSchemaUtils extracts from it and returns any
     * other schema unchanged.
     */
    private Schema removeOptional(Schema schema) {
        return AvroSchemaUtils.isOptional(schema) ? AvroSchemaUtils.getOptionalSchema(schema) : schema;
    }

}
