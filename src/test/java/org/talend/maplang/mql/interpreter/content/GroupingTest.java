/*
 * Checks GROUP BY with several keys, GROUP AS arrays, LET, SET, HAVING, ORDER BY and paging. It
 * also covers aggregation without GROUP BY and the error recorded in the execution status when a
 * path of the grouped items is used outside an aggregation.
 */
package org.talend.maplang.mql.interpreter.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.MqlStatusItem;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class GroupingTest {

    /**
     * Group (a,1) holds v 1 and 3, so n 2, s 4 and x 101; (b,1) gives n 1, s 2 and x 10; (a,2) has
     * n 1 and key a, so HAVING drops it; k DESC puts b first.
     */
    @Test
    void groupsByKeysWithAliasesLetHavingAndOrder() {
        // x sums a path inside each grouped item
        assertEquals("[{'k':'b','j':1,'n':1,'s':2,'x':10},{'k':'a','j':1,'n':2,'s':4,'x':101}]",
                ScriptRunner.run("FROM input.o AS o GROUP BY o.k AS k, o.j AS j LET $n = count(o)"
                        + " HAVING $n > 1 || k == 'b' ORDER BY k DESC, j SELECT { k, j, n = $n, s = sum(o.v), x = sum(o.d.x) }",
                        "{'o':[{'k':'a','j':1,'v':1,'d':{'x':1}},{'k':'b','j':1,'v':2,'d':{'x':10}},"
                                + "{'k':'a','j':1,'v':3,'d':{'x':100}},{'k':'a','j':2,'v':5,'d':{'x':1000}}]}"));
    }

    @Test
    void keepsTheGroupAsAnArrayAndPagesTheGroups() {
        // The group sums are a 4, b 2, c 7 and d 0; sorted descending they run c, a, b, d, and
        // OFFSET 1 LIMIT 2 keeps a and b, whose items vs reads through g.
        assertEquals("[{'k':'a','vs':[1,3],'n':2},{'k':'b','vs':[2],'n':1}]",
                ScriptRunner.run("FROM input.o AS o GROUP BY o.k AS k GROUP AS g ORDER BY sum(o.v) DESC OFFSET 1 LIMIT 2"
                        + " SELECT { k, vs = (FROM g AS i SELECT i.v), n = count(g) }",
                        "{'o':[{'k':'a','v':1},{'k':'b','v':2},{'k':'a','v':3},{'k':'c','v':7},{'k':'d','v':0}]}"));
    }

    @Test
    void readsAPathThatOnlyBeginsWithTheGroupAlias() {
        // input begins with the alias letter i, yet input.title is still read from the input and
        // gives T.
        assertEquals("[{'k':'a','n':2,'t':'T'}]", ScriptRunner.run("FROM input.o AS o GROUP BY o.k AS k GROUP AS i"
                + " SELECT { k, n = count(i), t = input.title }", "{'title':'T','o':[{'k':'a'},{'k':'a'}]}"));
    }

    @Test
    void groupsTheItemsWhoseKeyIsMissing() {
        // The three items without a form one group, printed without a; ordering by count puts it
        // first.
        assertEquals("[{'n':3},{'a':2,'n':1}]", ScriptRunner.run("FROM input.p AS p GROUP BY p.a AS a"
                + " ORDER BY count(p) DESC SELECT { a, n = count(p) }", "{'p':[{'a':2},{'b':1},{'b':1},{'b':1}]}"));
    }

    @Test
    void aggregatesOverAllRowsOrInsideEachRow() {
        // Without GROUP BY the aggregations fold all rows into one object; the item without v is
        // skipped, giving count 3, sum 15, avg 5, first 4 and last 9, while the nested sum covers
        // all four x values: 10.
        assertEquals("{'c':3,'s':15,'a':5,'mn':2,'mx':9,'f':4,'l':9,'ct':'429','cw':'4-2-9','t':{'d':10}}",
                ScriptRunner.run("FROM input.o AS o SELECT { c = count(o.v), s = sum(o.v), a = avg(o.v), mn = min(o.v),"
                        + " mx = max(o.v), f = first(o.v), l = last(o.v), ct = concat(o.v), cw = concatWith('-', o.v),"
                        + " t = { d = sum(o.d.x) } }",
                        "{'o':[{'v':4,'d':{'x':1}},{'w':1,'d':{'x':2}},{'v':2,'d':{'x':3}},{'v':9,'d':{'x':4}}]}"));
        // a plain field beside the aggregations: each row is aggregated alone
        assertEquals("[{'id':1,'s':1,'c':1},{'id':2,'s':2,'c':0}]",
                ScriptRunner.run("FROM input.o AS o SELECT { id = o.id, s = sum(o.id), c = count(o.x) }",
                        "{'o':[{'id':1,'x':0},{'id':2}]}"));
    }

    @Test
    void reportsAnItemPathThatIsNotAGroupKey() {
        // The path that is not a key does not throw: evaluation finishes with v null and a single
        // ERROR status item.
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson()
                .setScript("FROM input.o AS o GROUP BY o.k AS k SELECT { k, v = o.v }")
                .setInput("input", "{\"o\": [{\"k\": \"a\", \"v\": 1}]}");
        assertEquals("[{'k':'a','v':null}]", ScriptRunner.compact(interpreter.evalAsString()));
        List<MqlStatusItem> errors = interpreter.getContext().getExecutionStatus().getStatusItems(SeverityLevel.ERROR);
        assertEquals(1, errors.size());
        assertEquals("Path \"o.v\" refers to grouped items and can only be used inside an aggregation function.",
                errors.get(0).getMessage());
    }

    @Test
    void eachGroupReadsTheValuesItsSetsGave() {
        // Key a has one item and key b two.
        String in = "{'v':[{'k':'a'},{'k':'b'},{'k':'b'}]}";
        // The SETs run once per group: a gets s 1 and HAVING drops it, while b gets s 2 and t 2 *
        // 10 = 20.
        assertEquals("[{'k':'b','s':2,'t':20}]", ScriptRunner.run("FROM input.v AS x GROUP BY x.k AS k SET $s = count(x)"
                + " SET $t = $s * 10 HAVING $s > 1 SELECT { k, s = $s, t = $t }", in));
        // With GROUP AS, count(g) gives each group's size, and ORDER BY k puts a before b.
        assertEquals("[{'k':'a','s':1},{'k':'b','s':2}]", ScriptRunner.run("FROM input.v AS x GROUP BY x.k AS k GROUP AS g"
                + " SET $s = count(g) ORDER BY k SELECT { k, s = $s }", in));
    }
}
