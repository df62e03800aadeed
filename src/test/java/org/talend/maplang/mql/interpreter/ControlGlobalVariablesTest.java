package org.talend.maplang.mql.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class ControlGlobalVariablesTest {

    private static final String INPUT = "{\"items\": [1, 2]}";

    @Test
    void globalVariablesAreReadInTheScript() {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson()
                .setScript("FROM input.items AS i SELECT { v = i * $rate, a = $a, b = $b }")
                .setInput("input", INPUT)
                .setGlobalVariable("$rate", 3)
                .setGlobalVariables("$a=1\r\n $b = x ");
        assertEquals("[{'v':3,'a':'1','b':'x'},{'v':6,'a':'1','b':'x'}]",
                ScriptRunner.compact(interpreter.evalAsString()));
    }

    @Test
    void setScriptAndSetInputWipeThemAndOtherTypesAreDropped() {
        // setScript and setInput both clear the variables set before them. The double set last is
        // not kept either, so both $a and $r end up unknown and null.
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson()
                .setGlobalVariable("$a", "x")
                .setScript("SELECT { a = $a, r = $r }")
                .setGlobalVariable("$r", 1)
                .setInput("input", "{}")
                .setGlobalVariable("$a", 2.5);
        assertEquals("{'a':null,'r':null}", ScriptRunner.compact(interpreter.evalAsString()));
        assertEquals("Unknown path \"$a\".", interpreter.getContext().getExecutionStatus()
                .getStatusItems(SeverityLevel.ERROR).get(0).getMessage());
    }

    @Test
    void malformedTextIsRejected() {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        // A blank line between pairs, a name with no value, and a second '=' are all rejected with
        // the same message.
        for (String text : new String[] { "$a=1\n\n$b=2", "$a", "$a=1=2" }) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> interpreter.setGlobalVariables(text));
            assertEquals("Cannot parse the global variables \"" + text + "\": one name=value pair per line is expected.",
                    e.getMessage());
        }
    }
}
