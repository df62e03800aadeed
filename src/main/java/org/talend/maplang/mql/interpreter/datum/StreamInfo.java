/*
 * Mutable holder for a stream's schema and full path, both null until set. Each has-method only
 * tests for null, so setting a field back to null makes it absent again.
 */
package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class StreamInfo {

    private MqlSchema mqlSchema;

    private String fullPath;

    public boolean hasMqlSchema() {
        return this.mqlSchema != null;
    }

    public MqlSchema getMqlSchema() {
        return this.mqlSchema;
    }

    public void setMqlSchema(MqlSchema mqlSchema) {
        this.mqlSchema = mqlSchema;
    }

    public boolean hasFullPath() {
        return this.fullPath != null;
    }

    public String getFullPath() {
        return this.fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

}
