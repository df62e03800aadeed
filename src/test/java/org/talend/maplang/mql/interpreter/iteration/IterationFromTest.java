/*
 * Checks what FROM can iterate over: a path, a record, a variable, a range, or several sources,
 * which form a cross product. It also checks how INDEX numbers the rows and how reusing a variable
 * name is rejected.
 */
package org.talend.maplang.mql.interpreter.iteration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.maplang.mql.interpreter.ScriptRunner.run;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;

class IterationFromTest {

    private static final String IN = "{'a':[{'v':1,'b':[1,2]},{'v':2,'b':[3]}],'r':{'v':5},'tags':['x','y']}";

    @Test
    void iteratesOverPathsVariablesAndExpressions() {
        assertEquals("[1,2]", run("FROM input.a AS x SELECT x.v", IN));
        // Without AS, the fields of each item can be read by their bare names.
        assertEquals("[1,2]", run("FROM input.a SELECT v", IN));
        // For an array of scalars without AS, the item is named after the last step of the path.
        assertEquals("['x','y']", run("FROM input.tags SELECT tags", IN));
        // A record source gives a single row.
        assertEquals("[5]", run("FROM input.r SELECT v", IN));
        assertEquals("[1,2]", run("WITH $l = input.a FROM $l AS x SELECT x.v", IN));
        assertEquals("[1,2,3]", run("FROM 1 TO 3 AS n SELECT n", IN));
        // The first source is the outer loop: 1+10, 1+20, 2+10, 2+20.
        assertEquals("[11,21,12,22]", run("FROM input.a AS x, [10, 20] AS y SELECT x.v + y", IN));
    }

    @Test
    void countsWithAnIndex() {
        // The index counts the combined rows across both sources, giving 0, 1 and 2 for y values
        // 1, 2 and 3.
        assertEquals("[{'i':0,'y':1},{'i':1,'y':2},{'i':2,'y':3}]",
                run("FROM input.a AS x, x.b AS y INDEX $i SELECT {i = $i, y = y}", IN));
        // The index starts at 10 and counts rows before WHERE, so the second item, the only one
        // kept, gets 11.
        assertEquals("[11]", run("FROM input.a AS x INDEX $i = 10 WHERE x.v > 1 SELECT $i", IN));
    }

    @Test
    void rejectsAVariableUsedTwice() {
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> run("FROM input.a AS x INDEX $i UNNEST x.b AS y INDEX $i SELECT $i", IN));
        // An INDEX name given again to a later INDEX is reported as "already used".
        assertTrue(e.getMessage().contains("\"$i\" is already used"), e.getMessage());
        e = assertThrows(MqlInterpreterException.class, () -> run("FROM input.a AS x INDEX $i LET $i = 1 SELECT $i", IN));
        // The same name given to LET is reported as "already defined".
        assertTrue(e.getMessage().contains("\"$i\" is already defined"), e.getMessage());
    }
}
