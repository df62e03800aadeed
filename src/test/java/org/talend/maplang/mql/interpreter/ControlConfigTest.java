/*
 * Checks how an InterpreterConfig set on the interpreter context changes a JSON interpreter run.
 * It covers extra annotation definitions, passed directly or found through a service file on an
 * extension class loader, and the fast-path and dummy-datum switches. Further tests register a
 * custom function that reads an additional property of the context, and call public methods
 * through javaCall on objects of non-public classes. Each test builds its own interpreter with
 * MqlInterpreterFactory.createForJson and compares compacted output strings.
 */
package org.talend.maplang.mql.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.BaseDsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.AssignFuncAnnotationAdapter;
import org.talend.maplang.mql.interpreter.impl.function.builtin.AbstractDsqlFunction;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

class ControlConfigTest {

    /** {@code @rename(to: 'name')} on a field assignment writes the field under the given name. */
    public static class RenameAnnotationDef extends BaseDsqlAnnotationDef {

        public RenameAnnotationDef() {
            // The name and type arrays pair by position, so parameter "to" has type "string"; no
            // optional parameters are declared.
            super(AnnotationType.BLOCK_ASSIGN, "rename", new String[] { "to" }, new String[] { "string" },
                    NO_OPTIONAL_PARAMETERS, SINGLETON);
        }

        @Override
        public <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass) {
            // Returns a fresh adapter on each call, cast to the requested class; a handlerClass
            // that the adapter does not implement makes Class.cast throw ClassCastException.
            return handlerClass.cast(new AssignFuncAnnotationAdapter() {

                @Override
                public boolean needToUpdateTargetFieldName(MqlInterpreterContext context, MqlDatum input,
                        MqlDatum output, Map<String, AnnotationParamValue> parameterValues, String targetName) {
                    // Always returns true, so every annotated assignment is written under the new
                    // name.
                    return true;
                }

                @Override
                public String updateTargetFieldName(MqlInterpreterContext context, MqlDatum input, MqlDatum output,
                        Map<String, AnnotationParamValue> parameterValues, String targetName) {
                    // The "to" value becomes the field name, so "@rename(to: 'qty') q = i.q"
                    // writes key qty instead of q.
                    return parameterValues.get("to").getValueAsString(context);
                }
            });
        }
    }

    /** {@code tag(x)}: x followed by the additional property "suffix" of the context. */
    private static class TagFunction extends AbstractDsqlFunction {

        TagFunction() {
            super("tag", String.class, 1, "any");
        }

        @Override
        public MqlSchema getResultSchema(MqlSchema... argsSchemas) {
            return MqlSchemaConstants.STRING_SCHEMA;
        }

        @Override
        public boolean isAggregation(ELNode... args) {
            return false;
        }

        @Override
        public boolean needExtendedCall(ELNode... args) {
            // extendedCall receives argument nodes rather than values, so it evaluates args[0]
            // itself with the visitor and can reach the interpreter context.
            return true;
        }

        @Override
        public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor visitor, ELNode... args) {
            ExprValue value = args[0].accept(visitor);
            // For i.k = "a" and suffix "!" this gives "a!"; if the property is missing,
            // getProperty gives null and string concatenation appends "null".
            return value.stringValue() + context.getAdditionalProperties().getProperty("suffix");
        }
    }

    /**
     * Returns fixed answers; one flag drives both isFastPathEnabled and isDummyDatumEnabled, so
     * these tests switch them on or off together.
     */
    private static class Config implements InterpreterConfig {

        private final List<DsqlAnnotationDef> extraAnnotations;

        private final ClassLoader classLoader;

        private final boolean switchesOn;

        Config(List<DsqlAnnotationDef> extraAnnotations, ClassLoader classLoader, boolean switchesOn) {
            this.extraAnnotations = extraAnnotations;
            this.classLoader = classLoader;
            this.switchesOn = switchesOn;
        }

        @Override
        public List<DsqlAnnotationDef> getExtraAnnotations() {
            return extraAnnotations;
        }

        @Override
        public ClassLoader getAnnotationExtensionClassLoader() {
            return classLoader;
        }

        @Override
        public boolean isFastPathEnabled() {
            return switchesOn;
        }

        @Override
        public boolean isDummyDatumEnabled() {
            return switchesOn;
        }
    }

    /**
     * Renames q to qty and leaves k as written, so the expected record is {'qty':1,'k':'a'}.
     */
    private static final String RENAME_SCRIPT = "FROM input.items AS i SELECT { @rename(to: 'qty') q = i.q, k = i.k }";

    /**
     * One item with q = 1 and k = "a"; the later tests reuse it as their input too.
     */
    private static final String RENAME_INPUT = "{\"items\": [{\"q\": 1, \"k\": \"a\"}]}";

    /**
     * Accepts a null config, binds the JSON text to the name "input" that the scripts read, and
     * returns the compact form that the expected strings use, with single quotes.
     */
    private static String run(InterpreterConfig config, String script, String input) {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.getContext().setInterpreterConfig(config);
        return ScriptRunner.compact(interpreter.setScript(script).setInput("input", input).evalAsString());
    }

    @Test
    void extraAnnotationIsUsedInAScript() {
        assertEquals("[{'qty':1,'k':'a'}]",
                run(new Config(List.of(new RenameAnnotationDef()), null, true), RENAME_SCRIPT, RENAME_INPUT));
        // With no config the rename annotation is unknown, so evaluation throws, and the message
        // must begin with the annotation name and its position.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class,
                () -> run(null, RENAME_SCRIPT, RENAME_INPUT));
        assertTrue(e.getMessage().startsWith("Unknown annotation @rename at line 1"), e.getMessage());
    }

    @Test
    void extensionClassLoaderProvidesAnnotations(@TempDir Path dir) throws IOException {
        // Writes a ServiceLoader provider file under META-INF/services, named after the
        // DsqlAnnotationDef interface and listing RenameAnnotationDef.
        Path services = dir.resolve("META-INF/services/" + DsqlAnnotationDef.class.getName());
        Files.createDirectories(services.getParent());
        Files.writeString(services, RenameAnnotationDef.class.getName() + "\n");
        // The loader reads the temporary directory and delegates to the test class loader, so it
        // can load RenameAnnotationDef; ServiceLoader needs that class to be public with a public
        // no-argument constructor. try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() },
                getClass().getClassLoader())) {
            // No extra list is passed, so the annotation can only come from the loader.
            assertEquals("[{'qty':1,'k':'a'}]", run(new Config(null, loader, true), RENAME_SCRIPT, RENAME_INPUT));
        }
    }

    @Test
    void fastPathAndDummyDatumSwitches() {
        String script = "FROM input.items AS i SELECT { n = count(i) }";
        // a dummy datum stands for the empty source, so the aggregation still gives its default result
        assertEquals("{'n':0}", run(new Config(null, null, true), script, "{\"items\": []}"));
        // With both switches off, the same empty source yields null instead of {'n':0}.
        assertEquals("null", run(new Config(null, null, false), script, "{\"items\": []}"));

        // Runs the same path projection with each setting; the output is [1] both times, and only
        // the fast-path cache differs.
        for (boolean on : new boolean[] { true, false }) {
            JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
            interpreter.getContext().setInterpreterConfig(new Config(null, null, on));
            interpreter.setScript("FROM input.items AS i SELECT i.q").setInput("input", RENAME_INPUT);
            assertEquals("[1]", ScriptRunner.compact(interpreter.evalAsString()));
            // The cache's text mentions path=i.q only when fast path is on, which shows that the
            // switch decides whether the path gets cached.
            assertEquals(on, interpreter.getContext().getFastPathCache().toString().contains("path=i.q"));
        }
    }

    @Test
    void callerFunctionReadsAnAdditionalProperty() {
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        MqlInterpreterContext context = interpreter.getContext();
        QueryLangFunction tag = new TagFunction();
        // Puts the function into the expression context's function map under its name "tag", so
        // the script can call tag(...).
        context.getExprLangContext().getFunctions().put(tag.getName(), tag);
        MqlAdditionalProperties properties = context.getAdditionalProperties();
        // Set before evaluation because extendedCall reads it when the function is called.
        properties.putProperty("suffix", "!");
        interpreter.setScript("FROM input.items AS i SELECT tag(i.k)").setInput("input", RENAME_INPUT);
        assertEquals("['a!']", ScriptRunner.compact(interpreter.evalAsString()));

        // removeProperty reports whether a value was present: true the first time, false once it
        // is gone, after which getProperty gives null.
        assertTrue(properties.removeProperty("suffix"));
        assertFalse(properties.removeProperty("suffix"));
        assertNull(properties.getProperty("suffix"));
    }

    @Test
    void javaCallReachesAPublicMethodOfANonPublicClass() {
        ExprLangContext exprLangContext = new ExprLangContext();
        // Enables javaCall on a fresh ExprLangContext, which the interpreter is then built with.
        exprLangContext.setJavaCallAllowed(true);
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson(exprLangContext);
        // Both inner calls return instances of non-public classes, yet the outer javaCall must
        // still find their public size method; the expected sizes are 0 and 2.
        interpreter.setScript("SELECT { a = javaCall(javaCall('java.util.Collections', 'emptyList'), 'size'), "
                + "b = javaCall(javaCall('java.util.List', 'of', 1, 2), 'size') }").setInput("input", "{}");
        assertEquals("{'a':0,'b':2}", ScriptRunner.compact(interpreter.evalAsString()));
    }
}
