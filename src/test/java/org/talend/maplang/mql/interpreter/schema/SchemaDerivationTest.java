/*
 * Checks the output schema the interpreter derives from a script when no output schema is set. For
 * JSON input, the derived Avro schema is an array of record_1 records whose fields are all
 * nullable. Decimal arithmetic keeps its scale. Avro output is built against the derived schema
 * with its logical types and enum kept. A path reached through evalPath makes the schema UNKNOWN.
 * A script compiled with AvroMqlFunctionBuilder carries its own output schema. The order helper
 * builds the Avro Order record that two of the tests use.
 */
package org.talend.maplang.mql.interpreter.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.MqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.avro.AvroMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.avro.AvroPrinter;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

class SchemaDerivationTest {

    /**
     * A decimal with precision 10 and scale 2, stored as bytes.
     */
    private static final Schema PRICE = LogicalTypes.decimal(10, 2).addToSchema(Schema.create(Schema.Type.BYTES));

    /**
     * An enum named Status with the symbols NEW and DONE.
     */
    private static final Schema STATUS = Schema.createEnum("Status", null, null, List.of("NEW", "DONE"));

    private static final Schema ORDER = SchemaBuilder.record("Order").fields().requiredString("id").requiredInt("qty")
            .name("price").type(PRICE).noDefault()
            .name("day").type(LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT))).noDefault()
            .name("at").type(LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG))).noDefault()
            .name("tm").type(LogicalTypes.timeMillis().addToSchema(Schema.create(Schema.Type.INT))).noDefault()
            .name("status").type(STATUS).noDefault().endRecord();

    /**
     * Each call builds a new record. day, at and tm hold the raw Avro encodings of their logical
     * types (days, epoch milliseconds and milliseconds of the day), and price is encoded under
     * PRICE.
     */
    private static GenericRecord order() {
        GenericRecord order = new GenericData.Record(ORDER);
        order.put("id", "b");
        order.put("qty", 3);
        order.put("price", AvroUtils.decimalToBytes(new BigDecimal("2.50"), PRICE));
        order.put("day", 19000);
        order.put("at", 1700000000000L);
        order.put("tm", 3600000);
        order.put("status", new GenericData.EnumSymbol(STATUS, "DONE"));
        return order;
    }

    @Test
    void derivesTheOutputSchemaOfAJsonScript() {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        // Only order b passes the filter, and 3 * 2.50 = 7.50 keeps scale 2.
        interpreter.setScript("FROM input.orders AS o WHERE o.qty > 1 SELECT { id = o.id, total = o.qty * o.price }");
        interpreter.setInput("input", "{\"orders\": [{\"id\": \"a\", \"qty\": 1, \"price\": 1.25}, "
                + "{\"id\": \"b\", \"qty\": 3, \"price\": 2.50}]}");
        assertEquals("[{'id':'b','total':7.50}]", ScriptRunner.compact(interpreter.evalAsString()));
        MqlSchema output = interpreter.getOutputMqlSchema();
        // The derived record gets the generated name record_1, and every field is a union with
        // null and a null default. total becomes a decimal with precision 38 and scale 2.
        assertEquals("{'type':'array','items':{'type':'record','name':'record_1','fields':["
                + "{'name':'id','type':['null','string'],'default':null},"
                + "{'name':'total','type':['null',{'type':'bytes','logicalType':'decimal','precision':38,'scale':2}],"
                + "'default':null}]}}", output.getSchema(Schema.class).toString().replace('"', '\''));
        // getSchema(Schema.class) must agree with converting the MQL schema through
        // AvroSchemaUtils.
        assertEquals(output.getSchema(Schema.class), AvroSchemaUtils.toAvroSchema(output));
    }

    @Test
    void keepsTheLargerScaleOfADecimalModulo() {
        // 5.25 % 2.00 is 1.25, and the result keeps two decimal places.
        assertEquals("{'m':1.25}", ScriptRunner.run("SELECT { m = input.p % input.q }", "{'p':5.25,'q':2.00}"));
    }

    @Test
    void buildsTheAvroOutputAgainstTheDerivedSchema() {
        AvroMqlInterpreter interpreter = MqlInterpreterFactory.createForAvro()
                .setScript("SELECT { id = input.id, total = input.qty * input.price, day = input.day, at = input.at, "
                        + "tm = input.tm, status = input.status }")
                .setInput("input", order());
        // The payload is an Avro value, and its schema must be exactly the derived one.
        Object result = interpreter.evalAsPayload();
        Schema derived = interpreter.getOutputMqlSchema().getSchema(Schema.class);
        assertEquals(derived, ((GenericContainer) result).getSchema());
        assertTrue(GenericData.get().validate(derived, result));
        // total is 3 * 2.50 = 7.50. The printer shows day, at and tm as a date, a timestamp and a
        // time, which proves the logical types survived the derivation, and status stays an enum
        // symbol.
        assertEquals("{\"id\": \"b\", \"total\": 7.50, \"day\": 2022-01-08, \"at\": 2023-11-14T22:13:20Z, "
                + "\"tm\": 01:00, \"status\": \"DONE\"}", new AvroPrinter().print(result, derived));
    }

    @Test
    void givesAnUnknownOutputSchemaWhenTheInputPartIsUnknown() {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        // evalPath takes the path as a string that is evaluated at run time, so the schema of
        // orders cannot be known when the output schema is derived.
        interpreter.setScript("FROM evalPath('input.orders') AS o SELECT { id = o.id }");
        interpreter.setInput("input", "{\"orders\": [{\"id\": \"a\"}, {\"id\": \"b\"}]}");
        assertEquals("[{'id':'a'},{'id':'b'}]", ScriptRunner.compact(interpreter.evalAsString()));
        // The data still comes out; only the derived schema is UNKNOWN.
        assertEquals(MqlSchema.SchemaType.UNKNOWN, interpreter.getOutputMqlSchema().getSchemaType());
    }

    @Test
    void compilesAScriptToAFunctionWithItsOutputSchema() {
        Schema input = SchemaBuilder.record("Input").fields().name("orders").type(Schema.createArray(ORDER))
                .noDefault().endRecord();
        GenericRecord record = new GenericData.Record(input);
        record.put("orders", new GenericData.Array<>(input.getField("orders").schema(), List.of(order())));
        AvroMqlInterpreterContext context = MqlInterpreterContextFactory.createForAvro();
        // The same inputMqlSchema is given both to the builder and to the datum passed to the
        // compiled function.
        MqlSchema inputMqlSchema = AvroSchemaUtils.toMqlSchema(context, input);
        AvroMqlFunctionBuilder builder = new AvroMqlFunctionBuilder(context);
        builder.setInputName("input");
        builder.setInputMqlSchema(inputMqlSchema);
        // build compiles the parsed script against the input name and schema set above, so the
        // output schema is known before any data is applied.
        MqlSingleFunction function = builder.build(
                context.getParser().parse("FROM input.orders AS o SELECT { id = o.id, q = o.qty * 2 }"),
                new NullProgressMonitor());
        // The cast to AbstractMqlFunction is needed to reach getOutputMqlSchema. q, an int times
        // 2, stays a nullable int.
        assertEquals("{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"record_1\",\"fields\":["
                + "{\"name\":\"id\",\"type\":[\"null\",\"string\"],\"default\":null},"
                + "{\"name\":\"q\",\"type\":[\"null\",\"int\"],\"default\":null}]}}",
                ((AbstractMqlFunction) function).getOutputMqlSchema().getSchema(Schema.class).toString());
        // The datum wraps the record under the name input with its MQL schema, and the other
        // arguments are passed as null.
        Object result = function.apply(new SingleMqlDatum(context, null, record, null, "input", inputMqlSchema))
                .getValue();
        // The single order has qty 3, so q is 3 * 2 = 6.
        assertEquals("[{\"id\": \"b\", \"q\": 6}]", result.toString());
    }
}
