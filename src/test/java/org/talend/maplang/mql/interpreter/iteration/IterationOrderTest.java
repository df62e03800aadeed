/*
 * Checks ORDER BY on input paths and on output paths prefixed with '#', along with OFFSET and
 * LIMIT and how they combine with GROUP BY. It also checks where missing and null keys sort, that
 * a null OFFSET or LIMIT is ignored, and which ORDER BY forms are rejected.
 */
package org.talend.maplang.mql.interpreter.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.maplang.mql.interpreter.ScriptRunner.run;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

class IterationOrderTest {

    private static final String IN = "{'a':[{'k':'b','v':2},{'k':'a','v':3},{'k':'b','v':1}]}";

    @Test
    void sortsSkipsAndLimits() {
        // Rows with equal keys keep their input order: 'a' gives 3, then the two 'b' rows give 2
        // and 1 as they appear in the input.
        assertEquals("[3,2,1]", run("FROM input.a AS x ORDER BY x.k SELECT x.v", IN));
        // The 'b' rows come first under DESC and are ordered among themselves by v, giving 1 and
        // 2, then 'a' gives 3.
        assertEquals("[1,2,3]", run("FROM input.a AS x ORDER BY x.k DESC, x.v ASC SELECT x.v", IN));
        // Sorted by v the values are 1, 2, 3. OFFSET 1 skips the 1 and LIMIT 1 keeps the 2.
        assertEquals("[2]", run("FROM input.a AS x ORDER BY x.v OFFSET 1 LIMIT 1 SELECT x.v", IN));
    }

    @Test
    void sortsOnOutputPaths() {
        // #s sorts on the field s that SELECT computes, so the values 30, 20, 10 come out
        // descending.
        assertEquals("[{'s':30},{'s':20},{'s':10}]", run("FROM input.a AS x ORDER BY #s DESC SELECT {s = x.v * 10}", IN));
        assertEquals("[{'k':'a','v':3},{'k':'b','v':2},{'k':'b','v':1}]",
                run("FROM input.a AS x ORDER BY #k, #v DESC SELECT {k = x.k, v = x.v}", IN));
    }

    @Test
    void slicesRowsSortedOnOutputPathsAndTakesNullAsNoSlice() {
        String in = "{'v':[2,5,3,9,1],'s':[{'r':'a'},{'r':'b'},{'r':'b'},{'r':'c'},{'r':'c'},{'r':'c'}],'n':null}";
        // LIMIT is applied after the sort on the output field: 9 and 5 are the two largest.
        assertEquals("[{'k':9},{'k':5}]", run("FROM input.v AS v ORDER BY #k DESC LIMIT 2 SELECT {k = v}", in));
        assertEquals("[{'k':3},{'k':2},{'k':1}]", run("FROM input.v AS v ORDER BY #k DESC OFFSET 2 SELECT {k = v}", in));
        // The counts are c = 3, b = 2 and a = 1. After the descending sort, OFFSET 1 and LIMIT 1
        // keep b.
        assertEquals("[{'r':'b','n':2}]",
                run("FROM input.s AS s GROUP BY s.r AS r ORDER BY #n DESC OFFSET 1 LIMIT 1 SELECT {r, n = count(s)}", in));
        assertEquals("[{'r':'c','n':3},{'r':'b','n':2},{'r':'a','n':1}]",
                run("FROM input.s AS s GROUP BY s.r AS r GROUP AS g ORDER BY #n DESC SELECT {r, n = count(g)}", in));
        // The counts are a = 2, b = 1 and c = 1. The tie between b and c is broken by r
        // descending.
        assertEquals("[{'r':'c','n':1},{'r':'b','n':1},{'r':'a','n':2}]", run("FROM input.s AS s GROUP BY s.r AS r"
                + " ORDER BY #n, r DESC SELECT {r, n = count(s)}", "{'s':[{'r':'a'},{'r':'a'},{'r':'b'},{'r':'c'}]}"));
        // input.n is null, so neither OFFSET nor LIMIT applies and all three groups are kept.
        assertEquals("['c','b','a']",
                run("FROM input.s AS s GROUP BY s.r AS r ORDER BY r DESC OFFSET input.n LIMIT input.n SELECT r", in));
    }

    @Test
    void rejectsMixedKeysAndOrderWithoutFrom() {
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> run("FROM input.a AS x ORDER BY #k, x.v SELECT {k = x.k}", IN));
        // An output path and an input path in one ORDER BY are rejected.
        assertTrue(e.getMessage().contains("cannot mix output paths"), e.getMessage());
        e = assertThrows(MqlInterpreterException.class, () -> run("ORDER BY input.a SELECT 1", IN));
        // ORDER BY without a FROM is rejected.
        assertTrue(e.getMessage().contains("ORDER BY needs a FROM"), e.getMessage());
    }

    @Test
    void sortsNullKeysTogetherAfterMissingOnes() {
        String in = "{'v':[{'k':3},{'k':null},{'k':1},{},{'k':2},{'k':null},{'k':5}]}";
        // In ascending order the missing key comes first, then the two nulls together, then the
        // numbers.
        assertEquals("[{},{'k':null},{'k':null},{'k':1},{'k':2},{'k':3},{'k':5}]",
                run("FROM input.v AS x ORDER BY x.k SELECT { k = x.k }", in));
        // Descending order puts the numbers first, so LIMIT 3 keeps 5, 3 and 2.
        assertEquals("[{'k':5},{'k':3},{'k':2}]", run("FROM input.v AS x ORDER BY x.k DESC LIMIT 3 SELECT { k = x.k }", in));
    }
}
