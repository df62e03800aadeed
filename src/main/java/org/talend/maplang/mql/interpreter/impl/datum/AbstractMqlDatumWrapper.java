/*
 * Decorates another MqlDatum, forwarding schema, alias, parent, value, path, kind and item queries
 * to it, so that subclasses can override only selected behavior. Stored values go to the wrapped
 * datum when it is a StoreDatum and otherwise to the inherited store. Reads check the wrapped
 * store first and fall back to the inherited one.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractMqlDatumWrapper extends AbstractMqlDatum {

    /**
     * Every forwarding method dereferences this without a check, so a wrapper built around null
     * fails on its first call.
     */
    private MqlDatum datum;

    protected AbstractMqlDatumWrapper(MqlInterpreterContext context, MqlDatum datum) {
        super(context);
        this.datum = datum;
    }

    protected MqlDatum getWrappedDatum() {
        return datum;
    }

    @Override
    public boolean hasMqlSchema() {
        return datum.hasMqlSchema();
    }

    @Override
    public MqlSchema getMqlSchema() {
        return datum.getMqlSchema();
    }

    @Override
    public boolean hasAlias() {
        return datum.hasAlias();
    }

    @Override
    public String getAlias() {
        return datum.getAlias();
    }

    @Override
    public boolean hasParent() {
        return datum.hasParent();
    }

    @Override
    public MqlDatum getParent() {
        return datum.getParent();
    }

    @Override
    public Object getValue() {
        return datum.getValue();
    }

    @Override
    public boolean hasFullPath() {
        return datum.hasFullPath();
    }

    @Override
    public String getFullPath() {
        return datum.getFullPath();
    }

    @Override
    public boolean isRecord() {
        return datum.isRecord();
    }

    @Override
    public boolean isArray() {
        return datum.isArray();
    }

    @Override
    public boolean isEmpty() {
        return datum.isEmpty();
    }

    @Override
    public Object getItem(int index) {
        // When the wrapped datum throws IndexOutOfBoundsException, e.g. getItem(5) on a three-item
        // array, the result is MissingDatum.VALUE instead of an exception.
        try {
            return datum.getItem(index);
        } catch (IndexOutOfBoundsException e) {
            return MissingDatum.VALUE;
        }
    }

    @Override
    public void storeValue(String key, Object value) {
        if (datum instanceof StoreDatum) {
            ((StoreDatum) datum).storeValue(key, value);
        } else {
            super.storeValue(key, value);
        }
    }

    @Override
    public boolean hasStoredValue(String key) {
        // A key counts as stored when either the wrapped store or the inherited one holds it.
        if (datum instanceof StoreDatum && ((StoreDatum) datum).hasStoredValue(key)) {
            return true;
        }
        return super.hasStoredValue(key);
    }

    @Override
    public Object getStoredValue(String key) {
        if (datum instanceof StoreDatum && ((StoreDatum) datum).hasStoredValue(key)) {
            return ((StoreDatum) datum).getStoredValue(key);
        }
        return super.getStoredValue(key);
    }

}
