package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

/**
 * min, max, sum, concat and concatWith with several arguments: plain calls, not aggregations; and
 * the aggregates over one row (no FROM), numeric strings or no row.
 */
class FunctionMultiArgumentTest {

    @Test
    void combinesTheArguments() {
        // The result type widens to the widest argument: min(1, 2.5) gives 1.0, not 1.
        assertEquals("{'a':1,'b':3,'c':6,'d':'abc','e':'a-b','f':1.0,'g':2,'h':3.5,'i':3}",
                ScriptRunner.run("SELECT { a = min(3, 1, 2), b = max(3, 1, 2), c = sum(1, 2, 3), d = concat('a', 'b', 'c'), "
                        + "e = concatWith('-', 'a', 'b'), f = min(1, 2.5), g = max(1, 2L), h = sum(1, 2.5), "
                        + "i = sum(1, 2L) }", "{}"));
    }

    @Test
    void skipsNullAndMissingArguments() {
        // sum(5, null, 1, 'a', '2') = 8: null and 'a' are skipped and '2' counts as 2. A missing
        // value is skipped like null.
        assertEquals("{'a':5,'b':8,'c':4,'d':'ac','e':'a','f':'a,b'}",
                ScriptRunner.run("SELECT { a = min(input.x, input.l[9], 7), b = sum(input.x, null, 1, 'a', '2'), "
                        + "c = sum(input.l[9], 4), d = concat('a', null, 'c'), e = concat('a', input.l[9]), "
                        + "f = concatWith(',', 'a', null, 'b') }", "{'x':5,'l':[1]}"));
    }

    @Test
    void aggregatesWithOneArgumentAndAddsPerItemWithSeveral() {
        // sum(i.n) with one argument totals the group: 1 + 3 = 4. sum(x.n, 100) adds per item: 101
        // and 103.
        assertEquals("[{'g':1,'total':4,'plus':[101,103]},{'g':2,'total':4,'plus':[104]}]",
                ScriptRunner.run("FROM input.items AS i GROUP BY i.g AS g GROUP AS grp ORDER BY g SELECT { g, "
                        + "total = sum(i.n), plus = (FROM grp AS x SELECT sum(x.n, 100)) }",
                        "{'items':[{'n':1,'g':1},{'n':3,'g':1},{'n':4,'g':2}]}"));
    }

    /**
     * avg over '10', '9' and '3' is 22 / 3, rounded to 34 significant digits. concat(12) gives the
     * string '12'.
     */
    @Test
    void aggregatesTheInputNumericStringsAndNoRow() {
        // without FROM the one row is the input; numeric strings add and compare as numbers, avg
        // divides as a decimal; no row (a WHERE keeps none, an empty array) gives 0
        assertEquals("{'c':1,'n':'12','a':5,'t':3,'x':{'s':22,'mx':10,'mn':3,'a':7.333333333333333333333333333333333},"
                + "'w':{'c':0,'s':0},'e':{'a':0,'mx':0,'mn':0}}",
                ScriptRunner.run("SELECT { c = count(input.v), n = concat(input.n), a = avg(input.v), "
                        + "t = sum('1', '2'), "
                        + "x = (FROM input.x AS x SELECT { s = sum(x), mx = max(x), mn = min(x), a = avg(x) }), "
                        + "w = (FROM input.r AS r WHERE r > 100 SELECT { c = count(r), s = sum(r) }), "
                        + "e = (FROM input.e AS e SELECT { a = avg(e), mx = max(e), mn = min(e) }) }",
                        "{'v':5,'n':12,'x':['10','9','3'],'r':[1,2],'e':[]}"));
    }

    @Test
    void typesMinAndMaxFromEveryArgument() {
        // 0.5 is the minimum even though the earlier arguments are integers. 5000000000 needs a
        // long, which is beyond int range.
        assertEquals("{'c':0.5,'m':5000000000}",
                ScriptRunner.run("SELECT { c = min(2, 3, 0.5), m = max(1, 2, 5000000000L) }", "{}"));
    }
}
