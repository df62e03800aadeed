/*
 * Checks path reading: computed indexes, map keys and union branches on input paths, and #-paths
 * that read fields the current SELECT block has already produced. The @emit and @ref annotations
 * and the error messages for unknown annotations and parameters are covered too.
 */
package org.talend.maplang.mql.interpreter.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class ContentPathTest {

    @Test
    void readsPathsWithComputedPredicatesMapKeysAndChoiceBranches() {
        // For the last row $i + 1 is past the end, so nxt is left out.
        assertEquals("[{'id':'a','nxt':'b'},{'id':'b','nxt':'c'},{'id':'c'}]",
                ScriptRunner.run("FROM input.o AS o INDEX $i SELECT { id = o.id, nxt = input.o[$i + 1].id }",
                        "{'o':[{'id':'a'},{'id':'b'},{'id':'c'}]}"));

        // maps and choices need an input schema: JSON objects are read as records
        Schema schema = new Schema.Parser().parse(("{'type':'record','name':'In','fields':["
                + "{'name':'o','type':{'type':'array','items':{'type':'record','name':'O','fields':[{'name':'id','type':'int'},"
                + "{'name':'cur','type':'string'},{'name':'c','type':['int','string']}]}}},"
                + "{'name':'prices','type':{'type':'map','values':'double'}}]}").replace('\'', '"'));
        // price looks up the map with the row's own cur, while .@0 and .@1 read the int and string
        // branches of c; the branch that does not hold the value leaves its field out.
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson()
                .setScript("FROM input.o AS o SELECT { id = o.id, price = input.prices[o.cur], eur = input.prices['EUR'],"
                        + " n = o.c.@0, s = o.c.@1 }")
                .setInput("input", "{\"o\": [{\"id\": 1, \"cur\": \"USD\", \"c\": 3}, {\"id\": 2, \"cur\": \"EUR\", \"c\": \"t\"}],"
                        + " \"prices\": {\"EUR\": 1.5, \"USD\": 1.0}}");
        interpreter.setInputSchema(schema);
        assertEquals("[{'id':1,'price':1.0,'eur':1.5,'n':3},{'id':2,'price':1.5,'eur':1.5,'s':'t'}]",
                ScriptRunner.compact(interpreter.evalAsString()));
    }

    @Test
    void readsOutputPathsOfFieldsAlreadyProduced() {
        // #a and #b read this row's earlier fields; inside c, @ref on d lets #c.d read 30 before c
        // is complete (e = 31), and f reads #c.e once c is done.
        assertEquals("[{'a':2,'b':3,'c':{'d':30,'e':31},'f':31},{'a':4,'b':5,'c':{'d':50,'e':51},'f':51}]",
                ScriptRunner.run("FROM input.l AS x SELECT { a = x * 2, b = #a + 1, c = { @ref d = #b * 10, e = #c.d + 1 },"
                        + " f = #c.e }", "{'l':[1,2]}"));
    }

    @Test
    void readsUnknownOutputPathsAsNullAndProducedOnesFromBlockVariables() {
        // #zz names no field, so it and arithmetic on it give null; the sub-select does not see
        // the outer #x; without @ref, #c.d inside c is null; the LET after t reads #t as 10.
        assertEquals("[{'x':1,'a':null,'b':null,'c':{'d':2,'e':null},'t':10,'q':11}]",
                ScriptRunner.run("FROM input.l AS x SELECT { x, a = -#zz * 2, b = (SELECT #x + 1),"
                        + " c = { d = 2, e = #c.d * 10 }, t = x * 10, LET $q = #t + 1, q = $q }", "{'l':[1]}"));
    }

    @Test
    void appliesTheEmitAndRefAnnotations() {
        // @emit(condition: x > 1) drops a for x 1; @ref(name: 'k') makes b readable as #k; d is
        // still emitted because enabled: false switches off its false condition.
        assertEquals("[{'b':2,'c':3,'d':0},{'a':2,'b':4,'c':5,'d':0}]",
                ScriptRunner.run("FROM input.l AS x SELECT { @emit(condition: x > 1) a = x, @ref(name: 'k') b = x * 2,"
                        + " c = #k + 1, @emit(condition: false, enabled: false) d = 0 }", "{'l':[1,2]}"));
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("SELECT { @foo a = 1 }", "{}"));
        assertEquals("Unknown annotation @foo at line 1, column 11", e.getMessage());
        // Parameter names are matched by exact case: NAME is not the name parameter used above.
        e = assertThrows(MqlInterpreterException.class, () -> ScriptRunner.run("SELECT { @ref(NAME: 'k') a = 1 }", "{}"));
        assertEquals("Unknown parameter 'NAME' of annotation @ref at line 1, column 15", e.getMessage());
    }
}
