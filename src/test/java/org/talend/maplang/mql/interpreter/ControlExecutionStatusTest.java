package org.talend.maplang.mql.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.impl.MqlExecutionStatusUtils;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class ControlExecutionStatusTest {

    // "i.s * 2" runs from column 36 to column 42 and fails on every item: s is not a number
    private static final String SCRIPT = "FROM input.items AS i SELECT { r = i.s * 2 }";

    private static final String INPUT = "{\"items\": [{\"s\": \"a\"}, {\"s\": \"b\"}, {\"s\": \"c\"}]}";

    private static JsonMqlInterpreter interpreter(String script) {
        return MqlInterpreterFactory.createForJson().setScript(script).setInput("input", INPUT);
    }

    @Test
    void holdsTheForcedInfoItemsAndTheErrorsMet() {
        JsonMqlInterpreter interpreter = interpreter(SCRIPT).setOutputName("out");
        assertEquals("[{'r':null},{'r':null},{'r':null}]", ScriptRunner.compact(interpreter.evalAsString()));

        MqlExecutionStatus status = interpreter.getContext().getExecutionStatus();
        List<MqlStatusItem> items = status.getStatusItems();
        // The five items are the forced version line, one error for each of the three items, and
        // the forced duration line.
        assertEquals(5, status.getSize());
        assertEquals(SeverityLevel.ERROR, status.getHighestSeverityLevel());
        assertFalse(status.isOK());

        String version = ((AbstractMqlInterpreterImpl<?>) interpreter).getInterpreterVersion();
        assertTrue(version.matches("\\d+\\.\\d+\\.\\d+.*"), version);
        assertEquals("MQL interpreter version " + version, items.get(0).getMessage());
        assertEquals(SeverityLevel.INFO, items.get(0).getSeverityLevel());
        assertTrue(items.get(0).isForced());

        // Index 0 holds the version line, so index 2 is the error raised by the second item, "b".
        MqlStatusItem error = items.get(2);
        assertEquals(SeverityLevel.ERROR, error.getSeverityLevel());
        assertEquals("The STRING value \"b\" is not a number.", error.getMessage());
        // The element path starts with the output name set above.
        assertEquals("out.r", error.getElementPath());
        assertFalse(error.isForced());
        // Under the default FATAL threshold errors do not stop the run: every item is evaluated
        // and its r becomes null.
        assertEquals(3, status.getStatusItems(SeverityLevel.ERROR).size());

        assertTrue(items.get(4).getMessage().matches("Execution duration: \\d+ ms\\."), items.get(4).getMessage());
        assertTrue(items.get(4).isForced());

        // This prints only the item at index 2, indented, with its source range and the exception
        // it wraps.
        assertEquals("[\n"
                + "  {\n"
                + "    severityLevel = ERROR\n"
                + "    message = The STRING value \"b\" is not a number.\n"
                + "    range = [(1,36),(1,42)]\n"
                + "    elementPath = out.r\n"
                + "    exception = org.talend.maplang.mql.interpreter.MqlInterpreterException: The STRING value \"b\" is not a number.\n"
                + "  }\n"
                + "]", MqlExecutionStatusUtils.print(items, 2, 1));
        // An empty list prints as a bare pair of brackets.
        assertEquals("[]", MqlExecutionStatusUtils.print(List.of()));
    }

    @Test
    void severityThresholdDecidesWhatThrows() {
        JsonMqlInterpreter interpreter = interpreter(SCRIPT);
        // With the threshold lowered to ERROR the first error throws, so the errors for "b" and
        // "c" are never recorded.
        interpreter.getContext().setSeverityThreshold(SeverityLevel.ERROR);
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class, interpreter::evalAsString);
        assertEquals("The STRING value \"a\" is not a number.", e.getMessage());
        assertEquals(1, interpreter.getContext().getExecutionStatus().getStatusItems(SeverityLevel.ERROR).size());

        // under the default FATAL threshold a fatal error still throws; it is recorded once
        JsonMqlInterpreter failing = interpreter(SCRIPT.replace("i.s * 2", "i.t"));
        e = assertThrows(MqlInterpreterException.class, failing::evalAsString);
        assertEquals("Unknown input path \"i.t\".", e.getMessage());
        List<MqlStatusItem> fatal = failing.getContext().getExecutionStatus().getStatusItems(SeverityLevel.FATAL);
        assertEquals(1, fatal.size());
        // No output name is set here, so the path is the bare field name.
        assertEquals("r", fatal.get(0).getElementPath());
    }

    @Test
    void limitSizeCapsTheItemsButForcedOnesStillGoIn() {
        JsonMqlInterpreter interpreter = interpreter(SCRIPT);
        // The version line and the first error fill the two places. A WARN saying so and the
        // duration line are still added because they are forced, which gives 4 items.
        interpreter.getContext().setExecutionStatusLimitSize(2);
        interpreter.evalAsString();

        MqlExecutionStatus status = interpreter.getContext().getExecutionStatus();
        List<MqlStatusItem> items = status.getStatusItems();
        assertEquals(4, items.size());
        assertEquals("The STRING value \"a\" is not a number.", items.get(1).getMessage());
        assertEquals(SeverityLevel.WARN, items.get(2).getSeverityLevel());
        assertEquals("Execution status limit of 2 items reached: further messages were not recorded.",
                items.get(2).getMessage());
        assertEquals(SeverityLevel.INFO, items.get(3).getSeverityLevel());
        assertTrue(status.isLimitSizeReached());

        // fatal items are forced in too
        JsonMqlInterpreter failing = interpreter(SCRIPT.replace("i.s * 2", "i.t"));
        // The version line alone fills the limit, yet the fatal item is still recorded.
        failing.getContext().setExecutionStatusLimitSize(1);
        assertThrows(MqlInterpreterException.class, failing::evalAsString);
        assertEquals("Unknown input path \"i.t\".",
                failing.getContext().getExecutionStatus().getStatusItems(SeverityLevel.FATAL).get(0).getMessage());
    }
}
