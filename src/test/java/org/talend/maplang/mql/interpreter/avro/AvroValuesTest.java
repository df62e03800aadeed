/*
 * Runs MQL scripts through the Avro interpreter over hand-built GenericRecords and compares the
 * printed payloads with expected text. The shared schemas and the events() fixture feed most
 * tests. run() evaluates a script, validates the result against the schema it carries, optionally
 * serializes it, and flattens the printout to one line with single quotes so the expected strings
 * stay short. The last test calls JsonToAvro directly to see which property holds a field's
 * original name.
 */
package org.talend.maplang.mql.interpreter.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.tools.JsonToAvro;

/**
 * Avro values that need their schema to be read: maps, decimals, logical types in choices, nulls in unions, and
 * variables holding them. Each payload is checked against its own schema.
 */
class AvroValuesTest {

    private static final Schema STRING = Schema.create(Schema.Type.STRING);

    private static final Schema NULL = Schema.create(Schema.Type.NULL);

    /**
     * A long holding milliseconds since the epoch, read back as an instant through the
     * timestamp-millis logical type.
     */
    private static final Schema TIMESTAMP = LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));

    /**
     * Row type of the events() fixture; amt and amt4 differ only in scale (2 and 4), which lets
     * tests see which scale survives when the two are combined.
     */
    private static final Schema EVENT = SchemaBuilder.record("Event").fields().requiredString("k").requiredInt("l")
            .name("amt").type(decimal(2)).noDefault().name("amt4").type(decimal(4)).noDefault()
            .name("t").type(TIMESTAMP).noDefault().endRecord();

    private static final Schema EVENTS = SchemaBuilder.record("Events").fields().name("ev")
            .type(Schema.createArray(EVENT)).noDefault().endRecord();

    /**
     * Every decimal here is bytes with precision 9 and only the scale varies; readers apply the
     * schema's scale to the unscaled bytes.
     */
    private static Schema decimal(int scale) {
        return LogicalTypes.decimal(9, scale).addToSchema(Schema.create(Schema.Type.BYTES));
    }

    /**
     * Only the unscaled two's-complement bytes are kept, so the digits after the point must match
     * the target schema's scale: "10.50" gives 1050, read back as 10.50 under scale 2, while
     * "10.5" would give 105 and read as 1.05.
     */
    private static ByteBuffer bytes(String decimal) {
        return ByteBuffer.wrap(new BigDecimal(decimal).unscaledValue().toByteArray());
    }

    /**
     * Takes alternating field names and values; an odd count fails on the missing value, and a
     * name that is not a String fails the cast.
     */
    private static GenericRecord record(Schema schema, Object... namesAndValues) {
        GenericRecord record = new GenericData.Record(schema);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    /** Events x 10.50, y 0.25, x -3.00 (amt4 1.2345, 2.0000, 0.0001), a second apart from 2023-11-14T22:13:20Z. */
    private static GenericRecord events() {
        // Each row is the key k, the integer l, amt at scale 2 and amt4 at scale 4, all as text
        // converted below.
        String[][] rows = { { "x", "10", "10.50", "1.2345" }, { "y", "20", "0.25", "2.0000" },
                { "x", "30", "-3.00", "0.0001" } };
        GenericData.Array<Object> events = new GenericData.Array<>(EVENTS.getField("ev").schema(), List.of());
        for (String[] row : rows) {
            // events.size() is read before add, so the three timestamps step 0, 1000 and 2000 ms
            // from the base.
            events.add(record(EVENT, "k", row[0], "l", Integer.valueOf(row[1]), "amt", bytes(row[2]), "amt4",
                    bytes(row[3]), "t", 1_700_000_000_000L + 1000 * events.size()));
        }
        return record(EVENTS, "ev", events);
    }

    /** Runs the script, checks the payload against its schema and gives it printed with single quotes. */
    private static String run(String script, GenericRecord input, Schema outputSchema) throws Exception {
        return run(script, input, outputSchema, false);
    }

    /** The same, writing the payload with a DataFileWriter first when asked. */
    private static String run(String script, GenericRecord input, Schema outputSchema, boolean write) throws Exception {
        // The cast expects an Avro container; with a null output schema, the schema checked and
        // printed is the one the interpreter derived.
        GenericContainer result = (GenericContainer) MqlInterpreterFactory.createForAvro().setScript(script)
                .setInput("input", input).setOutputSchema(outputSchema).evalAsPayload();
        // The failure message is the payload's own schema, which shows what was derived when
        // values and schema disagree.
        assertTrue(GenericData.get().validate(result.getSchema(), result), result.getSchema().toString());
        if (write) {
            // Serializes the payload into an in-memory data file with its own schema, so a value
            // that cannot be encoded fails the test; try-with-resources closes the writer.
            try (DataFileWriter<Object> writer = new DataFileWriter<>(new GenericDatumWriter<>(result.getSchema()))) {
                writer.create(result.getSchema(), new ByteArrayOutputStream());
                writer.append(result);
            }
        }
        // Runs of whitespace collapse to single spaces and double quotes become single ones, the
        // form every expected string below uses.
        return new AvroPrinter(false).print(result, result.getSchema()).replaceAll("\\s+", " ").replace('"', '\'');
    }

    @Test
    void readsMapsAgainAndConvertsThemToTheOutputSchema() throws Exception {
        // attrs is a map of strings; item b gets an empty map, which EXISTS reports as false.
        Schema item = SchemaBuilder.record("Item").fields().requiredString("sku").name("attrs")
                .type(Schema.createMap(STRING)).noDefault().endRecord();
        Schema input = SchemaBuilder.record("Input").fields().name("items").type(Schema.createArray(item)).noDefault()
                .name("rates").type(Schema.createMap(decimal(3))).noDefault()
                .name("counts").type(Schema.createMap(Schema.create(Schema.Type.INT))).noDefault().endRecord();
        // A LinkedHashMap keeps eur before usd, the order the expected printout lists them in.
        Map<String, Object> rates = new LinkedHashMap<>();
        rates.put("eur", bytes("1.125"));
        rates.put("usd", bytes("2.500"));
        GenericRecord record = record(input, "items", new GenericData.Array<>(input.getField("items").schema(), List.of(
                record(item, "sku", "a", "attrs", Map.of("c", "red")), record(item, "sku", "b", "attrs", Map.of()),
                record(item, "sku", "c", "attrs", Map.of("s", "xl")))), "rates", rates, "counts", Map.of("p", 1));

        // the entries schema of the same map shape comes from the context's schema cache the second time
        assertEquals("[{'s': 'a', 'e': true}, {'s': 'b', 'e': false}, {'s': 'c', 'e': true}]",
                run("FROM input.items AS i SELECT { s = i.sku, e = EXISTS i.attrs }", record, null));
        // The sub-query builds a new map from the entries of counts, each value plus one; only the
        // key p is selected from it.
        assertEquals("['p']", run("WITH $m = (FROM input.counts.entry AS e SELECT ENTRY { key = e.key, "
                + "value = e.value + 1 }) FROM $m.entry AS x SELECT x.key", record, null));

        // The output schema narrows decimals to scale 1 and turns the int map into a string map:
        // rate 1.125 becomes 1.1, 2.500 becomes 2.5, and count 1 becomes '1'; the write flag also
        // serializes the converted record.
        Schema output = SchemaBuilder.record("Output").fields().name("r").type(Schema.createMap(decimal(1))).noDefault()
                .name("e").type(decimal(1)).noDefault().name("c").type(Schema.createMap(STRING)).noDefault().endRecord();
        assertEquals("{'r': {'eur': 1.1, 'usd': 2.5}, 'e': 1.1, 'c': {'p': '1'}}",
                run("SELECT { r = input.rates, e = input.rates['eur'], c = input.counts }", record, output, true));
    }

    @Test
    void keepsTheScaleOfEachDecimal() throws Exception {
        // Two decimal arrays, at scale 2 and scale 4, for the UNION ALL below.
        Schema input = SchemaBuilder.record("Input").fields().name("a").type(Schema.createArray(decimal(2))).noDefault()
                .name("b").type(Schema.createArray(decimal(4))).noDefault().endRecord();
        GenericRecord record = record(input,
                "a", new GenericData.Array<>(input.getField("a").schema(), List.of(bytes("1.50"))),
                "b", new GenericData.Array<>(input.getField("b").schema(), List.of(bytes("0.1234"))));
        // Combining amt (scale 2) with amt4 (scale 4) gives every item scale 4, so 10.50 prints as
        // 10.5000 while 1.2345 is kept whole.
        assertEquals("[10.5000, 0.2500, -3.0000, 1.2345, 2.0000, 0.0001]",
                run("FROM input.ev AS e SELECT e.amt UNION ALL FROM input.ev AS e SELECT e.amt4", events(), null));
        // The scale-2 item 1.50 is widened to 1.5000 beside 0.1234.
        assertEquals("{'x': [1.5000, 0.1234]}", run("SELECT { x = [ input.a UNION ALL input.b ] }", record, null));

        // a decimal under a choice
        assertEquals("{'x': [1.5, 3]}", run("SELECT { x = [1.5, 3] }", record, null));
        // Only l 20 and 30 pass the test, giving amt 0.25 and -3.00 at their own scale 2; the
        // first row, l 10, takes the string branch.
        assertEquals("[{'v': 'none'}, {'v': 0.25}, {'v': -3.00}]",
                run("FROM input.ev AS e SELECT { v = IF e.l > 15 THEN e.amt ELSE 'none' }", events(), null));
    }

    @Test
    void resolvesChoicesOfLogicalTypesAndKeepsNulls() throws Exception {
        // The Avro date type: an int counting days since the epoch, so 19000 prints as a calendar
        // date.
        Schema date = LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        // In every union the value sits in a branch other than the first, so resolveChoice and .@1
        // are checked on decimal, date, timestamp and bytes values.
        Schema choices = SchemaBuilder.record("Choices").fields()
                .name("d").type(Schema.createUnion(STRING, decimal(2))).noDefault()
                .name("dt").type(Schema.createUnion(STRING, date)).noDefault()
                .name("ts").type(Schema.createUnion(NULL, Schema.create(Schema.Type.BOOLEAN), TIMESTAMP)).noDefault()
                .name("b").type(Schema.createUnion(STRING, Schema.create(Schema.Type.BYTES))).noDefault().endRecord();
        GenericRecord record = record(choices, "d", bytes("7.77"), "dt", 19000, "ts", 1_700_000_000_000L, "b",
                ByteBuffer.wrap(new byte[] { 1 }));
        assertEquals("{'d': 1, 'vd': 7.77, 'dt': 1, 'vdt': 2022-01-08, 'ts': 1, 'vts': 2023-11-14T22:13:20Z, 'b': 1}",
                run("SELECT { d = resolveChoice(input.d), vd = input.d.@1, dt = resolveChoice(input.dt), "
                        + "vdt = input.dt.@1, ts = resolveChoice(input.ts), vts = input.ts.@1, "
                        + "b = resolveChoice(input.b) }", record, null));

        // Nulls at three levels: a nullable union with a null default, nullable array items and
        // nullable map values.
        Schema nulls = SchemaBuilder.record("Nulls").fields()
                .name("u3").type(Schema.createUnion(NULL, Schema.create(Schema.Type.INT), STRING)).withDefault(null)
                .name("a").type(Schema.createArray(Schema.createUnion(NULL, Schema.create(Schema.Type.INT))))
                .noDefault()
                .name("m").type(Schema.createMap(Schema.createUnion(NULL, STRING))).noDefault().endRecord();
        // A HashMap because Map.of rejects null values.
        Map<String, Object> map = new HashMap<>();
        map.put("n", null);
        GenericRecord nullRecord = record(nulls, "u3", null, "a",
                new GenericData.Array<>(nulls.getField("a").schema(), Arrays.asList(1, null, 3)), "m", map);
        // With write set, the null field, null item and null map value must also survive binary
        // encoding, not only validation.
        assertEquals("{'u3': null, 'a': [1, null, 3], 'm': {'n': null}}", run("SELECT { * }", nullRecord, null, true));
        assertEquals("[1, null, 3]", run("FROM input.a AS v SELECT v", nullRecord, null, true));
        // Converting the schema to the MQL form and back must give an equal schema, nullable
        // unions and the null default included.
        assertEquals(nulls, AvroSchemaUtils.toAvroSchema(
                AvroSchemaUtils.toMqlSchema(MqlInterpreterContextFactory.createForAvro(), nulls)));
    }

    @Test
    void storesAvroValuesInVariables() throws Exception {
        // $x holds a scale-2 decimal, and doubling keeps that scale (21.00); $t holds a timestamp
        // that compares with ISO text.
        assertEquals("{'a': 10.50, 'b': 21.00, 'c': true, 't': true}",
                run("WITH $x = input.ev[0].amt WITH $t = input.ev[0].t "
                        + "SELECT { a = $x, b = $x * 2, c = $x > 1, t = $t > '2020-01-01T00:00:00Z' }", events(), null));
        // Group x sums 10.50 and -3.00 to 7.50 and group y is 0.25; both are above 0, so HAVING
        // keeps both.
        assertEquals("[{'k': 'x', 's': 7.50}, {'k': 'y', 's': 0.25}]", run("FROM input.ev AS e GROUP BY e.k AS k "
                + "LET $s = sum(e.amt) HAVING $s > 0 SELECT { k, s = $s }", events(), null));
        // SET inside FROM rebinds $x on each row, so every row adds 1 to its own amt (11.50, 1.25,
        // -2.00); the starting 0.00 is replaced before any row reads it.
        assertEquals("[{'b': 11.50}, {'b': 1.25}, {'b': -2.00}]",
                run("SET $x = 0.00 FROM input.ev AS e SET $x = e.amt SELECT { b = $x + 1 }", events(), null));
    }

    @Test
    void buildsJsonToAvroUnderTheOutputConfig() {
        // A non-default config; the x.orig property name is the one checked below for the original
        // field name.
        AvroConfig other = new AvroConfig("x.dsql", "x.orig");
        // Keys with spaces become underscored field names at every level; with other as the last
        // config argument, the original name is stored under its x.orig property.
        GenericRecord record = (GenericRecord) new JsonToAvro().toAvro("input", null, "{\"a b\": {\"c d\": 1}}",
                AvroUtils.getDefaultAvroConfig(), other);
        assertEquals("{\"a_b\": {\"c_d\": 1}}", record.toString());
        assertEquals("a b", record.getSchema().getField("a_b").getProp("x.orig"));
        // Swapping the configs moves the original name to the default property, so the last config
        // argument decides which property is written.
        record = (GenericRecord) new JsonToAvro().toAvro("input", null, "{\"a b\": 1}", other,
                AvroUtils.getDefaultAvroConfig());
        assertEquals("a b", record.getSchema().getField("a_b").getProp(AvroUtils.DEFAULT_ORIGINAL_NAME_PROP));
    }
}
