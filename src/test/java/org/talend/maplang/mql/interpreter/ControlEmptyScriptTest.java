package org.talend.maplang.mql.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Scripts made only of blanks or comments count as empty, like the empty string, while "SELECT *"
 * with no FROM still runs.
 */
class ControlEmptyScriptTest {

    @Test
    void scriptWithoutQueryIsRejected() {
        for (String script : new String[] { "", " // nothing\n", "/* nothing */" }) {
            assertThrows(EmptyMqlScriptException.class, () -> ScriptRunner.run(script, "{'a':1}"), script);
        }
        // selecting everything needs no query
        assertEquals("{'a':1}", ScriptRunner.run("SELECT *", "{'a':1}"));
    }

    @Test
    void scriptAndInputAreRequired() {
        // Each missing part is reported alone: the script check runs with input set, and the input
        // check runs with a script set.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> MqlInterpreterFactory.createForJson().setInput("input", "{}").evalAsString());
        assertEquals("No MQL script has been set.", e.getMessage());
        e = assertThrows(MqlInterpreterException.class,
                () -> MqlInterpreterFactory.createForJson().setScript("SELECT *").evalAsString());
        assertEquals("No input data has been set.", e.getMessage());
    }
}
