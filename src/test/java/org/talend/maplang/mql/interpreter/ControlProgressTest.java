package org.talend.maplang.mql.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.impl.AbstractMqlInterpreterImpl;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

class ControlProgressTest {

    /** Records the tasks; it is canceled once the top monitor has given out cancelAfterChildren children. */
    private static class RecordingMonitor implements ProgressMonitor {

        final List<String> events;

        /**
         * Children share the top monitor's event list, so nested begin and done events form one
         * ordered sequence.
         */
        final RecordingMonitor top;

        final int cancelAfterChildren;

        int children;

        RecordingMonitor(int cancelAfterChildren) {
            this.events = new ArrayList<>();
            this.top = this;
            this.cancelAfterChildren = cancelAfterChildren;
        }

        RecordingMonitor(RecordingMonitor top) {
            this.events = top.events;
            this.top = top;
            this.cancelAfterChildren = top.cancelAfterChildren;
        }

        @Override
        public void beginTask(String name, int totalWork) {
            events.add("begin " + name + " " + totalWork);
        }

        @Override
        public void done() {
            events.add("done");
        }

        @Override
        public boolean isCanceled() {
            // A negative limit never cancels. Reading the count from top makes every child report
            // the same state.
            return top.cancelAfterChildren >= 0 && top.children >= top.cancelAfterChildren;
        }

        @Override
        public ProgressMonitor newChild(int work) {
            // Only children handed out by the top monitor are counted; grandchildren are not.
            if (this == top) {
                children++;
            }
            return new RecordingMonitor(top);
        }
    }

    private static JsonMqlInterpreter interpreter() {
        return MqlInterpreterFactory.createForJson().setScript("FROM input.items AS i SELECT { v = i }")
                .setInput("input", "{\"items\": [1, 2, 3]}");
    }

    private static List<String> messages(JsonMqlInterpreter interpreter) {
        return interpreter.getContext().getExecutionStatus().getStatusItems().stream()
                .map(i -> i.getSeverityLevel() + " " + i.getMessage().replaceAll("\\d+ ms", "N ms"))
                .collect(Collectors.toList());
    }

    @Test
    void monitorSeesTheTasksBeginAndEnd() {
        RecordingMonitor monitor = new RecordingMonitor(-1);
        assertEquals("[{'v':1},{'v':2},{'v':3}]", ScriptRunner.compact(interpreter().evalAsString(monitor)));
        List<String> events = monitor.events;
        // The top task is split into two units of work, and the pipeline build is again split into
        // two.
        assertEquals("begin Compiling and evaluating the MQL script 2", events.get(0));
        assertTrue(events.contains("begin Building the MQL function pipeline 2"), events.toString());
        // Every task that begins, nested ones included, must also be marked done.
        assertEquals(events.stream().filter(e -> e.startsWith("begin")).count(),
                events.stream().filter(e -> e.equals("done")).count(), events.toString());
        assertEquals("done", events.get(events.size() - 1));
    }

    @Test
    void canceledRunStopsWithNullAndAWarning() {
        // canceled from the start: nothing runs
        JsonMqlInterpreter interpreter = interpreter();
        // With a limit of 0 the run is canceled before it begins: only the forced WARN is
        // recorded, not even the version line.
        assertNull(interpreter.evalAsPayload(new RecordingMonitor(0)));
        assertEquals(List.of("WARN Execution canceled."), messages(interpreter));
        assertTrue(interpreter.getContext().getExecutionStatus().getStatusItems().get(0).isForced());

        // canceled once the evaluation step has started: the iteration stops; as text, the null result is "null"
        interpreter = interpreter();
        assertEquals("null", interpreter.evalAsString(new RecordingMonitor(2)));
        String version = ((AbstractMqlInterpreterImpl<?>) interpreter).getInterpreterVersion();
        // The version and duration lines still frame the warning, and no error is recorded.
        assertEquals(List.of("INFO MQL interpreter version " + version, "WARN Execution canceled.",
                "INFO Execution duration: N ms."), messages(interpreter));
    }
}
