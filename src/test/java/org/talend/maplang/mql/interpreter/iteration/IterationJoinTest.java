/*
 * Checks inner and left outer JOIN with an ON condition, an INDEX over the joined source, and a
 * WHERE clause, and checks that ON is required.
 */
package org.talend.maplang.mql.interpreter.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.maplang.mql.interpreter.ScriptRunner.run;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

class IterationJoinTest {

    private static final String IN = "{'o':[{'id':1,'c':'x'},{'id':2,'c':'z'}],"
            + "'cu':[{'k':'x','n':'X1'},{'k':'y','n':'Y'},{'k':'x','n':'X2'}]}";

    @Test
    void joinsInnerAndLeftOuterWithIndexAndWhere() {
        // $k is the position within cu, counted from 0: X1 is at 0 and X2 is at 2. WHERE $k > 0
        // keeps only X2.
        assertEquals("[{'id':1,'n':'X2','k':2}]", run("FROM input.o AS o JOIN input.cu AS c INDEX $k ON c.k == o.c "
                + "WHERE $k > 0 SELECT {id = o.id, n = c.n, k = $k}", IN));
        // With the index starting at 1, X1 and X2 get 1 and 3. Order 2 has no match but is kept,
        // with n and k left out.
        assertEquals("[{'id':1,'n':'X1','k':1},{'id':1,'n':'X2','k':3},{'id':2}]", run("FROM input.o AS o "
                + "LEFT OUTER JOIN input.cu AS c INDEX $k = 1 ON c.k == o.c SELECT {id = o.id, n = c.n, k = $k}", IN));
    }

    @Test
    void needsAnOnCondition() {
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> run("FROM input.o AS o JOIN input.cu AS c SELECT c.n", IN));
        // Leaving out ON makes the script fail with "ON expected".
        assertTrue(e.getMessage().contains("ON expected"), e.getMessage());
    }
}
