package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.GroupDatum;

/**
 * Base of the group datums: holds the interpreter context and the cache of the values aggregated
 * over the group.
 */
public abstract class AbstractGroupDatum implements GroupDatum {

    private final MqlInterpreterContext context;

    /**
     * May be null (the item wrappers of a group stream get none); it is then created on the first
     * store.
     */
    private GroupAggregatedValues aggregatedValues;

    protected AbstractGroupDatum(MqlInterpreterContext context) {
        this(context, new GroupAggregatedValues());
    }

    protected AbstractGroupDatum(MqlInterpreterContext context, GroupAggregatedValues aggregatedValues) {
        this.context = context;
        this.aggregatedValues = aggregatedValues;
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    @Override
    public boolean hasAggregatedValue(ELNode identifier) {
        return aggregatedValues != null && aggregatedValues.hasAggregatedValue(identifier);
    }

    @Override
    public Object getAggregatedValue(ELNode identifier) {
        return aggregatedValues != null ? aggregatedValues.getAggregatedValue(identifier) : null;
    }

    @Override
    public void storeAggregatedValue(ELNode identifier, Object value) {
        if (aggregatedValues == null) {
            aggregatedValues = new GroupAggregatedValues();
        }
        aggregatedValues.storeAggregatedValue(identifier, value);
    }

}
