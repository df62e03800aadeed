/*
 * Checks sub-queries used as field contents and inside function calls, and query-level WITH and
 * SET variables that every row reads. It also covers parameterized WITH definitions, including
 * recursive ones, and the error when a recursive one aggregates.
 */
package org.talend.maplang.mql.interpreter.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.ScriptRunner;

class ContentSubQueryTest {

    private static final String ORDERS = "{'o':[{'id':1,'items':[1,2,3]},{'id':2,'items':[0]}]}";

    @Test
    void runsSubQueriesAsContentsAndInsideExpressions() {
        // Order 1 keeps items 2 and 3 (big 20 and 30, n 2); order 2 keeps none, giving an empty
        // array and a count of 0.
        assertEquals("[{'id':1,'big':[20,30],'n':2},{'id':2,'big':[],'n':0}]",
                ScriptRunner.run("FROM input.o AS o SELECT { id = o.id, big = FROM o.items AS i WHERE i > 1 SELECT i * 10,"
                        + " n = arrayCount((FROM o.items AS i WHERE i > 1 SELECT i)) }", ORDERS));
    }

    @Test
    void bindsQueryLevelWithAndSetVariables() {
        // The query-level variables are bound before FROM: $ids holds every id, and SET $a[0]
        // replaces the first item, so each row sees [7, 2].
        assertEquals("[{'id':2,'ids':[1,2],'a':[7,2]},{'id':4,'ids':[1,2],'a':[7,2]}]",
                ScriptRunner.run("WITH $rate = 2 WITH $ids = (FROM input.o AS o SELECT o.id) SET $a = [1, 2]"
                        + " SET $a[0] = 7 FROM input.o AS o SELECT { id = o.id * $rate, ids = $ids, a = $a }", ORDERS));
    }

    /**
     * fact(4) = 4 * 3 * 2 * 1 = 24; names joins 'a', 'b' and 'c'; big([1, 2, 3], 1) is [2, 3]; for
     * s the inner query gives 10, 20 and 30, big keeps those above 15, and their sum is 50.
     */
    @Test
    void callsParameterizedWithsAlsoRecursively() {
        // names walks down nested records, where the leaf has no child; the last call gets a sub-query holding a LET
        assertEquals("{'f':24,'n':'abc','b':[2,3],'s':50}",
                ScriptRunner.run("WITH fact(n) = IF n <= 1 THEN 1 ELSE n * fact(n - 1)"
                        + " WITH names(t) = IF exists t.child THEN t.name + names(t.child) ELSE t.name"
                        + " WITH big(l, m) = (FROM l AS i WHERE i > m SELECT i)"
                        + " SELECT { f = fact(input.k), n = names(input.t), b = big(input.l, 1),"
                        + " s = arraySum(big((FROM input.l AS i LET $d = i * 10 SELECT $d), 15)) }",
                        "{'k':4,'l':[1,2,3],'t':{'name':'a','child':{'name':'b','child':{'name':'c'}}}}"));
    }

    @Test
    void recursesThroughASubQueryDownToTheLeaves() {
        // A node's depth is 1 plus the largest child depth: the first kid holds one leaf (1 + 1 =
        // 2), the second kid is a leaf (1), so the root is 1 + 2 = 3.
        assertEquals("{'d':3}", ScriptRunner.run("WITH depth(t) = IF exists t.kids"
                + " THEN 1 + arrayMax((FROM t.kids AS k SELECT depth(k))) ELSE 1 SELECT { d = depth(input.root) }",
                "{'root':{'kids':[{'kids':[{'n':3}]},{'n':4}]}}"));
    }

    @Test
    void refusesAnAggregationInARecursiveParameterizedWith() {
        // count inside f, which calls itself, is rejected with an exception that names f.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("WITH f(n) = IF n <= 0 THEN 0 ELSE count(n) + f(n - 1)"
                        + " FROM input.l AS x SELECT { r = f(x) }", "{'l':[1,2]}"));
        assertEquals("Aggregation functions are not supported in the recursive parameterized WITH \"f\".",
                e.getMessage());
    }
}
