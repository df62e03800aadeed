package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * Base of the MQL nodes that carry annotations and a source range.
 */
public abstract class AbstractMqlNode implements MqlNode {

    private List<MqlAnnotationNode> annotations = new ArrayList<>();

    /**
     * Null until setRange is called.
     */
    private Range range;

    @Override
    public boolean hasAnnotations() {
        return !annotations.isEmpty();
    }

    /**
     * The annotations in the order they are written.
     */
    @Override
    public List<MqlAnnotationNode> getAnnotations() {
        // Returns the live list, not a copy; adding to it changes this node.
        return annotations;
    }

    public void addAnnotation(MqlAnnotationNode annotation) {
        annotations.add(annotation);
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }
}
