package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

public class MqlUtils {

    /**
     * Get implicitly generated alias for a given hpath used in expression. For example implicit alias for "a.b.c1" is "c1".
     * 
     * @param path the path to get implicitly generated alias from.
     * @return Implicit alias for a given hpath. Can return null in case supplied path is not providing any implicit alias
     * (refers to root node).
     */
    public static String getImplicitAlias(final String path) {
        // The last segment of the hpath is used as the implicit alias.
        final int lastDotIndex = path.lastIndexOf('.');
        // A dot at index 0 is not treated as a separator, so ".x" is kept whole; "a.b.c1" gives
        // "c1" and "b" gives "b".
        final String proposedAlias = lastDotIndex > 0 ? path.substring(lastDotIndex + 1) : path;
        // A last segment starting with "$" refers to the root node and yields no alias, so callers
        // must accept null.
        return proposedAlias.startsWith("$") ? null : proposedAlias;
    }

    // See MqlInterpreterContext.getImplicitAliasForArrayItem for javadoc.
    public static String getImplicitAliasForArrayItem(String sourcePath, ELNode sourceNode, String originalAlias,
            ArrayMqlSchema arraySchema) {
        if (sourcePath != null) {
            return getImplicitAliasForArrayItem(sourcePath, originalAlias, arraySchema);
        } else {
            return getImplicitAliasForArrayItem(sourceNode, originalAlias, arraySchema);
        }
    }

    // See MqlInterpreterContext.getImplicitAliasForArrayItem for javadoc.
    public static String getImplicitAliasForArrayItem(ELNode sourceNode, String originalAlias, ArrayMqlSchema arraySchema) {
        if (arraySchema == null) {
            return originalAlias;
        }
        if (isHPathWithPredicates(sourceNode)) {
            HPathNodeWithPredicates sourcePathNode = getHPathNodeWithPredicates(sourceNode);
            // For implicit aliases we are not interested in predicate values so we replace all predicates with 0
            String sourcePath = sourcePathNode.getPath(n -> "0");
            return getImplicitAliasForArrayItem(sourcePath, originalAlias, arraySchema);
        } else {
            return originalAlias;
        }
    }

    /**
     * Return true if given node represents or contains a single HPATH expression node.
     * 
     * @param node the node to check.
     * @return true if given node represents or contains a single HPATH expression node.
     */
    public static boolean isHPath(ELNode node) {
        if (node.getType() == ELNodeType.HPATH) {
            return true;
        }
        if (node.isRoot() && node.hasSingleChild()) {
            return isHPath(node.getChild(0));
        }
        return false;
    }

    /**
     * Get the node representing hPath expression.
     * 
     * @param node the node to get hPath node from.
     * @return HPath node in case givn node represents or contains a single HPATH expression node. Return null otherwise.
     */
    public static ELNode getHPathNode(ELNode node) {
        if (node.getType() == ELNodeType.HPATH) {
            return node;
        }
        if (node.isRoot() && node.hasSingleChild()) {
            return getHPathNode(node.getChild(0));
        }
        return null;
    }

    /**
     * Return true if given node represents or contains a single HPATH expression node that contains predicates.
     * 
     * @param node the node to check.
     * @return true if given node represents or contains a single HPATH expression node with predicates.
     */
    public static boolean isHPathWithPredicates(ELNode node) {
        if (node instanceof HPathNodeWithPredicates) {
            return true;
        }
        if (node.isRoot() && node.hasSingleChild()) {
            return isHPathWithPredicates(node.getChild(0));
        }
        return false;
    }

    /**
     * Get the node representing hPath expression with predicates.
     * 
     * @param node the node to get hPath node from.
     * @return HPath node with predicates in case givn node represents or contains a single HPATH expression node with
     * predicates. Return null otherwise.
     */
    public static HPathNodeWithPredicates getHPathNodeWithPredicates(ELNode node) {
        if (node instanceof HPathNodeWithPredicates) {
            return (HPathNodeWithPredicates) node;
        }
        if (node.isRoot() && node.hasSingleChild()) {
            return getHPathNodeWithPredicates(node.getChild(0));
        }
        return null;
    }

    /**
     * Implementation of MqlInterpreterContext.getImplicitAliasForArrayItem method.
     * 
     * @param path the path expression to base implicit alias on.
     * @param originalAlias original alias coming from dsql. If origial alias is already set we do nothing.
     * @param arraySchema schema of the array or map entries object we are iterating over. If schema is not supplied we do
     * nothing.
     * @return original alias if original alias is already defined or if array item schema is not relevant for implicit
     * aliasing. New implicit alias generated for a given hpath otherwise.
     */
    public static String getImplicitAliasForArrayItem(String path, String originalAlias, ArrayMqlSchema arraySchema) {
        if (arraySchema == null) {
            return originalAlias;
        }
        // For map entries the alias is derived from the value schema, since the entry key plays no
        // part in aliasing.
        final MqlSchema schema = arraySchema.isMapEntries() ? arraySchema.getValueSchema() : arraySchema.getItemSchema();

        // An alias that is already set is never replaced; an implicit one is computed only when
        // the item schema, the path and the schema relevance checks all allow it.
        final String implicitAlias = originalAlias == null
                && schema != null && path != null && isSchemaRelevantForImplicitAlias(schema)
                        ? getImplicitAlias(path) : originalAlias;

        return implicitAlias;
    }

    // Check if provided schema is relevant for implicit alias. By relevant we mean that we have implicit alias defined for a
    // given schema.
    protected static boolean isSchemaRelevantForImplicitAlias(MqlSchema schema) {
        // Primitive, array and enum items always get an implicit alias, and a choice gets one only
        // when it is a choice of primitives or enums; records and any other types keep the
        // original alias.
        if (schema.getSchemaType().isPrimitive()
                || schema.getSchemaType().isArray()
                || schema.getSchemaType().isEnum()) {
            return true;
        }
        if (schema.getSchemaType().isChoice()) {
            return MqlSchemaUtils.isChoiceOfPrimitiveOrEnum(schema);
        }
        return false;
    }

    /**
     * Return true if path1 starts with path2.
     * 
     * @param path1 a path
     * @param path2 a prefix
     * @return true if path1 starts with path2
     */
    public static boolean pathStartsWith(String path1, String path2) {
        final String[] segments1 = path1.split("\\.");
        final String[] segments2 = path2.split("\\.");
        // A prefix with more segments than the path cannot match, which also keeps the index loop
        // within segments1.
        if (segments1.length < segments2.length) {
            return false;
        }
        for (int i = 0; i < segments2.length; i++) {
            // Every segment before the last must match exactly, including any bracket suffix.
            if (i < segments2.length - 1 && !segments1[i].equals(segments2[i])) {
                return false;
            }
            // Only the last prefix segment may match with an index or predicate suffix: "a.b[2].c"
            // starts with "a.b", but "a.b2" does not.
            if (i == segments2.length - 1 && !segments1[i].equals(segments2[i])) {
                // Special case for array item comparison
                final int bracketIndex = segments1[i].indexOf("[");
                if (bracketIndex < 0) {
                    return false;
                }
                final String segment = segments1[i].substring(0, bracketIndex);
                if (!segment.equals(segments2[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return true if segment is the first segment of path (even if segment has suffix like predicate or array index)
     * 
     * @param segment a segment
     * @param path a path
     * @return true if segment is the first segment of path
     */
    public static boolean isFirstSegmentOf(String segment, String path) {
        String p = path;
        final int dotIndex = p.indexOf(".");
        // A dot or bracket at index 0 is not cut off, so ".x" or "[0]" is compared whole.
        if (dotIndex > 0) {
            p = p.substring(0, dotIndex);
        }
        final int bracketIndex = p.indexOf("[");
        if (bracketIndex > 0) {
            p = p.substring(0, bracketIndex);
        }
        return segment.equals(p);
    }

    /**
     * Tell whether this segment is an alternative choice ("@i" where i is the index of the alternative).
     * 
     * @return true if this segment is an alternative choice ("@i" where i is the index of the alternative).
     */
    public static boolean isAlternative(String segment) {
        if (segment.startsWith("@")) {
            final String indexStr = segment.substring(1);
            try {
                final int altIndex = Integer.parseInt(indexStr);
                // Integer.parseInt accepts a sign, so "@-1" parses but is rejected here while
                // "@+1" is accepted.
                return altIndex >= 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the segment has no "@" prefix, and throws when it has the prefix but no
     * parsable integer; unlike isAlternative, a negative index such as "@-2" is returned as is.
     */
    public static int getAlternativeIndex(String segment) {
        if (segment.startsWith("@")) {
            final String indexStr = segment.substring(1);
            try {
                final int altIndex = Integer.parseInt(indexStr);
                return altIndex;
            } catch (NumberFormatException e) {
                throw new MqlInterpreterException(Messages.getMessage("MqlUtils.invalidAlternativeIndex", segment), e); //$NON-NLS-1$
            }
        }
        return -1;
    }

    /**
     * Tell whether an object value is present. A value object is present if it is not a {@link MissingDatum missing datum}
     * and if it is not null.
     * 
     * @param value the object value to test.
     * @return true if the value is present.
     */
    public static boolean hasValue(Object value) {
        // A MissingDatum is checked for first, so it counts as absent even though it is a non-null
        // object.
        return !MissingDatum.isMissingValue(value) && ExprValueUtils.hasValue(value);
    }

    /**
     * Tells whether the value is a number (Input MUST be a value object; use {@link ExprValueUtils#getValue(Object)} in order
     * to extract the
     * object value otherwise).
     * 
     * @param value the value to test.
     * @return true if the value is a number.
     */
    public static boolean isNumber(Object value) {
        // The hasValue check comes first so getClass is never called on null.
        return hasValue(value) && Number.class.isAssignableFrom(value.getClass());
    }

    /**
     * True when the value can be converted to a number; a conversion failure is reported as false
     * rather than thrown.
     */
    public static boolean isNumericString(Object value) {
        ExprValue converted;
        try {
            ExprValue exprValue = new ExprValueImpl(value);
            converted = exprValue.convertStringOperandToNumericIfPossible();
        } catch (ExprValueException e) {
            // Nothing to do
            converted = null;
        }
        return converted != null;
    }

    /**
     * Tells whether the value is a number or a numeric string (Input MUST be a value object; use
     * {@link ExprValueUtils#getValue(Object)} in order to extract the
     * object value otherwise).
     * 
     * @param value the value to test.
     * @return true if the value is a number or a numeric string.
     */
    public static boolean isNumberOrNumericString(Object value) {
        return isNumber(value) || isNumericString(value);
    }

    public static boolean isOutputPath(String path) {
        return org.talend.maplang.mql.parser.MqlUtils.isOutputPath(path);
    }

}
