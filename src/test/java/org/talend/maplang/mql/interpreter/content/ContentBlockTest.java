/*
 * Checks how a SELECT block builds its record: * copies the input item's fields, later assignments
 * override them, and LET and SET bind block variables that later fields read. It also shows that
 * items and entries set on a variable persist from row to row, and it checks the errors raised for
 * a bad index or key. ScriptRunner takes the script and a single-quoted JSON input, and its result
 * is compared as compact single-quoted JSON.
 */
package org.talend.maplang.mql.interpreter.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.ScriptRunner;

class ContentBlockTest {

    @Test
    void buildsBlocksFromAssignmentsShorthandsTheInputFieldsAndVariables() {
        // $t reads the input's o.qty (1 + 1 = 2), not the overridden qty of 10; the o.id shorthand
        // leaves id where * copied it, and d nests u = 4 and f = 5.
        assertEquals("[{'id':'a','qty':10,'x':true,'d':{'t':2,'u':4,'e':{'f':5}}},"
                + "{'id':'b','qty':20,'x':false,'d':{'t':3,'u':6,'e':{'f':7}}}]",
                ScriptRunner.run("FROM input.orders AS o SELECT { *, qty = o.qty * 10, LET $t = o.qty + 1, o.id,"
                        + " SET $u = $t * 2, d = { t = $t, u = $u, e = { f = $u + 1 } } }",
                        "{'orders':[{'id':'a','qty':1,'x':true},{'id':'b','qty':2,'x':false}]}"));
    }

    @Test
    void overridesACopiedInputFieldWithAValueOfAnotherType() {
        // An override replaces the copied value whole: qty becomes 2 * 1.5 = 3.0, record d loses
        // y, and record e becomes a string.
        assertEquals("[{'id':'a','qty':3.0,'d':{'x':1},'e':'many'}]",
                ScriptRunner.run("FROM input.o AS o SELECT { *, qty = o.qty * 1.5, d = { x = 1 }, e = 'many' }",
                        "{'o':[{'id':'a','qty':2,'d':{'y':2},'e':{'z':3}}]}"));
    }

    @Test
    void setsArrayItemsAndMapEntriesForEachRowWithoutChangingEarlierRows() {
        // Row 0 ($i 0) sets a[0] and k5, and row 1 adds a[1] and k6; the first row's printed
        // values stay as they were.
        assertEquals("[{'a':[5],'m':{'k5':5}},{'a':[5,6],'m':{'k5':5,'k6':6}}]",
                ScriptRunner.run("FROM input.v AS v INDEX $i SELECT { SET $a[$i] = v, SET $m[concat('k', v)] = v,"
                        + " a = $a, m = $m }", "{'v':[5,6]}"));
        // + adds numbers: 'k' + 5 is no key
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("FROM input.v AS v SELECT { SET $m['k' + v] = v, m = $m }", "{'v':[5]}"));
        assertEquals("Cannot set the item null of variable \"$m\": an array takes an integer index, a map a string key.",
                e.getMessage());
    }

    @Test
    void buildsArraysOfItemsSpreadCollectionsAndSpreadMaps() {
        // b spreads the arrays l and m around the single item 5; c turns into a map because its
        // items are ENTRY values, one per p from the sub-query and one literal.
        assertEquals("{'a':[2,'y',{'z':2},[4]],'b':[1,2,5,3],'c':{'a':1,'b':2,'z':26},'e':[]}",
                ScriptRunner.run("SELECT { a = [input.x, 'y', { z = input.x }, [4]],"
                        + " b = [input.l UNION ALL 5 UNION ALL input.m],"
                        + " c = [FROM input.p AS p SELECT ENTRY { key = p.k, value = p.v }"
                        + " UNION ALL ENTRY { key = 'z', value = 26 }], e = [] }",
                        "{'x':2,'l':[1,2],'m':[3],'p':[{'k':'a','v':1},{'k':'b','v':2}]}"));
    }

    @Test
    void reportsASetIndexOrKeyThatIsNoneWithTheError() {
        // Each case is the script, the input and the expected message: an unknown function inside
        // the index, a key from a missing field, an index beyond the int range, and a negative
        // index.
        String[][] cases = {
            { "FROM input.v AS x SET $a[foo(x)] = x SELECT { a = $a }", "{'v':[1]}", "Unknown function \"foo\"." },
            { "FROM input.p AS p SET $m[p.name] = p.v SELECT { m = $m }", "{'p':[{'name':'a','v':1},{'v':2}]}",
                "Cannot set the item MISSING of variable \"$m\": an array takes an integer index, a map a string key." },
            { "FROM input.v AS x SET $a[99999999999] = x SELECT { a = $a }", "{'v':[1]}",
                "Cannot set the item 99999999999 of variable \"$a\": an array takes an integer index, a map a string key." },
            { "FROM input.v AS x INDEX $i SET $a[$i - 1] = x SELECT { a = $a }", "{'v':[1]}",
                "Cannot set the item -1 of variable \"$a\": an array takes an integer index, a map a string key." } };
        for (String[] c : cases) {
            // The messages show the offending value as given, with MISSING for an absent field.
            assertEquals(c[2], assertThrows(MqlInterpreterException.class, () -> ScriptRunner.run(c[0], c[1])).getMessage());
        }
    }
}
