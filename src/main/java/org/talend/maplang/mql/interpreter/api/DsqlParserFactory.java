/*
 * Builds MQL parsers wired with expression language functions, a new annotation registry, custom
 * operators, an EL node factory and the default model factory. The no-argument method creates a
 * fresh expression language context and delegates to the context overload, which initialises that
 * context before building from it. The interpreter-context overload instead reuses the
 * interpreter's expression language context and passes the interpreter configuration to the
 * registry. Every call returns a new parser with its own registry, so parsers share only the
 * expression language context they were given.
 */
package org.talend.maplang.mql.interpreter.api;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationRegistry;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.interpreter.impl.annotation.DsqlAnnotationRegistryImpl;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;

/**
 * Factory for DSQL parser.
 * 
 */
public class DsqlParserFactory {

    /**
     * Private constructor.
     */
    private DsqlParserFactory() {
    }

    /**
     * Create a parser with a new expression language context.
     * 
     * @return parser.
     */
    public static MqlParser create() {
        ExprLangContext exprLangContext = new ExprLangContext();
        return create(exprLangContext);
    }

    /**
     * Create a parser for the given expression language context.
     * 
     * @return parser.
     */
    public static MqlParser create(ExprLangContext exprLangContext) {
        MqlParser parser = new MqlParser();
        // Runs before the functions and custom operators below are created from the same context.
        ExprInterpreterImpl.initContext(exprLangContext);
        parser.setDslFunctions(new ExprLangFunctions(exprLangContext));
        DsqlAnnotationRegistry annotationRegistry = new DsqlAnnotationRegistryImpl();
        // Set up with a null configuration here, whereas the interpreter-context overload passes
        // the interpreter's configuration.
        annotationRegistry.setup(null);
        parser.setDsqlAnnotations(annotationRegistry);
        parser.setCustomOperators(new CustomOperatorsImpl(exprLangContext));
        parser.setELNodeFactory(new MqlELNodeFactory());
        parser.setMqlModelFactory(new DefaultMqlModelFactory());
        return parser;
    }

    /**
     * Builds the same wiring as the overload above, but from the expression language context and
     * configuration held by the interpreter context.
     */
    public static MqlParser create(MqlInterpreterContext mqlInterpreterContext) {
        MqlParser parser = new MqlParser();
        // ExprInterpreterImpl.initContext is not called on this path, so the interpreter's
        // expression language context is used as it stands.
        parser.setDslFunctions(new ExprLangFunctions(mqlInterpreterContext.getExprLangContext()));
        DsqlAnnotationRegistry annotationRegistry = new DsqlAnnotationRegistryImpl();
        annotationRegistry.setup(mqlInterpreterContext.getInterpreterConfig());
        parser.setDsqlAnnotations(annotationRegistry);
        parser.setCustomOperators(new CustomOperatorsImpl(mqlInterpreterContext.getExprLangContext()));
        parser.setELNodeFactory(new MqlELNodeFactory());
        parser.setMqlModelFactory(new DefaultMqlModelFactory());
        return parser;
    }

}
