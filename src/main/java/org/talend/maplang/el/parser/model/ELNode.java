package org.talend.maplang.el.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;

/**
 * A node of an expression tree: a type, the source text of the node (its image), the child nodes,
 * a set of tags and the range of the node in the script. Nodes are equal only to themselves.
 */
public class ELNode {

    private final ELNodeType type;

    private final String image;

    /**
     * Insertion order is the child order; getChildren exposes it read-only.
     */
    private final List<ELNode> children = new ArrayList<>();

    private ELNode parent;

    /**
     * Created on the first addTag; null means no tags.
     */
    private Set<String> tags;

    private Range range;

    private DslContent dslContent;

    /**
     * A ROOT node with no image.
     */
    public ELNode() {
        this(ELNodeType.ROOT, null);
    }

    /**
     * The ROOT node of a parsed script or expression; only such a node holds the script text.
     */
    public ELNode(DslContent dslContent) {
        this(ELNodeType.ROOT, null);
        this.dslContent = dslContent;
    }

    public ELNode(ELNodeType type) {
        this(type, null);
    }

    public ELNode(ELNodeType type, String image) {
        this.type = type;
        this.image = image;
    }

    /**
     * Calls the visitor method that matches the node type.
     */
    public <T> T accept(ExprModelVisitor<T> visitor) {
        switch (type) {
            case ROOT:
                return visitor.visitRoot(this);
            // Condition, branch, case and default containers are all visited as blocks.
            case BLOCK:
            case CONDITION:
            case THEN:
            case ELSE:
            case CASE:
            case DEFAULT:
                return visitor.visitBlock(this);
            case ASSIGNMENT:
                return visitor.visitAssignment(this);
            case IF_THEN_ELSE:
                return visitor.visitIfThenElse(this);
            case SWITCH:
                return visitor.visitSwitchCases(this);
            case ARRAY:
                return visitor.visitArray(this);
            case EXTERNAL:
                return visitor.visitExternal(this);
            case HPATH:
                return visitor.visitHPath(this);
            case VARIABLE:
                return visitor.visitVariable(this);
            case FUNCTION_CALL:
                return visitor.visitFunctionCall(this);
            case BOOLEAN_LITERAL:
            case BYTES_LITERAL:
            case DECIMAL_LITERAL:
            case DOUBLE_LITERAL:
            case FLOAT_LITERAL:
            case INTEGER_LITERAL:
            case LONG_LITERAL:
            case NULL_LITERAL:
            case STRING_LITERAL:
                return visitor.visitLiteral(this);
            case PLUS:
            case MINUS:
                return visitor.visitAddOp(this);
            case MULTIPLY:
            case DIVIDE:
            case MODULO:
                return visitor.visitMultOp(this);
            case AND:
            case OR:
                return visitor.visitLogicalOp(this);
            case NOT:
                return visitor.visitNot(this);
            case EQUAL:
            case NOT_EQUAL:
            case LOWER:
            case LOWER_OR_EQUAL:
            case GREATER:
            case GREATER_OR_EQUAL:
                return visitor.visitCompOp(this);
            default:
                // Every type not listed above reaches this, so a new ELNodeType needs its own case
                // here.
                throw new IllegalStateException("Unknown node type " + type);
        }
    }

    public ELNodeType getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public boolean isRoot() {
        return type == ELNodeType.ROOT;
    }

    public ELNode getParent() {
        return parent;
    }

    /**
     * The topmost ancestor, or this node when it has no parent.
     */
    public ELNode getRoot() {
        ELNode node = this;
        // Follows the parent links set by addChild.
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /**
     * Appends the child and makes this node its parent.
     */
    public void addChild(ELNode child) {
        children.add(child);
        // Only the parent link is set; a child added to two nodes is in both lists and keeps the
        // last one as its parent.
        child.parent = this;
    }

    public ELNode getChild(int index) {
        return children.get(index);
    }

    /**
     * The children, in order, as a list that cannot be changed.
     */
    public List<ELNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * The children of the given type, in order.
     */
    public List<ELNode> getChildren(ELNodeType childType) {
        // A new list on each call; changing it does not change the node.
        List<ELNode> result = new ArrayList<>();
        for (ELNode child : children) {
            if (child.type == childType) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * The first child, or null when there is none.
     */
    public ELNode getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The first child whose type is one of the given types, or null.
     */
    public ELNode getFirstChild(ELNodeType... types) {
        for (ELNode child : children) {
            if (ELNodeType.isOneOfType(child.type, types)) {
                return child;
            }
        }
        return null;
    }

    public int getNbrOfChildren() {
        return children.size();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean hasSingleChild() {
        return children.size() == 1;
    }

    public void addTag(String tag) {
        if (tags == null) {
            // Insertion-ordered, so copy adds the tags in the same order.
            tags = new LinkedHashSet<>();
        }
        tags.add(tag);
    }

    /**
     * True when the node has all the given tags.
     */
    public boolean hasTags(String... tagNames) {
        for (String tag : tagNames) {
            // With no tag names the loop does not run and the result is true.
            if (tags == null || !tags.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The range of the node's own text, or null.
     */
    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public boolean hasRange() {
        return range != null;
    }

    /**
     * The range that covers the node and all its descendants, or null when none of them has one.
     */
    public Range getFullRange() {
        Location begin = null;
        Location end = null;
        // The node's own ends seed the search; either may be null.
        if (range != null) {
            begin = range.getBeginLocation();
            end = range.getEndLocation();
        }
        boolean found = range != null;
        for (ELNode child : children) {
            Range childRange = child.getFullRange();
            if (childRange != null) {
                found = true;
                // Each end is widened on its own and null ends are skipped, so the begin can come
                // from one descendant and the end from another.
                begin = first(begin, childRange.getBeginLocation());
                end = last(end, childRange.getEndLocation());
            }
        }
        // Own range (1,5)-(1,7) with children at (1,1)-(1,3) and (1,9)-(1,12) gives (1,1)-(1,12);
        // found stays false only when nothing in the subtree has a range.
        return found ? new Range(begin, end) : null;
    }

    /**
     * The range of this node or, when it has none, the first range found among its descendants,
     * in pre-order; null when there is none.
     */
    public Range getFirstValidRange() {
        // The own range wins even when a child starts earlier.
        if (range != null) {
            return range;
        }
        for (ELNode child : children) {
            Range childRange = child.getFirstValidRange();
            if (childRange != null) {
                return childRange;
            }
        }
        return null;
    }

    /**
     * The script text; not null only on the node built with {@link #ELNode(DslContent)}.
     */
    public DslContent getDslContent() {
        return dslContent;
    }

    /**
     * A deep copy: the copy of this node made by {@link #selfCopy()}, with the range and tags of
     * this node and a copy of each child.
     */
    public ELNode copy() {
        // Subclasses can override selfCopy to keep their own class; each child goes through its
        // own copy.
        ELNode copy = selfCopy();
        // Location fields cannot change, so the new Range can share them.
        copy.range = range != null ? range.copy() : null;
        if (tags != null) {
            for (String tag : tags) {
                copy.addTag(tag);
            }
        }
        for (ELNode child : children) {
            // addChild sets each copied child's parent to the copy; the copy itself has no parent.
            copy.addChild(child.copy());
        }
        return copy;
    }

    /**
     * A copy of this node alone, without children, range or tags.
     */
    protected ELNode selfCopy() {
        if (dslContent != null) {
            // Shares the same DslContent object; the type is ROOT, as that constructor always
            // gives.
            return new ELNode(dslContent);
        }
        return new ELNode(type, image);
    }

    /**
     * The expression as source text; EXTERNAL nodes are printed by the given printer.
     */
    public String toString(ExternalNodePrinter externalNodePrinter) {
        // Always printed on one line, so the two-space indent is never used.
        return new DefaultELNodePrinter(externalNodePrinter, "  ", false).prettyPrint(this);
    }

    @Override
    public String toString() {
        return toString(null);
    }

    private static Location first(Location l1, Location l2) {
        if (l1 == null) {
            return l2;
        }
        if (l2 == null) {
            return l1;
        }
        // On a tie the first argument is kept.
        return compare(l1, l2) <= 0 ? l1 : l2;
    }

    private static Location last(Location l1, Location l2) {
        if (l1 == null) {
            return l2;
        }
        if (l2 == null) {
            return l1;
        }
        return compare(l1, l2) >= 0 ? l1 : l2;
    }

    private static int compare(Location l1, Location l2) {
        // Line first, then column only within the same line: (2,1) comes after (1,80).
        if (l1.getLine() != l2.getLine()) {
            return Integer.compare(l1.getLine(), l2.getLine());
        }
        return Integer.compare(l1.getColumn(), l2.getColumn());
    }

}
