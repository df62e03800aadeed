/*
 * Base for built-in array functions of the query language that work from their argument nodes:
 * needExtendedCall returns true, and the plain call with a context and values throws an
 * unsupported-call error. The helpers evaluate an array argument node with the given visitor and
 * return null when the value is missing. Otherwise the context's datum adapter turns the value
 * into a list, null items can be dropped, and adaptArrayItemsToMql also converts each item using
 * the item schema. The schema helpers find that item schema either from the node's compiled schema
 * or the runtime value, or from the first argument schema.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractArrayFunction extends AbstractDsqlFunction {

    protected AbstractArrayFunction(
            String name, Class<?> resultClass, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractArrayFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    @Override
    public String getDefaultCategory() {
        // Classified in the aggregate category, while isAggregation below returns false whatever
        // the arguments are.
        return DsqlFunctionCategory.AGGREGATE;
    }

    public FunctionType getFunctionType(ELNode... argNodes) {
        return QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // True for any argument nodes, so the call method below is not how these functions run; it
        // throws if reached.
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    /**
     * Only a missing value yields null here; any other value, null included, goes to the adapter.
     * Both branches return the list built by the stream rather than the adapter's own list, so
     * callers can keep it apart from the source array.
     */
    protected List<?> getArrayAsList(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode arrayElNode,
            boolean filterNull) {

        ExprValue inputExprValue = arrayElNode.accept(evalVisitor);

        Object value = inputExprValue.getValue();
        if (MissingDatum.isMissingValue(value)) {
            return null;
        }

        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        List<?> arrayAsList = datumAdapter.getArrayAsList(value);

        // Example: an array [1, null, 2] gives [1, 2] when filterNull is true and [1, null, 2]
        // when it is false.
        if (filterNull) {
            return arrayAsList.stream().filter(item -> Objects.nonNull(item)).collect(Collectors.toList());
        }
        return arrayAsList.stream().collect(Collectors.toList());
    }

    /**
     * Drops null items by default.
     */
    protected List<?> getArrayAsList(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode arrayElNode) {
        return getArrayAsList(context, evalVisitor, arrayElNode, true);
    }

    /**
     * Returns null for a missing value, a null value, or a value the adapter cannot turn into a
     * list, so callers must test for null before using the result.
     */
    protected List<Object> adaptArrayItemsToMql(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
            ELNode arrayElNode, boolean filterNull) {

        ExprValue inputExprValue = arrayElNode.accept(evalVisitor);

        Object value = inputExprValue.getValue();
        if (MissingDatum.isMissingValue(value) || value == null) {
            return null;
        }

        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        List<?> arrayAsList = datumAdapter.getArrayAsList(value);
        if (arrayAsList == null)
            return null;
        // Resolved once before the stream and shared by every item; it is the item schema of the
        // array node's or value's schema.
        final MqlSchema itemMqlSchema = getNodeOrValueSchema(context, arrayElNode, value).getItemSchema();

        // Nulls are removed before adaptation, so the adapter never receives them here. In both
        // branches, items that adapt to a missing value are dropped. For example, [a, null, b]
        // where b adapts to missing gives [a'].
        if (filterNull) {
            return arrayAsList.stream().filter(item -> Objects.nonNull(item))
                    .map(item -> datumAdapter.adaptToMql(item, itemMqlSchema))
                    .filter(item -> !MissingDatum.isMissingValue(item))
                    .collect(Collectors.toList());
        }

        return arrayAsList.stream().map(item -> datumAdapter.adaptToMql(item, itemMqlSchema))
                .filter(item -> !MissingDatum.isMissingValue(item))
                .collect(Collectors.toList());
    }

    /**
     * Drops null items by default.
     */
    protected List<Object> adaptArrayItemsToMql(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
            ELNode arrayElNode) {
        return adaptArrayItemsToMql(context, evalVisitor, arrayElNode, true);
    }

    /**
     * The schema attached to the node when the script was compiled is used first; the schema is
     * taken from the runtime value when the node has none (it was parsed at run time, as by
     * evalExpr) or an unknown one (as evalPath gives).
     */
    protected static MqlSchema getNodeOrValueSchema(MqlInterpreterContext context, ELNode node, Object value) {
        MqlSchema schema = node instanceof ELNodeWithMqlSchema ? ((ELNodeWithMqlSchema) node).getMqlSchema() : null;
        // isNullOrUnknown covers both a node without a schema, where the cast branch gives null,
        // and a node whose schema is unknown.
        return MqlSchemaUtils.isNullOrUnknown(schema) ? context.getMqlSchemaForValue(value) : schema;
    }

    /**
     * The item schema of the first argument. A call without argument gets the null item schema: it
     * reports the number of its arguments when it runs.
     */
    protected MqlSchema getItemSchema(MqlSchema[] argSchemas) {
        return argSchemas.length == 0 ? MqlSchemaConstants.NULL_SCHEMA.copy() : getItemSchema(argSchemas[0]);
    }

    protected MqlSchema getItemSchema(MqlSchema argSchema) {
        // An unknown argument (as evalPath gives) has items of unknown schema.
        if (MqlSchemaUtils.isUnknown(argSchema)) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        // A schema that cannot give an item schema is rethrown as a function error, keeping the
        // original message and cause.
        try {
            return argSchema.getItemSchema();
        }
        catch (MqlSchemaException e) {
            throw new QueryLangFunctionException(e.getMessage(), e);
        }
    }
}
