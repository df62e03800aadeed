package org.talend.maplang.mql.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class ControlReuseTest {

    /**
     * Declares y as a double, so the int 41 comes out as 41.0 when this schema applies.
     */
    private static final Schema Y_DOUBLE = SchemaBuilder.record("Out").fields().requiredDouble("y").endRecord();

    /**
     * ys holds one record whose own xs has one element; the UNNEST case uses it.
     */
    private static final String INPUT = "{\"xs\": [1, 2], \"ys\": [{\"xs\": [3]}]}";

    /** Canceled once the build has begun its first step, after it has set up the index variables. */
    private static class CancelingMonitor implements ProgressMonitor {

        /**
         * One counter is shared by every child, so the cancellation point does not depend on
         * nesting.
         */
        private final int[] children;

        CancelingMonitor(int[] children) {
            this.children = children;
        }

        @Override
        public void beginTask(String name, int totalWork) {
        }

        @Override
        public void done() {
        }

        @Override
        public boolean isCanceled() {
            // Canceled once the second child has been handed out.
            return children[0] >= 2;
        }

        @Override
        public ProgressMonitor newChild(int work) {
            children[0]++;
            return new CancelingMonitor(children);
        }
    }

    private static JsonMqlInterpreter interpreter(String script, String input) {
        return MqlInterpreterFactory.createForJson().setScript(script).setInput("input", input);
    }

    private static String run(JsonMqlInterpreter interpreter) {
        return ScriptRunner.compact(interpreter.evalAsString());
    }

    private static GenericRecord record(String name, Schema.Type type, Object y) {
        Schema schema = SchemaBuilder.record(name).fields().name("y").type(Schema.create(type)).noDefault().endRecord();
        GenericRecord record = new GenericData.Record(schema);
        record.put("y", y);
        return record;
    }

    @Test
    void newInputAndSchemasTakeEffect() {
        // This input has no xs, so the run fails. A later setInput then replaces both the data and
        // its inferred shape: a string v and an extra field w are accepted.
        JsonMqlInterpreter interpreter = interpreter("FROM input.xs AS x SELECT x", "{\"ys\": []}");
        assertThrows(MqlInterpreterException.class, interpreter::evalAsString);
        interpreter.setInput("input", "{\"xs\": [{\"v\": 1}]}");
        assertEquals("[{'v':1}]", run(interpreter));
        interpreter.setInput("input", "{\"xs\": [{\"v\": \"text\", \"w\": \"new\"}]}");
        assertEquals("[{'v':'text','w':'new'}]", run(interpreter));

        interpreter = interpreter("FROM input.xs AS x SELECT count(x)", INPUT);
        assertEquals("2", run(interpreter));
        // The aggregate is computed again on the new input: 2 items, then 1.
        assertEquals("1", run(interpreter.setInput("input", "{\"xs\": [5]}")));

        interpreter = interpreter("SELECT { y = input.y }", "{\"y\": 41}");
        assertEquals("{'y':41}", run(interpreter));
        assertEquals("{'y':41.0}", run(interpreter.setOutputSchema(Y_DOUBLE)));
        // A null output schema clears it. The input schema alone then gives 41.0, and it is
        // returned as set.
        interpreter.setOutputSchema(null).setInputSchema(Y_DOUBLE);
        assertEquals("{'y':41.0}", run(interpreter));
        assertEquals(Y_DOUBLE, interpreter.getInputSchema());

        AvroMqlInterpreter avro = MqlInterpreterFactory.createForAvro().setScript("SELECT { y = input.y }")
                .setInput("input", record("R", Schema.Type.INT, 1));
        assertEquals("{\"y\": 1}", avro.evalAsPayload().toString());
        // A record of another schema replaces the earlier one, and the input schema follows it.
        avro.setInput("input", record("R2", Schema.Type.STRING, "s"));
        assertEquals("{\"y\": \"s\"}", avro.evalAsPayload().toString());
        assertEquals("R2", avro.getInputSchema().getName());
    }

    @Test
    void inputSchemaOfAnyInput() {
        // Asking for the input schema before any input fails with the same message as evaluating.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> MqlInterpreterFactory.createForJson().getInputSchema());
        assertEquals("No input data has been set.", e.getMessage());
        // Scalar JSON inputs are given scalar types; the JSON null gives the null type.
        String[][] cases = { { "42", "int" }, { "\"txt\"", "string" }, { "true", "boolean" }, { "null", "null" } };
        for (String[] c : cases) {
            assertEquals(c[1], interpreter("SELECT input", c[0]).getInputSchema().getType().getName());
        }
    }

    @Test
    void secondRunCountsIndexesFromTheStart() {
        JsonMqlInterpreter interpreter = interpreter("FROM input.xs AS x INDEX $i SELECT $i", INPUT);
        // Index variables restart on every run: [0,1] twice, and with a start of 10, [10,11]
        // twice.
        assertEquals("[0,1]", run(interpreter));
        assertEquals("[0,1]", run(interpreter));
        interpreter = interpreter("FROM input.xs AS x INDEX $i = 10 SELECT $i", INPUT);
        assertEquals("[10,11]", run(interpreter));
        assertEquals("[10,11]", run(interpreter));
    }

    @Test
    void runAfterACanceledOrFailedBuild() {
        String[] scripts = { "FROM input.xs AS x INDEX $i SELECT $i", "WITH $k = 2 FROM input.xs AS x SELECT $k",
                "FROM input.ys AS y UNNEST y.xs AS x INDEX $i SELECT $i" };
        for (String script : scripts) {
            JsonMqlInterpreter interpreter = interpreter(script, INPUT);
            // A run canceled during the build must leave no state behind, so the next run equals
            // one on a fresh interpreter. The scripts cover INDEX, WITH and an UNNEST with INDEX.
            assertNull(interpreter.evalAsPayload(new CancelingMonitor(new int[1])));
            assertEquals(run(interpreter(script, INPUT)), run(interpreter));
        }

        JsonMqlInterpreter interpreter = interpreter("FROM input.xs AS x INDEX $i SELECT { i = $i, z = 1 }", INPUT);
        interpreter.setOutputSchema(Schema.createArray(
                SchemaBuilder.record("Out").fields().requiredInt("i").endRecord()));
        // The same error comes back on the second run, so a failed build does not hide it.
        for (int n = 0; n < 2; n++) {
            assertEquals("Unknown record field \"z\".",
                    assertThrows(MqlInterpreterException.class, interpreter::evalAsString).getMessage());
        }
    }

    @Test
    void outputMqlSchemaIsUsed() {
        JsonMqlInterpreter interpreter = interpreter("SELECT { y = input.y }", "{\"y\": 41}");
        // The MQL schema is derived from the Avro one in this interpreter's context. A schema
        // without y then makes y an unknown field.
        interpreter.setOutputMqlSchema(AvroSchemaUtils.toMqlSchema(interpreter.getContext(), Y_DOUBLE));
        assertEquals("{'y':41.0}", run(interpreter));
        Schema noY = SchemaBuilder.record("Out").fields().requiredDouble("z").endRecord();
        interpreter.setOutputMqlSchema(AvroSchemaUtils.toMqlSchema(interpreter.getContext(), noY));
        assertEquals("Unknown record field \"y\".",
                assertThrows(MqlInterpreterException.class, interpreter::evalAsString).getMessage());

        AvroMqlInterpreter avro = MqlInterpreterFactory.createForAvro().setScript("SELECT { y = input.y }")
                .setInput("input", record("R", Schema.Type.INT, 41));
        avro.setOutputMqlSchema(AvroSchemaUtils.toMqlSchema(avro.getContext(), Y_DOUBLE));
        assertEquals("{\"y\": 41.0}", avro.evalAsPayload().toString());
    }

    @Test
    void twoArgumentSetInputReadsUtf8AfterAnotherEncoding() {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson().setScript("SELECT input.v");
        // The two-argument form decodes with the named charset. The one-argument call after it
        // reads UTF-8 again, not the earlier charset.
        interpreter.setInput("input", new ByteArrayInputStream("{\"v\": \"\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1)),
                "ISO-8859-1");
        assertEquals("'\u00e9'", run(interpreter));
        interpreter.setInput("input", new ByteArrayInputStream("{\"v\": \"\u00e9\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("'\u00e9'", run(interpreter));
    }
}
