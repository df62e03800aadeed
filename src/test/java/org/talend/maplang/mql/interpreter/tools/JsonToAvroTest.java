/*
 * Exercises the JsonToAvro tool. It converts JSON text to an Avro value along with an inferred
 * schema, and converts JSON under a given MQL schema with union, date, enum and map fields. It
 * also derives a script's output schema over a named data set. Finally it writes Avro data files
 * under target, which readAvroFile reads back and prints row by row for comparison.
 */
package org.talend.maplang.mql.interpreter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.avro.AvroPrinter;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

class JsonToAvroTest {

    /**
     * The folder passed to the tool's file-based methods, together with the data set names
     * jsonToAvroRecord, jsonToAvroArray and jsonToAvroMap.
     */
    private static final String FOLDER = "jsontoavro";

    private static Schema parse(String json) {
        return new Schema.Parser().parse(json.replace('\'', '"'));
    }

    /**
     * Reads target/<name>.avro, as written by the tool, and prints each row with the schema stored
     * in the file. The file must already exist.
     */
    private static List<String> readAvroFile(String name) throws Exception {
        List<String> rows = new ArrayList<>();
        try (DataFileReader<Object> reader = new DataFileReader<>(new File("target/" + name + ".avro"),
                new GenericDatumReader<>())) {
            for (Object row : reader) {
                rows.add(new AvroPrinter().print(row, reader.getSchema()));
            }
        }
        return rows;
    }

    @Test
    void convertsJsonToAnAvroValueAndSchema() {
        JsonToAvro tool = new JsonToAvro();
        String json = "{\"id\": \"o1\", \"first name\": \"Ann\", \"price\": 2.50, \"tags\": [\"a\"]}";
        // Both calls get the same JSON, and the value's schema must equal the separately inferred
        // one.
        Object value = tool.toAvro("input", json);
        Schema schema = tool.toAvroSchema("input", json);
        assertEquals(schema, ((GenericRecord) value).getSchema());
        assertTrue(GenericData.get().validate(schema, value));
        // The key first name is written as first_name, and 2.50 keeps its two decimal places.
        assertEquals("{\"id\": \"o1\", \"first_name\": \"Ann\", \"price\": 2.50, \"tags\": [\"a\"]}",
                new AvroPrinter().print(value, schema));
        assertEquals("first name", schema.getField("first_name").getProp("mql.originalName"));
    }

    @Test
    void convertsJsonThatFitsAnMqlSchema() {
        Schema schema = parse("{'type':'record','name':'R','fields':["
                + "{'name':'v','type':['int',{'type':'bytes','logicalType':'decimal','precision':10,'scale':2}]},"
                + "{'name':'day','type':{'type':'int','logicalType':'date'}},"
                + "{'name':'e','type':{'type':'enum','name':'E','symbols':['A','B']}},"
                + "{'name':'m','type':{'type':'map','values':'long'}}]}");
        MqlSchema mqlSchema = AvroSchemaUtils.toMqlSchema(MqlInterpreterContextFactory.createForAvro(), schema);
        JsonToAvro tool = new JsonToAvro();
        // Both AvroConfig arguments are the default config. 1.5 lands in the decimal branch of v
        // as 1.50, the date string becomes a date, and "B" becomes an enum symbol.
        Object value = tool.toAvro("input", mqlSchema,
                "{\"v\": 1.5, \"day\": \"2024-02-03\", \"e\": \"B\", \"m\": {\"k\": 1}}",
                AvroUtils.getDefaultAvroConfig(), AvroUtils.getDefaultAvroConfig());
        assertTrue(GenericData.get().validate(schema, value));
        assertEquals("{\"v\": 1.50, \"day\": 2024-02-03, \"e\": \"B\", \"m\": {\"k\": 1}}",
                new AvroPrinter().print(value, schema));
        // A JSON array given against a record schema is refused with IllegalArgumentException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> tool.toAvro("input",
                mqlSchema, "[{\"v\": 1}]", AvroUtils.getDefaultAvroConfig(), AvroUtils.getDefaultAvroConfig()));
        assertEquals("Not valid schema for Json array", e.getMessage());
    }

    @Test
    void convertsAValueToTheEnumBranchOfAUnion() {
        Schema schema = parse("{'type':'record','name':'R','fields':[{'name':'v','type':"
                + "['long',{'type':'enum','name':'E','symbols':['A','B']}]}]}");
        MqlSchema mqlSchema = AvroSchemaUtils.toMqlSchema(MqlInterpreterContextFactory.createForAvro(), schema);
        // "B" is not a long, and it fits the enum branch of the union.
        Object value = new JsonToAvro().toAvro("input", mqlSchema, "{\"v\": \"B\"}", AvroUtils.getDefaultAvroConfig(),
                AvroUtils.getDefaultAvroConfig());
        assertTrue(GenericData.get().validate(schema, value));
        assertEquals("{\"v\": \"B\"}", new AvroPrinter().print(value, schema));
    }

    @Test
    void derivesTheOutputSchemaOfAScriptOverADataFile() throws Exception {
        // Derives the output schema of the script with the data set jsonToAvroRecord bound as
        // input. The sub-query over lines yields a nullable array of strings.
        Schema output = new JsonToAvro().getOutputAvroSchema(FOLDER, "jsonToAvroRecord", "input",
                "SELECT { id = input.id, total = input.qty * input.price, skus = (FROM input.lines AS l SELECT l.sku) }");
        assertEquals("{'type':'record','name':'record_1','fields':["
                + "{'name':'id','type':['null','string'],'default':null},"
                + "{'name':'total','type':['null',{'type':'bytes','logicalType':'decimal','precision':38,'scale':2}],"
                + "'default':null},"
                + "{'name':'skus','type':['null',{'type':'array','items':'string'}],'default':null}]}",
                output.toString().replace('"', '\''));
    }

    @Test
    void writesAvroDataFiles() throws Exception {
        // The tool writes its files into target, so the directory must exist first.
        Files.createDirectories(Paths.get("target"));
        JsonToAvro tool = new JsonToAvro();
        // The record data set gives one row, with the key first name stored as first_name.
        tool.jsonRecordToAvroFile(FOLDER, "jsonToAvroRecord");
        assertEquals(List.of("{\"id\": \"o1\", \"first_name\": \"Ann\", \"qty\": 3, \"price\": 2.50, "
                + "\"lines\": [{\"sku\": \"x\", \"n\": 1}, {\"sku\": \"y\", \"n\": 2}]}"),
                readAvroFile("jsonToAvroRecord"));
        // The array data set gives one row per element.
        tool.jsonArrayToAvroFile(FOLDER, "jsonToAvroArray");
        assertEquals(List.of("{\"id\": \"o1\", \"qty\": 3}", "{\"id\": \"o2\", \"qty\": 5}"),
                readAvroFile("jsonToAvroArray"));
        MqlInterpreterContext context = MqlInterpreterContextFactory.createForAvro();
        // The map file is written under an explicitly given schema, a map of longs.
        MqlSchema mapSchema = AvroSchemaUtils.toMqlSchema(context, Schema.createMap(Schema.create(Schema.Type.LONG)));
        tool.jsonMapToAvroFile(context, FOLDER, "jsonToAvroMap", mapSchema);
        assertEquals(List.of("{\"a\": 1, \"b\": 2}"), readAvroFile("jsonToAvroMap"));
    }
}
