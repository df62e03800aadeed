/*
 * Checks UNION ALL, which concatenates the results of several SELECTs, and SELECT ENTRY, which
 * builds one object from key and value pairs. It also checks SELECT without FROM, including SELECT
 * *.
 */
package org.talend.maplang.mql.interpreter.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.talend.maplang.mql.interpreter.ScriptRunner.run;

import org.junit.jupiter.api.Test;

class IterationSelectTest {

    private static final String IN = "{'a':[{'k':'x','v':1},{'k':'y','v':2}],'b':[{'k':'z','v':3}]}";

    @Test
    void joinsSelectsWithUnionAllAndCollectsEntries() {
        // The parts are concatenated in order, and their items may differ in shape.
        assertEquals("[1,2,{'w':3}]", run("FROM input.a AS x SELECT x.v UNION ALL FROM input.b AS y SELECT {w = y.v}", IN));
        // SELECT ENTRY gives a single object keyed by each row's key, instead of an array.
        assertEquals("{'x':1,'y':2}", run("FROM input.a AS x SELECT ENTRY {key = x.k, value = x.v}", IN));
        // With UNION ALL, the entries from both parts go into one object.
        assertEquals("{'x':1,'y':2,'z':3}", run("FROM input.a AS x SELECT ENTRY {key = x.k, value = x.v} "
                + "UNION ALL FROM input.b AS y SELECT ENTRY {key = y.k, value = y.v}", IN));
    }

    @Test
    void selectsWithoutFrom() {
        assertEquals("{'n':2,'f':'x'}", run("SELECT {n = size(input.a), f = input.a[0].k}", IN));
        // SELECT * gives the same output as SELECT input.
        assertEquals(run("SELECT input", IN), run("SELECT *", IN));
    }
}
