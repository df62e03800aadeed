package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * A source of FROM, UNNEST or JOIN, "expression [AS alias]". The sources of "FROM a AS x, b AS y"
 * form a chain through next(); each one is resolved in the item context of the previous one.
 */
public class IterParam {

    private ELNode sourceNode;

    private String sourceHPath;

    private String alias;

    private IterParam next;

    /**
     * @param sourceNode the source expression, a ROOT node (null only for the sources built by the
     *            interpreter itself)
     * @param sourceHPath the path text when the source is a plain path or variable path ("a.b",
     *            "$v", "$v.a"), null otherwise
     * @param alias the AS name, null when there is none
     */
    public IterParam(ELNode sourceNode, String sourceHPath, String alias) {
        this.sourceNode = sourceNode;
        this.sourceHPath = sourceHPath;
        this.alias = alias;
    }

    public boolean hasSourceHPath() {
        return sourceHPath != null;
    }

    public String getSourceHPath() {
        return sourceHPath;
    }

    /**
     * True when the source is an expression other than a plain path.
     */
    public boolean hasExpressionSourceNode() {
        // A plain path also has a sourceNode, so the path text, not the node, tells the two kinds
        // apart. A source with neither a path nor a node is not an expression source.
        return sourceHPath == null && sourceNode != null;
    }

    public ELNode getSourceNode() {
        return sourceNode;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The range of the source expression.
     */
    public Range getSourceRange() {
        return sourceNode != null ? sourceNode.getFullRange() : null;
    }

    /**
     * The range of the source path; null when the source is not a plain path.
     */
    public Range getSourceHPathRange() {
        // A plain path has no range of its own. The range of its source expression is used, which
        // is null when the source node is null.
        return hasSourceHPath() ? getSourceRange() : null;
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * The next source of the chain; null at the end.
     */
    public IterParam next() {
        return next;
    }

    public void setNext(IterParam next) {
        this.next = next;
    }

    /**
     * True when the chain starting here has more than one source.
     */
    public boolean isMultiIter() {
        // Only this source and the ones after it count. The last source of a chain is therefore
        // not multi-iter, even when earlier ones are.
        return hasNext();
    }

    /**
     * A deep copy of the chain starting here, source expressions included.
     */
    public IterParam copy() {
        // Recurses along next(), so the recursion depth equals the chain length. The path text and
        // the alias strings are shared, not copied.
        IterParam copy = new IterParam(sourceNode != null ? sourceNode.copy() : null, sourceHPath, alias);
        if (next != null) {
            copy.setNext(next.copy());
        }
        return copy;
    }
}
