/*
 * Checks that a script result is made to fit an output schema set on the interpreter. Quantities
 * given as JSON strings come out as the ints the output schema asks for. A result with an unknown
 * field or a wrong kind is rejected with an MqlSchemaException. Avro decimals, including values
 * produced by sub-queries, are rescaled and widened to fit the branches of the output schema. One
 * helper builds a JSON interpreter with the shared input and output schema, and another digs the
 * schema exception out of the thrown interpreter exception.
 */
package org.talend.maplang.mql.interpreter.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroPrinter;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class SchemaCheckingTest {

    /**
     * The output schema is an array of Out records, each with a string id and an int qty.
     */
    private static final Schema OUT = Schema.createArray(
            SchemaBuilder.record("Out").fields().requiredString("id").requiredInt("qty").endRecord());

    /**
     * The qty values are JSON strings, so a passing run shows that they are converted to the int
     * the output schema requires.
     */
    private static final String INPUT = "{\"orders\": [{\"id\": \"a\", \"qty\": \"1\"}, {\"id\": \"b\", \"qty\": \"3\"}]}";

    private static JsonMqlInterpreter interpreter(String script) {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.setScript(script);
        interpreter.setInput("input", INPUT);
        interpreter.setOutputSchema(OUT);
        return interpreter;
    }

    /**
     * The schema exception may be wrapped at any depth, so the loop follows getCause down to the
     * innermost throwable. The test fails if that throwable is not an MqlSchemaException.
     */
    private static MqlSchemaException schemaError(String script) {
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> interpreter(script).evalAsString());
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return assertInstanceOf(MqlSchemaException.class, cause);
    }

    @Test
    void runsAScriptWhoseResultFitsTheOutputSchema() {
        JsonMqlInterpreter interpreter = interpreter("FROM input.orders AS o SELECT { id = o.id, qty = o.qty }");
        // The quoted "1" and "3" come out as the numbers 1 and 3.
        assertEquals("[{'id':'a','qty':1},{'id':'b','qty':3}]", ScriptRunner.compact(interpreter.evalAsString()));
        // The derived MQL output schema keeps the name Out of the item record from the Avro schema
        // that was set.
        assertEquals("Out", interpreter.getOutputMqlSchema().getItemSchema().getName());
    }

    @Test
    void rejectsAResultThatCannotFit() {
        // total is not a field of Out, so the result cannot fit.
        assertEquals("Unknown record field \"total\".",
                schemaError("FROM input.orders AS o SELECT { id = o.id, total = o.qty }").getMessage());
        // Here qty is given a nested record where Out expects an int.
        MqlSchemaException e = schemaError("FROM input.orders AS o SELECT { id = o.id, qty = { n = o.qty } }");
        assertEquals("A RECORD is produced but the output schema expects INTEGER.", e.getMessage());
        // getElementPath names the field where the mismatch was found.
        assertEquals("qty", e.getElementPath());
    }

    @Test
    void buildsAnAvroValueUnderAChoiceOfTheOutputSchema() {
        // A decimal with precision 10 and scale 2 stored as bytes, so 2.50 is encoded as bytes
        // under this schema.
        Schema price = LogicalTypes.decimal(10, 2).addToSchema(Schema.create(Schema.Type.BYTES));
        Schema input = SchemaBuilder.record("In").fields().name("price").type(price).noDefault().endRecord();
        GenericRecord record = new GenericData.Record(input);
        record.put("price", AvroUtils.decimalToBytes(new BigDecimal("2.50"), price));
        // The output union offers int and a decimal with scale 3. The product 2.50 * 2 prints as
        // 5.000, which shows it was written under the scale-3 branch.
        Schema wide = LogicalTypes.decimal(10, 3).addToSchema(Schema.create(Schema.Type.BYTES));
        Schema output = SchemaBuilder.record("Out").fields().name("v")
                .type(Schema.createUnion(Schema.create(Schema.Type.INT), wide)).noDefault().endRecord();
        AvroMqlInterpreter interpreter = MqlInterpreterFactory.createForAvro()
                .setScript("SELECT { v = input.price * 2 }").setInput("input", record);
        interpreter.setOutputSchema(output);
        Object result = interpreter.evalAsPayload();
        assertEquals("{\"v\": 5.000}", new AvroPrinter().print(result, output));
    }

    @Test
    void adaptsTheResultOfASubQueryInAnExpressionToTheOutputSchema() {
        Schema price = LogicalTypes.decimal(10, 2).addToSchema(Schema.create(Schema.Type.BYTES));
        Schema item = SchemaBuilder.record("Item").fields().requiredInt("qty").name("price").type(price).noDefault()
                .endRecord();
        Schema input = SchemaBuilder.record("In").fields().name("items").type(Schema.createArray(item)).noDefault()
                .endRecord();
        GenericRecord line = new GenericData.Record(item);
        line.put("qty", 2);
        line.put("price", AvroUtils.decimalToBytes(new BigDecimal("18.75"), price));
        GenericRecord record = new GenericData.Record(input);
        // GenericData.Array wraps the single line under the items field's array schema.
        record.put("items", new GenericData.Array<>(input.getField("items").schema(), List.of(line)));
        Schema wide = LogicalTypes.decimal(10, 3).addToSchema(Schema.create(Schema.Type.BYTES));
        // q asks for longs although qty is an int, and p asks for scale-3 decimals although price
        // has scale 2, so both sub-query results must be widened.
        Schema output = SchemaBuilder.record("Out").fields()
                .name("q").type(Schema.createArray(Schema.create(Schema.Type.LONG))).noDefault()
                .name("p").type(Schema.createArray(wide)).noDefault().endRecord();
        AvroMqlInterpreter interpreter = MqlInterpreterFactory.createForAvro()
                .setScript("SELECT { q = (FROM input.items AS i SELECT i.qty), p = (FROM input.items AS i SELECT i.price) }")
                .setInput("input", record);
        interpreter.setOutputSchema(output);
        Object result = interpreter.evalAsPayload();
        // qty 2 comes out as a long and 18.75 is rescaled to 18.750.
        assertEquals("{\"q\": [2], \"p\": [18.750]}", new AvroPrinter().print(result, output));
        // validate confirms that the built record actually matches the output schema, not only
        // that it prints the same way.
        assertTrue(GenericData.get().validate(output, result));
    }
}
