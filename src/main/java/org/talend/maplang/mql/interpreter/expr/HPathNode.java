/*
 * Expression-tree node for a path that records once, at construction, whether
 * MqlUtils.isOutputPath judges the path to be an output path.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.MqlUtils;

public class HPathNode extends MqlELNode {

    private boolean output;

    public HPathNode(String path) {
        super(ELNodeType.HPATH, path);
        this.output = MqlUtils.isOutputPath(path);
    }

    public boolean isOutput() {
        return output;
    }

    @Override
    protected ELNode selfCopy() {
        // The copy is rebuilt from the image alone, so output is computed again from the same
        // path.
        return new HPathNode(getImage());
    }
}
