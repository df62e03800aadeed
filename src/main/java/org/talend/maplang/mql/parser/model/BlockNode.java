package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.Range;

/**
 * A record content "{ item, ... }". The items are AssignNode, AssignAllNode ("*"), LetNode and
 * SetNode, in the order they are written.
 */
public class BlockNode {

    private List<MqlNode> mqlNodes = new ArrayList<>();

    /**
     * Range of the block text; null until set.
     */
    private Range range;

    public BlockNode() {
    }

    public List<MqlNode> getMqlNodes() {
        // Live list, in written order.
        return mqlNodes;
    }

    public void addMqlNode(MqlNode mqlNode) {
        mqlNodes.add(mqlNode);
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }
}
