/*
 * Checks conversion between Avro schemas and MQL schemas through AvroSchemaUtils. A record using
 * many Avro types maps to the expected MQL tree, and converting it back gives an equal Avro
 * schema. The choice of all primitives maps to one union branch per Avro type. An AvroConfig names
 * the field properties that hold the DSQL name and the original name. A recursive record becomes a
 * reference, and a reference that cannot be resolved throws.
 */
package org.talend.maplang.mql.interpreter.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RefMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;

class SchemaConversionTest {

    /**
     * Single quotes are swapped for double quotes so that schemas can be written inline without
     * escaping.
     */
    private static Schema parse(String json) {
        return new Schema.Parser().parse(json.replace('\'', '"'));
    }

    @Test
    void convertsAvroSchemasToMqlAndBack() {
        Schema order = parse("{'type':'record','name':'Order','fields':["
                + "{'name':'id','type':'string'},"
                + "{'name':'note','type':['null','string'],'default':null},"
                + "{'name':'price','type':{'type':'bytes','logicalType':'decimal','precision':38,'scale':2}},"
                + "{'name':'day','type':{'type':'int','logicalType':'date'}},"
                + "{'name':'tm','type':{'type':'int','logicalType':'time-millis'}},"
                + "{'name':'at','type':{'type':'long','logicalType':'timestamp-millis'}},"
                + "{'name':'status','type':{'type':'enum','name':'Status','symbols':['NEW','DONE']}},"
                + "{'name':'tags','type':{'type':'array','items':'string'}},"
                + "{'name':'attrs','type':{'type':'map','values':'long'}},"
                + "{'name':'lines','type':{'type':'array','items':{'type':'record','name':'Line','fields':["
                + "{'name':'sku','type':'string'}]}}},"
                + "{'name':'v','type':['int','string']}]}");
        // In the expected mapping, a union of null and string becomes an optional field, and the
        // logical types become DECIMAL with its scale, DATE, TIME and DATETIME. An enum keeps its
        // symbols over a STRING primitive, a map becomes key and value entries, and a union
        // without null becomes a CHOICE.
        MqlSchema mql = AvroSchemaUtils.toMqlSchema(MqlInterpreterContextFactory.createForAvro(), order);
        assertEquals("RECORD Order\n"
                + "   FIELD id\n      PRIMITIVE STRING\n"
                + "   FIELD note (optional)\n      PRIMITIVE STRING\n"
                + "   FIELD price\n      PRIMITIVE DECIMAL (2)\n"
                + "   FIELD day\n      PRIMITIVE DATE\n"
                + "   FIELD tm\n      PRIMITIVE TIME\n"
                + "   FIELD at\n      PRIMITIVE DATETIME\n"
                + "   FIELD status\n      ENUM Status [NEW, DONE]\n         PRIMITIVE STRING\n"
                + "   FIELD tags\n      ARRAY\n         PRIMITIVE STRING\n"
                + "   FIELD attrs\n      MAP\n         ENTRY key\n            PRIMITIVE STRING\n"
                + "         ENTRY value\n            PRIMITIVE LONG\n"
                + "   FIELD lines\n      ARRAY\n         RECORD Line\n            FIELD sku\n"
                + "               PRIMITIVE STRING\n"
                + "   FIELD v\n      CHOICE PRIMITIVES [INTEGER, STRING]\n", mql.toString());
        // The round trip must return an Avro schema equal to the input, so the mapping may lose
        // nothing, not even the note field's null default.
        assertEquals(order, AvroSchemaUtils.toAvroSchema(mql));
    }

    @Test
    void givesOneUnionBranchPerAvroType() {
        // the result schema of javaCall: decimal and bytes, date and int, ... share an Avro type
        assertEquals("['boolean','double','float','long','int','string',"
                + "{'type':'bytes','logicalType':'decimal','precision':38},'null']",
                AvroSchemaUtils.toAvroSchema(MqlSchemaConstants.CHOICE_OF_ALL_PRIMITIVES).toString().replace('"', '\''));
    }

    @Test
    void readsAndWritesTheFieldNamePropertiesOfTheAvroConfig() {
        Schema schema = parse("{'type':'record','name':'R','fields':[{'name':'first_name','type':'string',"
                + "'my.dsql':'`first name`','my.orig':'first name'}]}");
        MqlInterpreterContext context = MqlInterpreterContextFactory.createForAvro();
        // The constructor takes the property that holds the DSQL name first and the property that
        // holds the original name second.
        AvroConfig config = new AvroConfig("my.dsql", "my.orig");
        // With this config, the field's MQL name is the backquoted value of my.dsql instead of the
        // Avro name first_name.
        MqlSchemaField field = AvroSchemaUtils.toMqlSchema(context, schema, config).getFields().get(0);
        assertEquals("`first name`", field.getName());
        assertEquals("first name", field.getOriginalName());
        // Writing back with the same config must restore the Avro name and both properties, which
        // gives an equal schema.
        assertEquals(schema, AvroSchemaUtils.toAvroSchema(AvroSchemaUtils.toMqlSchema(context, schema, config), config));
        // Without the config the custom properties are not read, so the field keeps its Avro name.
        assertEquals("first_name", AvroSchemaUtils.toMqlSchema(context, schema).getFields().get(0).getName());
    }

    @Test
    void resolvesRecursiveRecordsAndRejectsUnknownReferences() {
        // Node's children array refers back to Node by name.
        Schema node = parse("{'type':'record','name':'Node','fields':[{'name':'name','type':'string'},"
                + "{'name':'children','type':{'type':'array','items':'Node'}}]}");
        MqlInterpreterContext context = MqlInterpreterContextFactory.createForAvro();
        MqlSchema mql = AvroSchemaUtils.toMqlSchema(context, node);
        // The recursive item becomes a REF instead of an expanded record, which lets the
        // conversion finish.
        assertEquals(MqlSchema.SchemaType.REF, mql.getField("children").getSchema().getItemSchema().getSchemaType());
        // Converting back with the same context resolves the reference to Node again.
        assertEquals(node, AvroSchemaUtils.toAvroSchema(mql, context));

        RecordMqlSchema record = new RecordMqlSchema();
        // The field refers to a schema named nope, and this reference cannot be resolved, so the
        // conversion below throws MqlUnknownSchemaException.
        record.addField("next", new RefMqlSchema(context, "nope"));
        MqlUnknownSchemaException e = assertThrows(MqlUnknownSchemaException.class,
                () -> AvroSchemaUtils.toAvroSchema(record, context));
        assertEquals("Unknown or recursive referenced schema: nope.", e.getMessage());
    }
}
