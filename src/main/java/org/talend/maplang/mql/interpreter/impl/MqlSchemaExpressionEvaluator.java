/*
 * Infers the MqlSchema that each node of a parsed expression tree would produce, without computing
 * any values. Each visit method visits its children through accept(this) and combines their
 * schemas: fixed constants for literals, merged schemas for array items and branches, operator
 * result rules, function result schemas, and input path lookups. Most results are also stored on
 * nodes that implement ELNodeWithMqlSchema. Assignments record the schema of their value in
 * temporaryVariableSchema, and variable visits read it before asking the interpreter context, so
 * an assignment must be visited before any variable that reads it. Schema errors carry dslContent
 * and the failing node's range.
 */
package org.talend.maplang.mql.interpreter.impl;

import static org.talend.maplang.el.parser.model.ELNodeType.CASE;
import static org.talend.maplang.el.parser.model.ELNodeType.CONDITION;
import static org.talend.maplang.el.parser.model.ELNodeType.DEFAULT;
import static org.talend.maplang.el.parser.model.ELNodeType.ELSE;
import static org.talend.maplang.el.parser.model.ELNodeType.HPATH;
import static org.talend.maplang.el.parser.model.ELNodeType.THEN;
import static org.talend.maplang.el.parser.model.ELNodeType.VARIABLE;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlHPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RefMqlSchema;

public class MqlSchemaExpressionEvaluator implements ExprModelVisitor<MqlSchema> {

    /**
     * Supplies variable schemas, the function table and the schema ids of parameterized-with
     * names.
     */
    private MqlInterpreterContext interpreterContext;

    /**
     * Resolves path strings to schemas, and is handed to the interpreter context when a variable
     * schema is resolved.
     */
    private InputSchemaContext inputSchemaContext;

    /**
     * Schemas of variables assigned in expressions this instance has visited, keyed by target
     * image. The map is never cleared, so it carries over to every tree this instance visits.
     */
    private Map<String, MqlSchema> temporaryVariableSchema;

    /**
     * Stays null until setDslContent is called.
     */
    private DslContent dslContent;

    public MqlSchemaExpressionEvaluator(MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext) {
        this.temporaryVariableSchema = new HashMap<>();
        this.inputSchemaContext = inputSchemaContext;
        this.interpreterContext = interpreterContext;
    }

    /**
     * Only visits made after this call pass the content into the errors they raise.
     */
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    @Override
    public MqlSchema visitRoot(ELNode rootNode) {
        return visitSingleChild(rootNode);
    }

    /**
     * Only the last child is visited, so earlier statements in the block are not traversed by this
     * call.
     */
    @Override
    public MqlSchema visitBlock(ELNode blockNode) {
        return visitLastChild(blockNode);
    }

    @Override
    public MqlSchema visitLiteral(ELNode literalNode) {
        MqlSchema schema = null;

        switch (literalNode.getType()) {
            case BOOLEAN_LITERAL:
                schema = MqlSchemaConstants.BOOLEAN_SCHEMA;
                break;
            case BYTES_LITERAL:
                schema = MqlSchemaConstants.BYTES_SCHEMA;
                break;
            case DECIMAL_LITERAL:
                // The scale comes from the literal text: the image "12.50" parses to a BigDecimal
                // of scale 2, giving a DECIMAL schema with scale 2. Text that BigDecimal cannot
                // parse falls back to the default decimal schema.
                try {
                    BigDecimal decimal = new BigDecimal(literalNode.getImage());
                    schema = new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL).setScale(decimal.scale());
                } catch (NumberFormatException e) {
                    schema = MqlSchemaConstants.createDecimalSchema();
                }
                break;
            case DOUBLE_LITERAL:
                schema = MqlSchemaConstants.DOUBLE_SCHEMA;
                break;
            case FLOAT_LITERAL:
                schema = MqlSchemaConstants.FLOAT_SCHEMA;
                break;
            case INTEGER_LITERAL:
                schema = MqlSchemaConstants.INTEGER_SCHEMA;
                break;
            case LONG_LITERAL:
                schema = MqlSchemaConstants.LONG_SCHEMA;
                break;
            case NULL_LITERAL:
                schema = MqlSchemaConstants.NULL_SCHEMA;
                break;
            case STRING_LITERAL:
                schema = MqlSchemaConstants.STRING_SCHEMA;
                break;
            // Any other node type that reaches this method is rejected, with the literal's image
            // and range.
            default:
                throw new MqlSchemaException(Messages.getMessage("MqlSchemaExpressionEvaluator.invalidLiteral",
                        literalNode.getImage()), dslContent, literalNode.getRange());
        }
        return setMqlSchema(schema, literalNode);
    }

    @Override
    public MqlSchema visitArray(ELNode arrayNode) {

        ArrayMqlSchema arraySchema = new ArrayMqlSchema();

        MqlSchema arrayItemSchema = null;
        if (arrayNode.hasChildren()) {
            List<ELNode> itemNodes = arrayNode.getChildren();

            // Items are visited in order and merged into one item schema. For the items 1 and "a",
            // the integer item schema is merged with the string one through
            // convertToChoiceIfNeededAndAppend. A null item schema never replaces one already
            // found.
            for (ELNode itemNode : itemNodes) {
                MqlSchema itemSchema = itemNode.accept(this);
                if (arrayItemSchema == null) {
                    arrayItemSchema = itemSchema;
                } else if (itemSchema != null) {
                    arrayItemSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(arrayItemSchema, itemSchema);
                }
            }
        } else {
            // An empty array gets an unknown item schema rather than a null one.
            arrayItemSchema = MqlSchemaConstants.getUnknownSchema();
        }
        arraySchema.setItemSchema(arrayItemSchema);

        return setMqlSchema(arraySchema, arrayNode);
    }

    @Override
    public MqlSchema visitCompOp(ELNode compOpNode) {
        // Both operands are visited so that their nodes get schemas and their errors are raised.
        // The result is BOOLEAN whatever the operands are.
        evaluateFirstChildExpr(compOpNode);
        evaluateSecondChildExpr(compOpNode);
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public MqlSchema visitAddOp(ELNode addOpNode) {
        MqlSchema schema1 = evaluateFirstChildExpr(addOpNode);
        MqlSchema schema2 = evaluateSecondChildExpr(addOpNode);

        // Two string operands give STRING. Every other pairing is resolved by arithmeticOp from
        // the node type and both schemas.
        if (MqlSchemaUtils.isString(schema1) && MqlSchemaUtils.isString(schema2)) {
            return MqlSchemaConstants.STRING_SCHEMA;
        } else {
            return MqlSchemaUtils.arithmeticOp(addOpNode.getType(), schema1, schema2);
        }
    }

    @Override
    public MqlSchema visitMultOp(ELNode multOpNode) {
        MqlSchema schema1 = evaluateFirstChildExpr(multOpNode);
        MqlSchema schema2 = evaluateSecondChildExpr(multOpNode);

        // The same string rule as for additive operators applies here, so two string operands also
        // give STRING for a multiplicative operator.
        if (MqlSchemaUtils.isString(schema1) && MqlSchemaUtils.isString(schema2)) {
            return MqlSchemaConstants.STRING_SCHEMA;
        } else {
            return MqlSchemaUtils.arithmeticOp(multOpNode.getType(), schema1, schema2);
        }
    }

    @Override
    public MqlSchema visitLogicalOp(ELNode logicalOpNode) {
        // Every operand is visited only so that it gets its schema and raises its errors. The
        // result is BOOLEAN in every case.
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            evaluateChildExpr(logicalOpNode, i);
        }
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public MqlSchema visitNot(ELNode notNode) {
        evaluateFirstChildExpr(notNode);
        return MqlSchemaConstants.BOOLEAN_SCHEMA;
    }

    @Override
    public MqlSchema visitVariable(ELNode variableNode) {
        MqlSchema schema;
        String variable = variableNode.getImage();
        // A schema recorded by an earlier assignment takes precedence over the variable schema the
        // interpreter context would give.
        schema = temporaryVariableSchema.get(variable);
        if (schema == null) {
            schema = interpreterContext.getVariableSchema(variableNode.getImage(), inputSchemaContext);
        }

        return setMqlSchema(schema, variableNode);
    }

    @Override
    public MqlSchema visitHPath(ELNode hPathNode) {
        String path = hPathNode.getImage();
        try {
            MqlSchema schema = inputSchemaContext.getSchema(path);
            // An output path that is not produced yet has no stored schema: it is unknown here,
            // and reported as an unknown path when the expression runs.
            if (schema == null && MqlUtils.isOutputPath(path)) {
                schema = MqlSchemaConstants.getUnknownSchema();
            }
            // Only HPathNode instances are tagged here, and a null schema is stored too.
            if (hPathNode instanceof HPathNode) {
                ((HPathNode) hPathNode).setMqlSchema(schema);
            }
            return schema;
        } catch (MqlSchemaException e) { // the thrown exception cannot contains the relevant information
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), e, dslContent,
                    hPathNode.getRange());
        }
    }

    private ExprLangFunction getFunction(String functionName) {
        // The name is lower-cased before lookup, so it only matches registry keys stored in lower
        // case.
        return interpreterContext.getExprLangContext().getFunctions().get(functionName.toLowerCase());
    }

    private boolean isKnownFunction(String functionName) {
        // A name counts as known if it is registered, or if JavaFunction recognizes it as a Java
        // call or Java constructor form.
        return getFunction(functionName) != null
                || JavaFunction.isJavaCall(functionName)
                || JavaFunction.isJavaNew(functionName);
    }

    @Override
    public MqlSchema visitFunctionCall(ELNode functionNode) {
        String functionName = functionNode.getImage();

        // An unknown name fails before any argument is visited.
        if (!isKnownFunction(functionName)) {
            throw new MqlInterpreterException(
                    Messages.getMessage("MqlSchemaExpressionEvaluator.invalidFunction", functionName), dslContent,
                    functionNode.getRange());
        }

        int size = functionNode.getNbrOfChildren();
        ELNode argNodes[] = new ELNode[size];
        MqlSchema[] argSchemas = new MqlSchema[size];
        // Both arrays are indexed together, so argSchemas[i] always describes argNodes[i]. Each
        // argument is tagged as soon as it is visited.
        for (int i = 0; i < argSchemas.length; i++) {
            argNodes[i] = functionNode.getChild(i);
            argSchemas[i] = argNodes[i].accept(this);
            setMqlSchema(argSchemas[i], argNodes[i]);
        }

        MqlSchema resultSchema = null;
        ExprLangFunction function = getFunction(functionName);
        // A Java call or constructor has no result type that can be known statically, so it gets a
        // choice of all primitives. This test comes first because such names may have no
        // registered function, and getFunction then returns null.
        if (JavaFunction.isJavaCall(functionName) || JavaFunction.isJavaNew(functionName)) {
            resultSchema = MqlSchemaConstants.CHOICE_OF_ALL_PRIMITIVES;
        } else if (function instanceof QueryLangFunction) {
            // A QueryLangFunction works out its own result schema from the argument schemas and
            // nodes, using a new evaluation visitor built from the interpreter context.
            MqlExprEvalVisitorImpl evalVisitor = new MqlExprEvalVisitorImpl(interpreterContext,
                    interpreterContext.getExprLangContext());
            resultSchema = ((QueryLangFunction) function).getResultSchema(argSchemas, evalVisitor, argNodes);
        } else {
            resultSchema = getFunctionReturnedSchema(function);
        }

        return setMqlSchema(resultSchema, functionNode);
    }

    /**
     * Maps a function's declared result classes to a schema through ExprValueType.
     */
    private MqlSchema getFunctionReturnedSchema(ExprLangFunction function) {
        if (function.isSingleClassResult()) {
            Class<?> resultClass = function.getResultClass();
            ExprValueType exprValueType = ExprValueType.getType(resultClass);
            return MqlSchemaUtils.get(exprValueType);
        } else {
            Class<?>[] resultClasses = function.getResultClasses();
            List<ExprValueType> returnedTypes = new ArrayList<>();
            // Classes with no ExprValueType are dropped, and a type is kept only once, in
            // first-seen order. Two result classes that map to the same ExprValueType therefore
            // add it to the schema once.
            for (Class<?> resultClass : resultClasses) {
                ExprValueType exprValueType = ExprValueType.getType(resultClass);
                if (exprValueType != null && !returnedTypes.contains(exprValueType)) {
                    returnedTypes.add(exprValueType);
                }
            }
            return MqlSchemaUtils.get(returnedTypes.toArray(new ExprValueType[returnedTypes.size()]));
        }
    }

    @Override
    public MqlSchema visitAssignment(ELNode assignNode) {
        // The target is the first HPATH or VARIABLE child, and the value is the child at index 1.
        // A later assignment to the same image overwrites the recorded schema.
        String variable = assignNode.getFirstChild(HPATH, VARIABLE).getImage();
        MqlSchema schema = ((ELNode) assignNode.getChildren().get(1)).accept(this);
        temporaryVariableSchema.put(variable, schema);
        return schema;
    }

    @Override
    public MqlSchema visitIfThenElse(ELNode ifThenElseNode) {
        MqlSchema schema = null;

        // Only THEN and ELSE children are visited here. Branches whose schema is null or of type
        // NULL are left out of the merged result, so if every branch is like that the result is
        // null.
        List<ELNode> thenNodes = ifThenElseNode.getChildren(THEN);
        for (ELNode thenNode : thenNodes) {
            MqlSchema thenSchema = thenNode.accept(this);
            if (thenSchema != null && thenSchema.getSchemaType() != SchemaType.NULL) {
                if (schema == null) {
                    schema = thenSchema;
                } else {
                    schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, thenSchema);
                }
            }
        }

        ELNode elseNode = ifThenElseNode.getFirstChild(ELSE);
        if (elseNode != null) {
            MqlSchema elseSchema = elseNode.accept(this);
            if (elseSchema != null && elseSchema.getSchemaType() != SchemaType.NULL) {
                schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, elseSchema);
            }
        }

        return schema;
    }

    @Override
    public MqlSchema visitSwitchCases(ELNode switchNode) {
        MqlSchema schema = null;

        // The condition is visited only to tag it and raise its errors; its schema is not used.
        ELNode conditionNode = switchNode.getFirstChild(CONDITION);
        conditionNode.accept(this);

        List<ELNode> cases = switchNode.getChildren(CASE);
        for (ELNode caseNode : cases) {
            // The second child of a case holds its expressions. All of them are visited in order,
            // and the last one gives the case schema; a case with no expressions gives null.
            List<ELNode> expressions = caseNode.getChildren().get(1).getChildren();

            MqlSchema caseSchema = null;
            for (int i = 0; i < expressions.size(); i++) {
                caseSchema = expressions.get(i).accept(this);
            }

            if (schema == null) {
                schema = caseSchema;
            } else {
                schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, caseSchema);
            }
        }

        ELNode defaultNode = switchNode.getFirstChild(DEFAULT);
        if (defaultNode != null) {
            MqlSchema defaultSchema = defaultNode.accept(this);
            if (schema == null) {
                schema = defaultSchema;
            } else {
                schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, defaultSchema);
            }
        }

        // A switch with no cases and no default gets the unknown schema instead of null.
        return schema == null ? MqlSchemaConstants.getUnknownSchema() : schema;
    }

    @Override
    public MqlSchema visitExternal(ELNode externalNode) {
        MqlSchema schema = null;

        // Sub-query nodes give their function's output schema. Path-with-predicate nodes are
        // resolved like paths. Parameterized-with nodes use their function's output schema if they
        // have one.
        if (externalNode instanceof SubQueryELNode) {
            SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
            schema = subQueryELNode.getFunction().getOutputMqlSchema();
        } else if (externalNode instanceof MqlHPathNodeWithPredicates) {
            schema = visitHPathNodeWithPredicates((MqlHPathNodeWithPredicates) externalNode);
        } else if (externalNode instanceof MqlParameterizedWithCallNode) {
            MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
            if (paramWithCallNode.hasFunction()) {
                schema = paramWithCallNode.getFunction().getOutputMqlSchema();
            }
            // With no function, or a function whose output schema is null, a reference schema is
            // built from the id registered for the parameterized-with name.
            if (schema == null) {
                String paramWithName = paramWithCallNode.getName();
                String paramWithId = interpreterContext.getParameterizedWithMqlSchemaId(paramWithName);
                schema = new RefMqlSchema(interpreterContext, paramWithId);
            }
        } else {
            // Any other external node kind fails. This error is built without dslContent or a
            // range.
            throw new MqlSchemaException(Messages.getMessage("MqlSchemaExpressionEvaluator.unsupportedExternalType",
                    externalNode.getClass().getName()));
        }

        return setMqlSchema(schema, externalNode);
    }

    /**
     * Works like visitHPath, but an output path with no stored schema is not turned into the
     * unknown schema.
     */
    protected MqlSchema visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates
                                                             hPathNodeWithPredicates) {
        String path = hPathNodeWithPredicates.getPath(n -> "0"); // we forget the indexes/filters
        // for the schema
        // validation for now, just give
        // 0 as an arbitrary index
        try {
            MqlSchema schema = inputSchemaContext.getSchema(path);
            hPathNodeWithPredicates.setMqlSchema(schema);
            return schema;
        } catch (MqlSchemaException e) { // the thrown exception cannot contains the relevant information
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), e, dslContent,
                    hPathNodeWithPredicates.getRange());
        }

    }

    /**
     * Assumes the node has at least one child.
     */
    protected MqlSchema visitSingleChild(ELNode node) {
        return node.getChild(0).accept(this);
    }

    protected MqlSchema visitLastChild(ELNode node) {
        // Assumes at least one child; with none, the index passed to getChild is -1.
        return node.getChild(node.getNbrOfChildren() - 1).accept(this);
    }

    protected MqlSchema evaluateFirstChildExpr(ELNode node) {
        return evaluateChildExpr(node, 0);
    }

    protected MqlSchema evaluateSecondChildExpr(ELNode node) {
        return evaluateChildExpr(node, 1);
    }

    /**
     * Shared by the operator visits: it visits the child at the given index and returns its
     * schema.
     */
    protected MqlSchema evaluateChildExpr(ELNode node, int index) {
        ELNode child = node.getChild(index);
        return child.accept(this);
    }

    /**
     * Nodes that do not implement ELNodeWithMqlSchema are left untouched. The schema is returned
     * unchanged, so callers can return the result of this call directly.
     */
    protected MqlSchema setMqlSchema(MqlSchema mqlSchema, ELNode node) {
        if (node instanceof ELNodeWithMqlSchema) {
            ((ELNodeWithMqlSchema) node).setMqlSchema(mqlSchema);
        }
        return mqlSchema;
    }

}
