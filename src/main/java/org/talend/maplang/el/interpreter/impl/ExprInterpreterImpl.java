package org.talend.maplang.el.interpreter.impl;

import java.util.Map;
import java.util.ServiceLoader;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.function.builtin.Concat;
import org.talend.maplang.el.interpreter.impl.function.builtin.ConcatWith;
import org.talend.maplang.el.interpreter.impl.function.builtin.ConstantIfBlank;
import org.talend.maplang.el.interpreter.impl.function.builtin.Contains;
import org.talend.maplang.el.interpreter.impl.function.builtin.EndsWith;
import org.talend.maplang.el.interpreter.impl.function.builtin.Equals;
import org.talend.maplang.el.interpreter.impl.function.builtin.Find;
import org.talend.maplang.el.interpreter.impl.function.builtin.FormatNumber;
import org.talend.maplang.el.interpreter.impl.function.builtin.Greater;
import org.talend.maplang.el.interpreter.impl.function.builtin.GreaterOrEqual;
import org.talend.maplang.el.interpreter.impl.function.builtin.HasValue;
import org.talend.maplang.el.interpreter.impl.function.builtin.IndexOf;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNotPresentIn;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsNull;
import org.talend.maplang.el.interpreter.impl.function.builtin.IsPresentIn;
import org.talend.maplang.el.interpreter.impl.function.builtin.Like;
import org.talend.maplang.el.interpreter.impl.function.builtin.Lower;
import org.talend.maplang.el.interpreter.impl.function.builtin.LowerOrEqual;
import org.talend.maplang.el.interpreter.impl.function.builtin.Matches;
import org.talend.maplang.el.interpreter.impl.function.builtin.Max;
import org.talend.maplang.el.interpreter.impl.function.builtin.Min;
import org.talend.maplang.el.interpreter.impl.function.builtin.Replace;
import org.talend.maplang.el.interpreter.impl.function.builtin.Right;
import org.talend.maplang.el.interpreter.impl.function.builtin.StartsWith;
import org.talend.maplang.el.interpreter.impl.function.builtin.SubString;
import org.talend.maplang.el.interpreter.impl.function.builtin.SubStringAfter;
import org.talend.maplang.el.interpreter.impl.function.builtin.SubStringBefore;
import org.talend.maplang.el.interpreter.impl.function.builtin.ToDecimal;
import org.talend.maplang.el.interpreter.impl.function.builtin.Translate;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Evaluates an expression tree (the model) with the functions, store and value factory of a
 * context.
 */
public class ExprInterpreterImpl {

    private final ExprLangContext context;

    private ExprEvalVisitor exprEvalVisitor;

    private ELNode model;

    /**
     * Keeps the context and sets it up with {@link #initContext(ExprLangContext)}.
     */
    public ExprInterpreterImpl(ExprLangContext context) {
        this.context = context;
        initContext(context);
    }

    /**
     * Puts the built-in functions into the functions of the context, each under its lower-cased
     * name, keeping a function already put under that name. Then puts every
     * {@link ExprLangFunction} listed for {@link ServiceLoader} (with the extensions class loader of
     * the context, or the class loader of ExprLangFunction), replacing the function of the same
     * name. The value factory of the context is left as it is.
     */
    public static void initContext(ExprLangContext context) {
        Map<String, ExprLangFunction> functions = context.getFunctions();
        ExprLangFunction[] builtins = { new Concat(), new ConcatWith(), new ConstantIfBlank(), new Contains(),
                new EndsWith(), new Equals(), new Find(), new FormatNumber(), new Greater(), new GreaterOrEqual(),
                new HasValue(), new IndexOf(), new IsNotPresentIn(), new IsNull(), new IsPresentIn(), new Like(),
                new Lower(), new LowerOrEqual(), new Matches(), new Max(), new Min(), new Replace(), new Right(),
                new StartsWith(), new SubString(), new SubStringAfter(), new SubStringBefore(), new ToDecimal(),
                new Translate() };
        for (ExprLangFunction function : builtins) {
            // A function put into the context before this runs keeps its name. Keys are
            // lower-cased, so lookups must use lower-case names.
            functions.putIfAbsent(function.getName().toLowerCase(), function);
        }
        ClassLoader classLoader = context.getExtensionsClassLoader() != null ? context.getExtensionsClassLoader()
                : ExprLangFunction.class.getClassLoader();
        // This runs after the built-ins and uses put, so an extension replaces a built-in of the
        // same name. Among extensions, the last one found under a name wins.
        for (ExprLangFunction function : ServiceLoader.load(ExprLangFunction.class, classLoader)) {
            functions.put(function.getName().toLowerCase(), function);
        }
    }

    /**
     * The visitor that evaluates the model; {@link #getExprEvalVisitor()} creates it once, when it
     * is first needed.
     */
    protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
        return new ExprEvalVisitorImpl(context);
    }

    protected ExprEvalVisitor getExprEvalVisitor() {
        // The visitor is created on first use and then reused by every evaluation of this
        // interpreter, also after a new setModel.
        if (exprEvalVisitor == null) {
            exprEvalVisitor = createExprEvalVisitor(context);
        }
        return exprEvalVisitor;
    }

    public ExprLangContext getContext() {
        return context;
    }

    /**
     * The expression to evaluate: a ROOT node with the expression as its child. Errors refer to the
     * script text held by the top of its tree.
     */
    public void setModel(ELNode model) {
        // The model must not be null, since its root is read here. Only an ExprEvalVisitorImpl
        // receives the script text; another visitor returned by createExprEvalVisitor does not.
        this.model = model;
        ExprEvalVisitor visitor = getExprEvalVisitor();
        if (visitor instanceof ExprEvalVisitorImpl) {
            ((ExprEvalVisitorImpl) visitor).setDslContent(model.getRoot().getDslContent());
        }
    }

    /**
     * The raw value of the model.
     */
    public Object eval() {
        // setModel must have been called first. A visitor that gives no value yields null.
        ExprValue value = model.accept(getExprEvalVisitor());
        return value != null ? value.getValue() : null;
    }

    /**
     * The model evaluated as a condition.
     */
    public boolean evalAsBoolean() {
        ExprValue value = model.accept(getExprEvalVisitor());
        try {
            // A value that cannot be read as a boolean, such as a number or, in ExprValueImpl, a
            // null, is reported with the script text and the range of the model.
            return value.booleanValue();
        } catch (ExprValueException e) {
            throw new NotEvaluableAsBooleanException(e.getMessage(), e, model.getRoot().getDslContent(), model.getRange());
        }
    }

}
