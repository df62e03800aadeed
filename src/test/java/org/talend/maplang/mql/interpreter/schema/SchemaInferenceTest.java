/*
 * Checks how the JSON interpreter infers an input Avro schema from the JSON when no input schema
 * is set. Keys that are not valid Avro names are renamed, with the originals kept in field
 * properties. Mixed numbers in an array widen to one decimal type. Arrays that mix types need FULL
 * builder mode. When a schema is set, a mismatched value is rejected and a string in a union is
 * resolved to its string branch. The helper turns single quotes into double quotes so that the
 * JSON can be written inline.
 */
package org.talend.maplang.mql.interpreter.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilderMode;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class SchemaInferenceTest {

    private static JsonMqlInterpreter interpreter(String script, String json) {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.setScript(script);
        interpreter.setInput("input", json.replace('\'', '"'));
        return interpreter;
    }

    @Test
    void infersTheInputSchemaFromTheJsonInput() {
        // The key first name contains a space, so the script has to quote it with backquotes.
        JsonMqlInterpreter interpreter = interpreter("SELECT { who = input.`first name`, n = size(input.prices) }",
                "{'first name': 'Ann', 'qty': 2, 'prices': [2.5, 1.25]}");
        // The record is named record_1, and every field is a union with null and a null default.
        // first name becomes first_name with both name properties, and prices 2.5 and 1.25 widen
        // to decimals with scale 2.
        assertEquals("{'type':'record','name':'record_1','fields':["
                + "{'name':'first_name','type':['null','string'],'default':null,"
                + "'mql.dsqlName':'`first name`','mql.originalName':'first name'},"
                + "{'name':'qty','type':['null','int'],'default':null},"
                + "{'name':'prices','type':['null',{'type':'array','items':"
                + "{'type':'bytes','logicalType':'decimal','precision':38,'scale':2}}],'default':null}]}",
                interpreter.getInputSchema().toString().replace('"', '\''));
        // size(input.prices) counts the two prices.
        assertEquals("{'who':'Ann','n':2}", ScriptRunner.compact(interpreter.evalAsString()));
    }

    @Test
    void widensMixedNumbersInAnArrayAsInAField() {
        // The integers 1 and 2 and the decimal 2.5 share one item type, a decimal with the scale 1
        // of 2.5, and the sum is 1 + 2.5 + 2 = 5.5.
        JsonMqlInterpreter interpreter = interpreter("SELECT { p = input.p, s = arraySum(input.p) }", "{'p': [1, 2.5, 2]}");
        assertEquals("{'p':[1,2.5,2],'s':5.5}", ScriptRunner.compact(interpreter.evalAsString()));
        assertEquals("[\"null\",{\"type\":\"array\",\"items\":"
                + "{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":38,\"scale\":1}}]",
                interpreter.getInputSchema().getField("p").schema().toString());
    }

    @Test
    void infersChoicesInFullModeOnly() {
        String script = "FROM input.v AS x SELECT { x }";
        String json = "{'v': [1, 'a']}";
        // In the default mode no single item type covers an int and a string, so inference fails
        // and evaluation throws.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> interpreter(script, json).evalAsString());
        assertTrue(e.getMessage().startsWith("The schema of the JSON input cannot be inferred"), e.getMessage());
        JsonMqlInterpreter interpreter = interpreter(script, json);
        // FULL mode infers a union of string and int for the items instead.
        interpreter.setMqlSchemaBuilderMode(MqlSchemaBuilderMode.FULL);
        assertEquals("[{'x':1},{'x':'a'}]", ScriptRunner.compact(interpreter.evalAsString()));
        assertEquals("[\"null\",{\"type\":\"array\",\"items\":[\"string\",\"int\"]}]",
                interpreter.getInputSchema().getField("v").schema().toString());
    }

    @Test
    void rejectsAJsonValueThatDoesNotFitTheInputSchema() {
        Schema order = SchemaBuilder.record("Order").fields().requiredString("id").requiredInt("qty").endRecord();
        // id holds an object, but Order requires a string.
        JsonMqlInterpreter interpreter = interpreter("SELECT { q = input.qty }", "{'id': {'z': 1}, 'qty': 2}");
        interpreter.setInputSchema(order);
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class, interpreter::evalAsString);
        assertEquals("The JSON value of type RECORD does not match the schema type STRING.", e.getMessage());
    }

    @Test
    void resolvesAJsonValueInAUnionThatListsBytesFirst() {
        // The union lists bytes before string.
        Schema u = new Schema.Parser().parse(
                "{\"type\":\"record\",\"name\":\"U\",\"fields\":[{\"name\":\"x\",\"type\":[\"bytes\",\"string\"]}]}");
        // resolveChoice gives 1, the position of string in [bytes, string], so the JSON text is
        // resolved to the string branch and not to the first branch.
        JsonMqlInterpreter interpreter = interpreter("SELECT { x = input.x, i = resolveChoice(input.x) }", "{'x': 'abc'}");
        interpreter.setInputSchema(u);
        assertEquals("{'x':'abc','i':1}", ScriptRunner.compact(interpreter.evalAsString()));
    }
}
