/*
 * Runs MQL scripts over JSON input through the JSON interpreter and checks the results and the
 * errors. Most cases filter the two orders in INPUT by quantity, either through ScriptRunner or
 * through an interpreter built by MqlInterpreterFactory. An interpreter is given a script, a named
 * input and, optionally, an Avro input schema, and then evaluated as a payload or as a string. The
 * other cases cover a JSON object that fits no branch of a union in the input schema, and parse
 * errors in the script or in the JSON, which report a line and column.
 */
package org.talend.maplang.mql.interpreter.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;

class JsonMqlInterpreterTest {

    /**
     * The WHERE keeps only orders with qty above 1, so of the two orders in INPUT only "b" (qty 3)
     * survives.
     */
    private static final String SCRIPT = "FROM input.orders AS o WHERE o.qty > 1 SELECT { id = o.id, qty = o.qty }";

    private static final String INPUT = "{\"orders\": [{\"id\": \"a\", \"qty\": 1}, {\"id\": \"b\", \"qty\": 3}]}";

    @Test
    void transformsJsonText() {
        // The expected string is in the single-quoted compact form that ScriptRunner.run returns,
        // not the raw JSON spelling.
        assertEquals("[{'id':'b','qty':3}]", ScriptRunner.run(SCRIPT, INPUT));
    }

    @Test
    void givesThePayloadWithAnInputSchemaAndASharedContext() {
        Schema order = SchemaBuilder.record("Order").fields().requiredString("id").requiredInt("qty").endRecord();
        Schema input = SchemaBuilder.record("Input").fields().name("orders").type(Schema.createArray(order))
                .noDefault().endRecord();
        JsonMqlInterpreter interpreter = MqlInterpreterFactory
                .createForJson(MqlInterpreterContextFactory.createForJson());
        interpreter.setScript(SCRIPT);
        // The name "input" must match the root the script reads in its FROM path.
        interpreter.setInput("input", INPUT);
        interpreter.setInputSchema(input);
        // evalAsPayload returns the interpreter's own value objects instead of text, so the single
        // surviving order is read back as a JsonRecord by field name.
        JsonArray result = (JsonArray) interpreter.evalAsPayload();
        assertEquals(1, result.size());
        assertEquals("b", ((JsonRecord) result.get(0)).get("id"));
    }

    @Test
    void rejectsAnObjectThatFitsNoAlternativeOfItsInputSchema() {
        Schema a = SchemaBuilder.record("A").fields().requiredInt("a").endRecord();
        // Field o is a union of int and record A, so a JSON object can fit only the A branch,
        // which needs an int field a.
        Schema input = SchemaBuilder.record("In").fields().name("o")
                .type(Schema.createUnion(Schema.create(Schema.Type.INT), a)).noDefault().endRecord();
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        // The setters return the interpreter, which allows the chained calls.
        interpreter.setScript("SELECT { v = input.o }").setInput("input", "{\"o\": {\"a\": 1}}").setInputSchema(input);
        assertEquals("{'v':{'a':1}}", ScriptRunner.compact(interpreter.evalAsString()));
        // The same interpreter is reused with a new input whose object has a field b instead of a,
        // so no record branch of the union matches and evaluation throws.
        interpreter.setInput("input", "{\"o\": {\"b\": \"x\"}}").setInputSchema(input);
        assertEquals("No RECORD alternative of the choice schema matches the JSON value.",
                assertThrows(MqlInterpreterException.class, interpreter::evalAsString).getMessage());
    }

    @Test
    void reportsWhatAndWhereForBadScriptsAndInputs() {
        // The script stops right after SELECT; the text is 29 characters long, so the error points
        // at column 30, just past its end.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("FROM input.orders AS o SELECT", INPUT));
        assertTrue(e.getMessage().contains("line 1, column 30"), e.getMessage());
        // The JSON is {"orders": [,]}, where the stray comma sits at column 13.
        e = assertThrows(MqlInterpreterException.class, () -> ScriptRunner.run(SCRIPT, "{\"orders\": [,]}"));
        assertTrue(e.getMessage().contains("line 1, column 13"), e.getMessage());
    }

    @Test
    void skipsEachBlockCommentAndReportsTheFirstBadCharacter() {
        // The JSON here uses single-quoted keys and block comments, including an empty one, and
        // all of it is accepted; the comments are skipped.
        assertEquals("{'a':1,'b':2}",
                ScriptRunner.run("SELECT { a = input.a, b = input.b }", "{/* x */ 'a': 1, /* y */ 'b': 2 /**/}"));
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("SELECT { a = input.a }", "{'a': |  1}"));
        assertTrue(e.getMessage().contains("Invalid Input:|\" at line 1, column 7"), e.getMessage());
    }
}
