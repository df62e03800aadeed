/*
 * Checks how misuse of functions is reported. A wrong argument count or value found while rows are
 * evaluated becomes an ERROR status item, and the field that made the call is set to null in the
 * output. An error found while the script is parsed, or while the schema is computed, throws
 * MqlInterpreterException instead. runForErrors joins the compact output and the error messages
 * into one string, so a single assertEquals checks both. Calls made straight on function objects
 * with a bare context are refused.
 */
package org.talend.maplang.mql.interpreter.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.MqlStatusItem;
import org.talend.maplang.mql.interpreter.ScriptRunner;
import org.talend.maplang.mql.interpreter.impl.function.builtin.EqualsQLFunc;
import org.talend.maplang.mql.interpreter.impl.function.builtin.IsArray;
import org.talend.maplang.mql.interpreter.impl.function.builtin.ToMap;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

/**
 * Functions called with the wrong number or type of arguments, and calls that bypass the MQL
 * interpreter.
 */
class FunctionErrorTest {

    /** Runs the script; the field in error is null in the output and the error is in the status. */
    private static String runForErrors(String script) {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.setScript(script);
        // The input is an empty object, so every error here comes from the function calls and not
        // from the data.
        interpreter.setInput("input", "{}");
        // compact gives the single-quoted form that the expected strings use.
        String output = ScriptRunner.compact(interpreter.evalAsString());
        // The status is read after evalAsString, because the items are recorded while the script
        // is evaluated.
        List<MqlStatusItem> items = interpreter.getContext().getExecutionStatus().getStatusItems();
        // Only ERROR items are kept, and the List's toString gives the bracketed form, for example
        // "[msg1, msg2]", in the order the fields are evaluated.
        return output + " " + items.stream().filter(item -> item.getSeverityLevel() == SeverityLevel.ERROR)
                .map(MqlStatusItem::getMessage).collect(Collectors.toList());
    }

    @Test
    void reportsAWrongNumberOfArguments() {
        // contains accepts a range of counts, so its message says "2 to 3 arguments"; the
        // fixed-count functions say "argument(s)".
        assertEquals("{'a':null,'b':null,'c':null,'d':null} [Function \"contains\" expects 2 to 3 arguments, not 1., "
                + "Function \"equals\" expects 2 argument(s), not 1., Function \"size\" expects 1 argument(s), not 2., "
                + "Function \"isArray\" expects 1 argument(s), not 0.]",
                runForErrors("SELECT { a = contains('abc'), b = equals(1), c = size(1, 2), d = isArray() }"));
        // isPresentIn checks its arguments when the script is parsed
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("SELECT { a = isPresentIn(1) }", "{}"));
        // The position is 1-based: the call isPresentIn begins at column 14 of "SELECT { a =
        // isPresentIn(1) }".
        assertEquals("Function \"isPresentIn\" expects 2 argument(s), not 1. at line 1, column 14", e.getMessage());
    }

    @Test
    void reportsAWrongArgument() {
        // 1 TO 5 BY -1 counts down from 1 and never reaches 5. In 1 TO 'x', the start has index 0
        // and the bad end bound has index 1.
        assertEquals("{'a':null,'b':null,'c':null,'d':null,'e':null} [The STRING value \"x\" cannot be converted to INTEGER., "
                + "Function \"find\": invalid regular expression \"[\": Unclosed character class, "
                + "Invalid arguments for TO BY: the step never reaches the end bound., "
                + "evalExpr: the generated expression is invalid: 1 +, "
                + "Invalid argument at index 1 of TO BY: an integer is expected.]",
                runForErrors("SELECT { a = right('abc', 'x'), b = find('a', '['), c = 1 TO 5 BY -1, d = evalExpr('1 +'), "
                        + "e = 1 TO 'x' }"));
        // a wrong argument found while the schema is computed stops the script
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> ScriptRunner.run("SELECT { a = toMap(3) }", "{}"));
        // This error is thrown, so it is not one of the status messages.
        assertEquals("toMap expects a record argument.", e.getMessage());
    }

    @Test
    void reportsFaultsInsideFunctionsAndWrongCountsOfArrayFunctions() {
        // Each field triggers one error: an invalid regex inside split, a negative scale, missing
        // arguments, and a null start bound for the range.
        String result = runForErrors("SELECT { a = split('a(b', '('), b = toDecimal(1234.5, -2), c = arrayFirst(), "
                + "d = arraySum(), e = toDecimal(), f = toBy(1), g = null TO 3 }");
        // The check stops at the exception class name, so whatever the message holds after it is
        // not compared. Passing result as the failure message shows the whole string.
        assertTrue(result.startsWith("{'a':null,'b':null,'c':null,'d':null,'e':null,'f':null,'g':null} "
                + "[Function \"split\" failed: java.util.regex.PatternSyntaxException: Unclosed group near index 1\n(, "
                + "Function \"toDecimal\": the scale must be 0 or more, not -2., "
                + "Function \"arrayFirst\" expects 1 argument(s), not 0., "
                + "Function \"arraySum\" expects 1 argument(s), not 0., "
                + "Function \"toDecimal\" expects 1 to 2 arguments, not 0., "
                + "Function \"toBy\" expects 2 to 3 arguments, not 1., "
                + "Function \"toBy\" failed: java.lang.NullPointerException"), result);
    }

    @Test
    void refusesCallsOutsideTheInterpreter() {
        // A plain ExprLangContext, not one built by the MQL interpreter.
        ExprLangContext context = new ExprLangContext();
        // IsArray and ToMap refuse through two different exception types, with different messages.
        assertEquals("This function cannot be called directly.",
                assertThrows(QueryLangFunctionException.class, () -> new IsArray().call(context, 1)).getMessage());
        assertEquals("Function \"toMap\" cannot be called directly: it must be evaluated by the MQL interpreter.",
                assertThrows(ExprLangFunctionException.class, () -> new ToMap().call(context, 1)).getMessage());
        // extendedCall is refused even before its null arguments are looked at.
        assertThrows(UnsupportedOperationException.class, () -> new EqualsQLFunc().extendedCall(null, null));
    }
}
