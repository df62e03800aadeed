package org.talend.maplang.mql.interpreter.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;

class AvroMqlInterpreterTest {

    private static final Schema ORDER = SchemaBuilder.record("Order").fields().requiredString("id").requiredInt("qty")
            .endRecord();

    private static final Schema INPUT = SchemaBuilder.record("Input").fields().requiredString("customer").name("orders")
            .type(Schema.createArray(ORDER)).noDefault().endRecord();

    /**
     * Order "a" has qty 1 and "b" has qty 3, so n is 2 and only "b" passes qty > 1.
     */
    private static final String SCRIPT = "SELECT { who = input.customer, n = (FROM input.orders AS o SELECT count(o)), "
            + "ids = (FROM input.orders AS o WHERE o.qty > 1 SELECT o.id) }";

    private static GenericRecord input() {
        GenericRecord a = new GenericData.Record(ORDER);
        a.put("id", "a");
        a.put("qty", 1);
        GenericRecord b = new GenericData.Record(ORDER);
        b.put("id", "b");
        b.put("qty", 3);
        GenericRecord input = new GenericData.Record(INPUT);
        input.put("customer", "Ann");
        // The array is built with the field's own schema so that the record matches INPUT.
        input.put("orders", new GenericData.Array<>(INPUT.getField("orders").schema(), List.of(a, b)));
        return input;
    }

    @Test
    void transformsAnAvroRecord() {
        Object result = MqlInterpreterFactory.createForAvro().setScript(SCRIPT).setInput("input", input())
                .evalAsPayload();
        GenericRecord record = (GenericRecord) result;
        assertEquals("{\"who\": \"Ann\", \"n\": 2, \"ids\": [\"b\"]}", record.toString());
        // The printer flag gives indented output; blanks are collapsed so the comparison does not
        // depend on the layout.
        assertEquals("{ \"who\" : \"Ann\", \"n\" : 2, \"ids\" : [ \"b\" ] }",
                new AvroPrinter(true).print(record, record.getSchema()).replaceAll("\\s+", " "));
    }

    @Test
    void readsTheFirstRecordOfAnAvroDataFile() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The writer is closed before reading, so the data file is complete.
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(INPUT))) {
            writer.create(INPUT, bytes);
            writer.append(input());
        }
        AvroMqlInterpreter interpreter = MqlInterpreterFactory.createForAvro().setScript(SCRIPT);
        // A stream given without a charset is read as an Avro data file, and only its first record
        // is used.
        interpreter.setInput("input", new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Ann", ((GenericRecord) interpreter.evalAsPayload()).get("who").toString());
    }

    @Test
    void overridesACopiedRecordFieldWithAnotherShape() {
        // "*" copies customer and orders. The later orders assignment replaces the copied field
        // with records of another shape.
        Object result = MqlInterpreterFactory.createForAvro()
                .setScript("SELECT { *, orders = FROM input.orders AS o SELECT { n = o.qty } }").setInput("input", input())
                .evalAsPayload();
        assertEquals("{\"customer\": \"Ann\", \"orders\": [{\"n\": 1}, {\"n\": 3}]}", result.toString());
    }

    @Test
    void buildsAUnionOfRecordsOfSeveralShapesAgainstItsOwnSchema() {
        // the FROM side builds its records again for its own array: they must stay the union's branch
        GenericData.Array<?> result = (GenericData.Array<?>) MqlInterpreterFactory.createForAvro()
                .setScript("FROM input.orders AS o WHERE o.qty > 1 SELECT { id = o.id } UNION ALL SELECT { who = input.customer }")
                .setInput("input", input()).evalAsPayload();
        assertEquals("[{\"id\": \"b\"}, {\"who\": \"Ann\"}]", result.toString());
        // Validation checks every element against the union in the array's schema.
        assertTrue(GenericData.get().validate(result.getSchema(), result));
    }

    @Test
    void reportsAnAvroDataFileWithNoRecord() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file has a header but no record.
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(INPUT))) {
            writer.create(INPUT, bytes);
        }
        AvroMqlInterpreter interpreter = MqlInterpreterFactory.createForAvro().setScript(SCRIPT);
        interpreter.setInput("input", new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Error while reading the Avro input stream.",
                assertThrows(MqlInterpreterException.class, interpreter::evalAsPayload).getMessage());
    }
}
