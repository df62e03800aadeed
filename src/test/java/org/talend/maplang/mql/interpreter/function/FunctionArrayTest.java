/*
 * Checks the array functions with one-line SELECTs over small JSON inputs: numeric aggregates,
 * joining and searching, their results on missing or non-numeric arrays, and the functions that
 * split, build or size arrays.
 */
package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

/**
 * The array functions and the functions that build or measure arrays: size, split, toArray and toMap.
 */
class FunctionArrayTest {

    /**
     * n holds a null among numbers, and t has empty strings around 'b', for the skipping rules
     * below.
     */
    private static final String INPUT = "{'n':[1,2,null,6],'s':['a','b','c'],'t':['','b','']}";

    /**
     * Over n, 1 + 2 + 6 = 9 across 3 counted items gives an average of 3; [1, 2.5] averages 1.75,
     * and its minimum prints as 1.0.
     */
    @Test
    void computesOverNumbers() {
        // null items are left out; mixed numbers give the wider type
        assertEquals("{'avg':3,'sum':9,'min':1,'max':6,'cnt':3,'avg2':1.75,'sum2':3.5,'min2':1.0,'max2':2.5}",
                ScriptRunner.run("SELECT { avg = arrayAvg(input.n), sum = arraySum(input.n), min = arrayMin(input.n), "
                        + "max = arrayMax(input.n), cnt = arrayCount(input.n), avg2 = arrayAvg([1, 2.5]), "
                        + "sum2 = arraySum([1, 2.5]), min2 = arrayMin([1, 2.5]), max2 = arrayMax([2.5, 1]) }", INPUT));
    }

    @Test
    void joinsAndSearches() {
        // arrayConcat of n gives '126' with the null skipped; arrayFirst and arrayLast of t both
        // give 'b', so empty strings are passed over; arrayIndexOf counts from 0 and gives -1 when
        // the item is absent.
        assertEquals("{'a':'abc','b':'a-b-c','c':'126','d':true,'e':false,'f':2,'g':-1,'h':'a','i':'c','j':'b','k':'b'}",
                ScriptRunner.run("SELECT { a = arrayConcat(input.s), b = arrayConcatWith('-', input.s), "
                        + "c = arrayConcat(input.n), d = arrayContains(input.s, 'b'), e = arrayContains(input.s, 'z'), "
                        + "f = arrayIndexOf(input.s, 'c'), g = arrayIndexOf(input.s, 'z'), h = arrayFirst(input.s), "
                        + "i = arrayLast(input.s), j = arrayFirst(input.t), k = arrayLast(input.t) }", INPUT));
    }

    /**
     * input.l[3] is past the end of l, so it is missing; e's missing result leaves e out of the
     * output, and a null separator joins the items with nothing between them.
     */
    @Test
    void missingOrNonNumericArrays() {
        // a missing array: 0, false, -1, '' or a missing result; strings in a numeric function give 0
        assertEquals("{'a':0,'b':0,'c':false,'d':-1,'f':'','g':0,'h':'abc'}",
                ScriptRunner.run("SELECT { a = arrayCount(input.l[3]), b = arraySum(input.l[3]), "
                        + "c = arrayContains(input.l[3], 1), d = arrayIndexOf(input.l[3], 1), e = arrayFirst(input.l[3]), "
                        + "f = arrayConcat(input.l[3]), g = arrayAvg(input.s), h = arrayConcatWith(null, input.s) }",
                        "{'l':[[1]],'s':['a','b','c']}"));
        // an empty input array has no item type: the sum, min and max are the integer 0
        assertEquals("{'s':0,'m':0,'x':0}",
                ScriptRunner.run("SELECT { s = arraySum(input.e), m = arrayMin(input.e), x = arrayMax(input.e) }", "{'e':[]}"));
    }

    @Test
    void buildsAndMeasuresArrays() {
        // The trailing empty pieces are dropped while the inner one is kept; b escapes the dot in
        // its separator; toArray skips a missing argument; size counts a string or a map as one
        // item and gives 0 for a missing value or null.
        assertEquals("{'a':['a','b','','c'],'b':['a','b'],'c':[''],'e':[1,'z'],'f':[],'g':{'x':1,'y':2},"
                + "'h':5,'i':0,'j':0,'k':1,'l':1}",
                ScriptRunner.run("SELECT { a = split('a,b,,c,,', ','), b = split('a.b', '\\\\.'), c = split('', ','), "
                        + "d = split(input.l[9], ','), e = toArray(1, input.l[9], 'z'), f = toArray(), "
                        + "g = toMap(input.r), h = size(input.l), i = size(input.l[9]), j = size(null), "
                        + "k = size('abc'), l = size(input.r) }", "{'l':[1,2,3,4,5],'r':{'x':1,'y':2}}"));
    }
}
