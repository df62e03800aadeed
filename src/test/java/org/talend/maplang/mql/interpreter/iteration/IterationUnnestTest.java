/*
 * Checks chained UNNEST steps and the clauses placed between them. SET and LET set variables row
 * by row, and WHERE can appear both before and after UNNEST.
 */
package org.talend.maplang.mql.interpreter.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.talend.maplang.mql.interpreter.ScriptRunner.run;

import org.junit.jupiter.api.Test;

class IterationUnnestTest {

    @Test
    void chainsUnnestsAndKeepsRowsOfEmptyArrays() {
        String in = "{'o':[{'id':'a','it':[{'q':1,'s':[1,2]},{'q':0,'s':[]}]},{'id':'b','it':[{'q':2,'s':[3]}]}]}";
        // An item whose s is an empty array still gives one row, with s left out.
        assertEquals("[{'id':'a','s':1},{'id':'a','s':2},{'id':'a'},{'id':'b','s':3}]",
                run("FROM input.o AS o UNNEST o.it AS i UNNEST i.s AS s SELECT {id = o.id, s = s}", in));
        // A comma-separated source after UNNEST also keeps the row of an empty array, and i.q is
        // still set on it.
        assertEquals("[{'id':'a','q':1,'s':1},{'id':'a','q':1,'s':2},{'id':'a','q':0},{'id':'b','q':2,'s':3}]",
                run("FROM input.o AS o UNNEST o.it AS i, i.s AS s SELECT {id = o.id, q = i.q, s = s}", in));
    }

    @Test
    void filtersAndSetsVariablesBeforeAndAfterWhere() {
        // Only o 'a' passes the first WHERE. For i = 0, $d is 0 and $t becomes 1, then WHERE drops
        // the row. For i = 1, $d is 10 and $t becomes 2, because SET runs before WHERE on every
        // row, so $e is 12.
        assertEquals("[{'d':10,'t':2,'e':12}]", run("SET $t = 0 FROM input.o AS o WHERE o.id == 'a' UNNEST o.it AS i "
                + "LET $d = i * 10 SET $t = $t + 1 WHERE $d > 0 LET $e = $d + $t SELECT {d = $d, t = $t, e = $e}",
                "{'o':[{'id':'a','it':[0,1]},{'id':'b','it':[5]}]}"));
    }
}
