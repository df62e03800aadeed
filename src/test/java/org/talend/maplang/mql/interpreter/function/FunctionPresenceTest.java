/*
 * Checks the functions that test the kind of a value or whether a field is present. It also checks
 * resolveChoice, whose answer depends on the Avro union declared for the path in the input schema.
 */
package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

/**
 * The type and presence functions: isArray, isMap, isRecord, isMissing, isPresent and resolveChoice.
 */
class FunctionPresenceTest {

    @Test
    void testsTheKindOfAValue() {
        // A plain record is not a map until it passes through toMap. An element past the end of an
        // array, such as l[7], gives false for both tests instead of leaving the field out.
        assertEquals("{'a':true,'b':true,'c':false,'d':true,'e':false,'f':false,'g':true,'h':false,'i':false}",
                ScriptRunner.run("SELECT { a = isArray([1, 2]), b = isArray(input.l), c = isArray(input.l[0]), "
                        + "d = isRecord(input.r), e = isRecord(3), f = isMap(input.r), g = isMap(toMap(input.r)), "
                        + "h = isArray(input.l[7]), i = isRecord(input.l[7]) }",
                        "{'l':['a'],'r':{'x':1}}"));
    }

    @Test
    void testsPresence() {
        // An explicit null counts as present. Only the absent field in the third item is missing.
        assertEquals("[{'m':false,'p':true},{'m':false,'p':true},{'m':true,'p':false}]",
                ScriptRunner.run("FROM input.items AS i SELECT { m = isMissing(i.v), p = isPresent(i.v) }",
                        "{'items':[{'v':'a'},{'v':null},{}]}"));
    }

    @Test
    void resolvesTheBranchOfAChoice() {
        // The union lists string before int, so a string value takes branch 0 and an int takes
        // branch 1.
        Schema item = SchemaBuilder.record("Item").fields().name("v").type().unionOf().stringType().and().intType()
                .endUnion().noDefault().endRecord();
        // x is a plain required int and not a union, which gives -1.
        Schema input = SchemaBuilder.record("Input").fields().name("items").type(Schema.createArray(item)).noDefault()
                .requiredInt("x").endRecord();
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.setScript("FROM input.items AS i SELECT { c = resolveChoice(i.v), x = resolveChoice(input.x) }");
        interpreter.setInput("input", "{\"x\": 1, \"items\": [{\"v\": \"s\"}, {\"v\": 3}]}");
        // The schema must be set before evalAsString; the branch indexes in the expected output
        // follow the order of its union.
        interpreter.setInputSchema(input);
        // the index of the branch the value takes; -1 for a path that is not a choice
        assertEquals("[{'c':0,'x':-1},{'c':1,'x':-1}]", ScriptRunner.compact(interpreter.evalAsString()));
    }
}
