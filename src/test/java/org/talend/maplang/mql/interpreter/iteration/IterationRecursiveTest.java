/*
 * Checks RECURSIVE ON, which walks child arrays in depth-first order and exposes the depth, the
 * parent and an index. The rules shown are that WHERE drops single nodes without cutting their
 * subtrees, that recursion must follow a single source, and that one variable cannot be both depth
 * and parent.
 */
package org.talend.maplang.mql.interpreter.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.maplang.mql.interpreter.ScriptRunner.run;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

class IterationRecursiveTest {

    private static final String TREE = "{'t':[{'n':'a','ch':[{'n':'a1','ch':[{'n':'a11'}]},{'n':'a2'}]},{'n':'b'}]}";

    @Test
    void walksTheTreeWithDepthAndParent() {
        // Each node comes before its children, and its children come before its next sibling.
        // Top-level items have depth 0 and a null parent.
        assertEquals("[{'n':'a','d':0,'p':null},{'n':'a1','d':1,'p':'a'},{'n':'a11','d':2,'p':'a1'},"
                + "{'n':'a2','d':1,'p':'a'},{'n':'b','d':0,'p':null}]",
                run("FROM input.t AS x RECURSIVE ON ch DEPTH $d PARENT $p SELECT {n = x.n, d = $d, p = $p.n}", TREE));
        // Depth counts from the items that UNNEST gives, so $d > 0 drops the top-level items a and
        // b.
        assertEquals("['a1','a11','a2']",
                run("FROM input AS r UNNEST r.t AS x RECURSIVE ON ch DEPTH $d WHERE $d > 0 SELECT x.n", TREE));
    }

    @Test
    void recursesThroughAnArrayOnThePath() {
        // The path k.ch passes through the array k, so the children of every k entry are
        // collected. ORDER BY then sorts the flattened rows by name.
        assertEquals("[{'n':'a','p':null},{'n':'a1','p':'a'},{'n':'a11','p':'a1'},{'n':'b','p':null}]",
                run("FROM input.t AS x RECURSIVE ON k.ch PARENT $p ORDER BY x.n SELECT {n = x.n, p = $p.n}",
                        "{'t':[{'n':'a','k':[{'ch':[{'n':'a1','k':[{'ch':[{'n':'a11'}]}]}]}]},{'n':'b'}]}"));
    }

    @Test
    void numbersAndKeepsTheItemsInDepthFirstOrder() {
        String tree = "{'r':{'n':'a','ch':[{'n':'b','ch':[{'n':'c'}]},{'n':'d'}]}}";
        // The index numbers the nodes in depth-first order, starting at 5.
        assertEquals("[{'n':'a','i':5},{'n':'b','i':6},{'n':'c','i':7},{'n':'d','i':8}]",
                run("FROM input.r AS x RECURSIVE ON ch INDEX $i = 5 SELECT {n = x.n, i = $i}", tree));
        // WHERE drops only b; its child c is still walked and output.
        assertEquals("['a','c','d']", run("FROM input.r AS x RECURSIVE ON ch WHERE x.n != 'b' SELECT x.n", tree));
    }

    @Test
    void rejectsRecursionAfterSeveralSources() {
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> run("FROM input.t AS x, x.ch AS y RECURSIVE ON ch SELECT y.n", TREE));
        // RECURSIVE after two sources is rejected.
        assertTrue(e.getMessage().startsWith("RECURSIVE follows a single source"), e.getMessage());
    }

    @Test
    void rejectsADepthVariableReusedAsParent() {
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> run("FROM input.t AS x RECURSIVE ON ch DEPTH $d PARENT $d SELECT x.n", TREE));
        // A depth variable reused as the parent is rejected.
        assertTrue(e.getMessage().contains("cannot be used as a parent variable"), e.getMessage());
    }
}
