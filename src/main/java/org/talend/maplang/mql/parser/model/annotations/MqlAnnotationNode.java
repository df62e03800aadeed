/*
 * Models one parsed annotation: its name, where it is written, its parameters in written order and
 * its source range, all set after construction through setters. Besides plain access, it can find
 * the enabled parameter by asking DsqlAnnotations about each parameter in turn.
 */
package org.talend.maplang.mql.parser.model.annotations;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;

/**
 * An annotation, written "@name" or "@name(param: value, ...)". Equality is identity: the node is
 * used as a map key.
 */
public class MqlAnnotationNode {

    private String name;

    private AnnotationType type;

    private List<MqlAnnotationParamNode> parameters = new ArrayList<>();

    /**
     * Source span of the annotation; null until setRange is called.
     */
    private Range range;

    public MqlAnnotationNode() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AnnotationType getType() {
        return type;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public boolean hasParameters() {
        return !parameters.isEmpty();
    }

    /**
     * The parameters in the order they are written.
     */
    public List<MqlAnnotationParamNode> getParameters() {
        return parameters;
    }

    public void addParameter(MqlAnnotationParamNode parameter) {
        parameters.add(parameter);
    }

    /**
     * Repeats the whole scan of getEnabledParameter on each call.
     */
    public boolean hasEnabledParameter() {
        return getEnabledParameter() != null;
    }

    /**
     * Returns the first parameter, in written order, that DsqlAnnotations.isEnabledParameter
     * accepts, so with duplicates the earliest one wins; null when none matches or the list is
     * empty.
     */
    public MqlAnnotationParamNode getEnabledParameter() {
        for (MqlAnnotationParamNode parameter : parameters) {
            if (DsqlAnnotations.isEnabledParameter(parameter)) {
                return parameter;
            }
        }
        return null;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }
}
