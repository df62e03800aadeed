/*
 * Checks evalExpr and evalPath, which parse text built while the script runs and evaluate it where
 * the call stands. That text can therefore use input, iteration variables, array functions and
 * even a nested FROM.
 */
package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

/**
 * evalExpr and evalPath: text built at run time, parsed and evaluated where the call stands.
 */
class FunctionEvalTest {

    @Test
    void evaluatesGeneratedExpressionsAndPaths() {
        // c reads the text 'input.x + 1' from the input and gives 5 + 1 = 6. e concatenates
        // 'input.' and 'x', then reads the path to get 5. f returns each i.e as the string 'i.p',
        // and that string is not evaluated again.
        assertEquals("{'a':3,'b':10,'c':6,'d':5,'e':5,'f':['i.p','i.p']}",
                ScriptRunner.run("SELECT { a = evalExpr('1 + 2'), b = evalExpr('input.x * 2'), c = evalExpr(input.e), "
                        + "d = evalPath('input.x'), e = evalPath('input.' + input.f), "
                        + "f = evalExpr('(FROM input.items AS i SELECT i.e)') }",
                        "{'x':5,'e':'input.x + 1','f':'x','items':[{'e':'i.p','p':'i.e'},{'e':'i.p','p':'i.e'}]}"));
    }

    @Test
    void evaluatesRelativeToTheIterationVariable() {
        // Each row's text names i, which is resolved against that row: on the first row, 'i.s'
        // gives 'x' and 'i.n' gives 1.
        assertEquals("[{'a':'x','b':1},{'a':'y','b':2}]",
                ScriptRunner.run("FROM input.items AS i SELECT { a = evalExpr(i.e), b = evalPath(i.p) }",
                        "{'items':[{'e':'i.s','p':'i.n','s':'x','n':1},{'e':'i.s','p':'i.n','s':'y','n':2}]}"));
    }

    @Test
    void givesArraysToArrayFunctionsAndValuesOfAnyType() {
        // g passes the array [1, 2] returned by evalPath to arraySum, giving 3.
        assertEquals("{'a':3,'b':1,'c':1,'d':true,'e':true,'f':[1,2],'g':3}",
                ScriptRunner.run("SELECT { a = evalExpr('arraySum(input.l)'), b = evalExpr('arrayFirst(input.l)'), "
                        + "c = evalExpr('arrayIndexOf(input.l, 2)'), d = evalExpr('arrayContains(input.l, 2)'), "
                        + "e = evalExpr('2 isPresentIn input.l'), f = evalExpr('toArray(1, 2)'), "
                        + "g = arraySum(evalPath('input.l')) }", "{'l':[1,2]}"));
        // a different type on each row
        assertEquals("[{'a':1},{'a':'x'}]", ScriptRunner.run("FROM input.r AS r SELECT { a = evalPath(r.p) }",
                "{'r':[{'p':'input.o.k'},{'p':'input.o.j'}],'o':{'k':1,'j':'x'}}"));
    }
}
