package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * A path holding bracket expressions, e.g. "a.items[$i].name"; an EXTERNAL node whose image is the
 * path as written. The path is kept as text fragments around the predicates ("a.items", ".name"
 * around $i), and its single child is the path node: an HPATH node, or the VARIABLE node of a bare
 * "$v" SET target. The predicates are ROOT nodes and are not children.
 */
public class HPathNodeWithPredicates extends ELNode {

    /**
     * The fragments and predicates alternate, starting with a fragment; getPath joins them back.
     */
    private List<String> pathFragments = new ArrayList<>();

    private List<ELNode> predicates = new ArrayList<>();

    public HPathNodeWithPredicates(String image) {
        super(ELNodeType.EXTERNAL, image);
    }

    /**
     * Appends the text of the path that comes before the next predicate, or after the last one,
     * without the brackets of the predicates.
     */
    public void addPathFragment(String pathFragment) {
        pathFragments.add(pathFragment);
    }

    public void addPredicate(ELNode predicate) {
        predicates.add(predicate);
    }

    public List<ELNode> getPredicates() {
        return predicates;
    }

    public int getPredicatesSize() {
        return predicates.size();
    }

    /**
     * The path node (HPATH or VARIABLE); null when there is none.
     */
    public ELNode getSingleHPathNode() {
        // The first child; a node built without any child gives null.
        return getFirstChild();
    }

    /**
     * The path text where each predicate is replaced by "[" + predicatePrinter(predicate) + "]".
     */
    public String getPath(Function<ELNode, String> predicatePrinter) {
        StringBuilder buf = new StringBuilder();
        // Either list may be the longer one. Fragments "a.items", ".name" with predicate $i give
        // "a.items[$i].name"; fragment "a" with predicates p and q gives "a[p][q]", so consecutive
        // predicates need no empty fragment between them.
        int size = Math.max(pathFragments.size(), predicates.size());
        for (int i = 0; i < size; i++) {
            if (i < pathFragments.size()) {
                buf.append(pathFragments.get(i));
            }
            if (i < predicates.size()) {
                buf.append('[').append(predicatePrinter.apply(predicates.get(i))).append(']');
            }
        }
        return buf.toString();
    }

    /**
     * The copy also gets the path fragments and a copy of each predicate.
     */
    @Override
    public ELNode copy() {
        // Predicates are not children, so they are copied here as new nodes; the fragment strings
        // are shared, since strings are immutable.
        HPathNodeWithPredicates copy = (HPathNodeWithPredicates) super.copy();
        copy.pathFragments.addAll(pathFragments);
        for (ELNode predicate : predicates) {
            copy.addPredicate(predicate.copy());
        }
        return copy;
    }

    @Override
    protected ELNode selfCopy() {
        // Gives a node with empty lists; copy() fills them afterwards.
        return new HPathNodeWithPredicates(getImage());
    }
}
