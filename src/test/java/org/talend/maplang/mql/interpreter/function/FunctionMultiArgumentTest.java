package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

/**
 * min, max, sum, concat and concatWith with several arguments: plain calls, not aggregations.
 */
class FunctionMultiArgumentTest {

    @Test
    void combinesTheArguments() {
        assertEquals("{'a':1,'b':3,'c':6,'d':'abc','e':'a-b','f':1.0,'g':2,'h':3.5,'i':3}",
                ScriptRunner.run("SELECT { a = min(3, 1, 2), b = max(3, 1, 2), c = sum(1, 2, 3), d = concat('a', 'b', 'c'), "
                        + "e = concatWith('-', 'a', 'b'), f = min(1, 2.5), g = max(1, 2L), h = sum(1, 2.5), "
                        + "i = sum(1, 2L) }", "{}"));
    }

    @Test
    void skipsNullAndMissingArguments() {
        assertEquals("{'a':5,'b':8,'c':4,'d':'ac','e':'a','f':'a,b'}",
                ScriptRunner.run("SELECT { a = min(input.x, input.l[9], 7), b = sum(input.x, null, 1, 'a', '2'), "
                        + "c = sum(input.l[9], 4), d = concat('a', null, 'c'), e = concat('a', input.l[9]), "
                        + "f = concatWith(',', 'a', null, 'b') }", "{'x':5,'l':[1]}"));
    }

    @Test
    void aggregatesWithOneArgumentAndAddsPerItemWithSeveral() {
        assertEquals("[{'g':1,'total':4,'plus':[101,103]},{'g':2,'total':4,'plus':[104]}]",
                ScriptRunner.run("FROM input.items AS i GROUP BY i.g AS g GROUP AS grp ORDER BY g SELECT { g, "
                        + "total = sum(i.n), plus = (FROM grp AS x SELECT sum(x.n, 100)) }",
                        "{'items':[{'n':1,'g':1},{'n':3,'g':1},{'n':4,'g':2}]}"));
    }
}
