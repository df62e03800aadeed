/*
 * Checks the string, number-formatting and comparison built-ins as scripts call them. Two rules
 * stand out: a missing first argument leaves the field out, while an explicit null gets the
 * built-in's own answer. Comparisons and the presence helpers are checked against the same kinds
 * of null, missing, blank and empty values.
 */
package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

/**
 * The string and comparison functions called from scripts: the expression-language built-ins under
 * their MQL wrappers, with the MQL rules for missing values.
 */
class FunctionStringTest {

    /**
     * There are three rows: one with every field set, one with s and n explicitly null, and one
     * where every field is missing. No row has a z except the first.
     */
    private static final String ITEMS = "{'items':[{'s':'hello','n':2,'z':'a'},{'s':null,'n':null},{}]}";

    @Test
    void searchesText() {
        // A third argument of true makes contains ignore case. indexOf is 0-based, so the first
        // 'l' in 'hello' is at 2, and -1 means not found. The flags 'i' and 's' make find ignore
        // case and let '.' match the newline. In like, '_' matches one character and '.' is
        // literal.
        assertEquals("{'a':true,'b':false,'c':true,'d':true,'e':true,'f':2,'g':-1,'h':true,'i':true,'j':false,"
                + "'k':true,'l':true,'m':false}",
                ScriptRunner.run("SELECT { a = contains('abcdef', 'cd'), b = contains('abc', 'B'), "
                        + "c = contains('abc', 'B', true), d = startsWith('hello', 'he'), e = endsWith('hello', 'lo'), "
                        + "f = indexOf('hello', 'l'), g = indexOf('hello', 'z'), h = find('abc123', '[0-9]+'), "
                        + "i = find('A\\nb', 'a.b', 'i', 's'), j = matches('abc123', '[a-z]+'), "
                        + "k = matches('ABC', 'abc', 'i'), l = like('a.c', 'a_c'), m = like('abc', 'a.c') }", "{}"));
    }

    @Test
    void cutsAndRewritesText() {
        // A fourth argument of true makes replace use a regex, and a fifth makes it ignore case.
        // right returns the whole string when asked for more characters than it has.
        // subString('hello', 1, 3) gives 'el', so the start is 0-based and the end is excluded,
        // and an end past the length stops at the end. When the separator is absent,
        // subStringAfter gives '' and subStringBefore gives the whole string. translate maps
        // character by character, and a shorter replacement drops the unmatched characters.
        assertEquals("{'a':'a+b+c','b':'a#b#c','c':'xx','d':'llo','e':'hi','f':'el','g':'lo','h':'b=c','i':'',"
                + "'j':'a','k':'abc','l':'hippo','m':'ac'}",
                ScriptRunner.run("SELECT { a = replace('a-b-c', '-', '+'), b = replace('a1b22c', '[0-9]+', '#', true), "
                        + "c = replace('AbAb', 'ab', 'x', false, true), d = right('hello', 3), e = right('hi', 5), "
                        + "f = subString('hello', 1, 3), g = subString('hello', 3, 99), "
                        + "h = subStringAfter('a=b=c', '='), i = subStringAfter('abc', 'x'), "
                        + "j = subStringBefore('a=b=c', '='), k = subStringBefore('abc', 'x'), "
                        + "l = translate('hello', 'elo', 'ipo'), m = translate('abc', 'b', '') }", "{}"));
    }

    @Test
    void formatsAndConvertsNumbers() {
        // The fr-FR locale writes a decimal comma. toDecimal with scale 2 turns 12.345 into 12.35.
        assertEquals("{'a':'1,234.50','b':'003','c':'1234,5','d':12.345,'e':12.35,'f':3}",
                ScriptRunner.run("SELECT { a = formatNumber(1234.5, '#,##0.00'), b = formatNumber(3, '000'), "
                        + "c = formatNumber(1234.5, '0.0', 'fr-FR'), d = toDecimal('12.345'), "
                        + "e = toDecimal(12.345, 2), f = toDecimal(3) }", "{}"));
    }

    @Test
    void compares() {
        // Numbers compare by value across types, so 1 equals 1.0. Strings compare too, and 'a' is
        // lower than 'b'.
        assertEquals("{'a':true,'b':false,'c':true,'d':true,'e':false,'f':true,'g':true,'h':false,'i':true}",
                ScriptRunner.run("SELECT { a = equals(1, 1.0), b = equals('a', 'b'), c = greater(2, 1), "
                        + "d = greaterOrEqual(2, 2), e = greaterOrEqual(1, 2), f = lower(1, 2), g = lowerOrEqual(2, 2), "
                        + "h = lowerOrEqual(3, 2), i = lower('a', 'b') }", "{}"));
    }

    @Test
    void missingFirstArgumentGivesMissingAndNullGivesTheBuiltInAnswer() {
        // On the null row, contains and like give false and the others give null. On the missing
        // row, every field is left out, giving {}. f formats the number 2 as the string '2.0'.
        assertEquals("[{'a':true,'b':'lo','c':2,'d':'heLLo','e':true,'f':'2.0'},"
                + "{'a':false,'b':null,'c':null,'d':null,'e':false,'f':null},{}]",
                ScriptRunner.run("FROM input.items AS i SELECT { a = contains(i.s, 'ell'), b = right(i.s, 2), "
                        + "c = indexOf(i.s, 'l'), d = translate(i.s, 'l', 'L'), e = like(i.s, 'h%'), "
                        + "f = formatNumber(i.n, '0.0') }", ITEMS));
    }

    /**
     * On row 1, 'hello' is greater than 'a' and n equals 2. Row 2 has null against missing, so all
     * are false. On row 3, both s and z are missing, so equals is true.
     */
    @Test
    void comparisonsWithMissingValues() {
        // equals(missing, missing) is true; any other comparison with a missing value is false
        assertEquals("[{'a':false,'b':true,'c':true},{'a':false,'b':false,'c':false},{'a':true,'b':false,'c':false}]",
                ScriptRunner.run("FROM input.items AS i SELECT { a = equals(i.s, i.z), b = greater(i.s, i.z), "
                        + "c = equals(i.n, 2) }", ITEMS));
    }

    @Test
    void nullBlankAndPresentValues() {
        // Only null, missing and '' count as blank here, so ' ' is kept as it is. hasValue is true
        // for ''. firstPresentValue skips null and missing but takes '', so row 2 gives 'w1' and
        // row 3 gives ''.
        assertEquals("[{'n':false,'h':true,'c':'a','f':'a'},{'n':true,'h':false,'c':'blank','f':'w1'},"
                + "{'n':false,'h':true,'c':'blank','f':''},{'n':false,'h':true,'c':' ','f':' '},"
                + "{'n':false,'h':false,'c':'blank','f':'none'}]",
                ScriptRunner.run("FROM input.items AS i SELECT { n = isNull(i.v), h = hasValue(i.v), "
                        + "c = constantIfBlank(i.v, 'blank'), f = firstPresentValue(i.v, i.w, 'none') }",
                        "{'items':[{'v':'a'},{'v':null,'w':'w1'},{'v':'','w':'x'},{'v':' '},{}]}"));
        // all arguments missing: the field is left out
        assertEquals("{'a':'x'}", ScriptRunner.run(
                "SELECT { a = firstPresentValue(input.l[5], input.l[0]), b = firstPresentValue(input.l[5]) }",
                "{'l':['x']}"));
    }
}
