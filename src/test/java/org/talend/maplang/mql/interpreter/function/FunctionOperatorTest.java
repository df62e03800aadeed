/*
 * Checks the custom operators of MQL, both as keywords, in either case, and as functions. These
 * are ranges with TO and BY, existence with EXISTS, and membership with isPresentIn and
 * isNotPresentIn.
 */
package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

/**
 * The custom operators: x TO y [BY z], EXISTS x, x isPresentIn [...] and x isNotPresentIn [...].
 */
class FunctionOperatorTest {

    @Test
    void buildsRanges() {
        // Both bounds are included. Without BY, 3 TO 1 counts down to [3,2,1]. In b, 1, 5 and 9
        // are kept and 13 passes 10. In f, 1 + 2 binds tighter than TO, so it is 3 TO 6 BY 2,
        // giving [3,5]. toBy(1, 3, 2) is the function form.
        assertEquals("{'a':[1,2,3],'b':[1,5,9],'c':[5,3,1],'d':[3,2,1],'e':[1],'f':[3,5],'g':[1,3]}",
                ScriptRunner.run("SELECT { a = 1 TO 3, b = 1 to 10 BY 4, c = 5 TO 1 by -2, d = 3 TO 1, e = 1 TO 1, "
                        + "f = 1 + 2 TO 6 BY 2, g = toBy(1, 3, 2) }", "{}"));
        // A range can serve as a FROM source, giving one row per value.
        assertEquals("[10,20,30]", ScriptRunner.run("FROM 1 TO 3 AS i SELECT i * 10", "{}"));
    }

    /**
     * 0 and a non-empty record both exist. h negates a missing element to true, and i uses the
     * function form.
     */
    @Test
    void testsExistence() {
        // null, missing, an empty array and an empty string do not exist
        assertEquals("{'a':true,'b':false,'c':false,'d':false,'e':true,'f':false,'g':true,'h':true,'i':true}",
                ScriptRunner.run("SELECT { a = EXISTS input.x, b = exists input.n, c = EXISTS input.l[5], "
                        + "d = EXISTS input.e, e = EXISTS input.l, f = EXISTS input.es, g = EXISTS input.r, "
                        + "h = !EXISTS input.l[5], i = exists(input.x) }",
                        "{'x':0,'n':null,'e':[],'l':[1],'es':'','r':{'k':1}}"));
    }

    @Test
    void testsMembership() {
        // ISPRESENTIN is matched in upper case too. f checks whether 3 is absent from [4,5], so it
        // is true.
        assertEquals("{'a':true,'b':false,'c':true,'d':true,'e':false,'f':true}",
                ScriptRunner.run("SELECT { a = 2 isPresentIn [1, 2, 3], b = 'x' isPresentIn ['a'], "
                        + "c = 2 isNotPresentIn [1, 3], d = input.x isPresentIn input.l, e = 3 ISPRESENTIN input.l, "
                        + "f = isNotPresentIn(3, input.l) }", "{'x':5,'l':[4,5]}"));
        // a missing left operand is never present
        assertEquals("[{'p':true,'n':false},{'p':false,'n':true},{'p':false,'n':true}]",
                ScriptRunner.run("FROM input.items AS i SELECT { p = i.v isPresentIn ['a', 'b'], "
                        + "n = i.v isNotPresentIn ['a', 'b'] }", "{'items':[{'v':'a'},{'v':'c'},{}]}"));
    }
}
