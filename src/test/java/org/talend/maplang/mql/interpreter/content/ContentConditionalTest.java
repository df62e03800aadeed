/*
 * Checks IF and SWITCH as field contents, as whole SELECT results and inside expressions. A branch
 * not taken with no ELSE, or a case whose value is missing, leaves the field, item or row out
 * instead of producing null.
 */
package org.talend.maplang.mql.interpreter.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

class ContentConditionalTest {

    private static final String INPUT = "{'l':[20,5,0,-1]}";

    @Test
    void choosesTheContentOfAFieldOfASelectAndOfAnArrayItem() {
        // no branch taken and no ELSE: the field (size for 0 and -1) or the item is left out
        assertEquals("[{'v':20,'size':'big','sign':{'pos':[20]},'items':[20,'ten+']},"
                + "{'v':5,'size':'small','sign':{'pos':[5]},'items':[5]},"
                + "{'v':0,'sign':'zero','items':[0]},{'v':-1,'sign':'neg','items':[-1]}]",
                ScriptRunner.run("FROM input.l AS x SELECT { v = x,"
                        + " size = IF x > 10 THEN 'big' ELSE IF x > 0 THEN 'small',"
                        + " sign = IF x >= 0 THEN (IF x == 0 THEN 'zero' ELSE { pos = [x] }) ELSE 'neg',"
                        + " items = [x, IF x > 10 THEN 'ten+'] }", INPUT));
        // At the top level an untaken branch drops the row: 0 and -1 give nothing, so four inputs
        // give two results.
        assertEquals("[{'big':20},[5]]",
                ScriptRunner.run("FROM input.l AS x SELECT IF x > 10 THEN { big = x } ELSE IF x > 0 THEN [x]", INPUT));
    }

    @Test
    void evaluatesIfAndSwitchInsideExpressions() {
        // Case 5 runs a sequence, $y = 2 then $y + 1, and its last value 3 is the result; c
        // appears only for x 0 because that SWITCH has no DEFAULT.
        assertEquals("[{'a':101,'b':'twenty'},{'a':102,'b':3},{'a':102,'b':'other','c':'zero'},{'a':102,'b':'other'}]",
                ScriptRunner.run("FROM input.l AS x SELECT { a = (IF x > 10 THEN 1 ELSE 2) + 100,"
                        + " b = SWITCH (x) { CASE 20: 'twenty' CASE 5: $y = 2; $y + 1 DEFAULT: 'other' },"
                        + " c = SWITCH (x) { CASE 0: 'zero' } }", INPUT));
    }

    @Test
    void leavesOutASwitchCaseWhoseValueIsMissing() {
        // For k 1 the case value x.f is missing, and a is left out instead of falling through to
        // DEFAULT; in a WHERE clause the missing result drops the row.
        assertEquals("[{},{'a':5}]", ScriptRunner.run(
                "FROM input.v AS x SELECT { a = SWITCH (x.k) { CASE 1: x.f DEFAULT: 5 } }", "{'v':[{'k':1},{'k':2,'f':3}]}"));
        assertEquals("[{'b':2}]", ScriptRunner.run("FROM input.v AS x WHERE SWITCH (x.k) { CASE 1: x.f DEFAULT: true }"
                + " SELECT { b = x.k }", "{'v':[{'k':1},{'k':2,'f':true}]}"));
    }
}
