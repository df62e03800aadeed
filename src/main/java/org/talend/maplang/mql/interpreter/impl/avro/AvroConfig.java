package org.talend.maplang.mql.interpreter.impl.avro;

import java.util.Arrays;

/**
 * Names of the Avro field properties that carry the MQL (DSQL) name of a field and its original
 * name. Several original-name properties may be given: the first one present on a field is read,
 * and the first one is written.
 */
public final class AvroConfig {

    private final String dsqlNameProp;

    private final String[] originalNameProps;

    public AvroConfig(String dsqlNameProp, String... originalNameProps) {
        this.dsqlNameProp = dsqlNameProp;
        this.originalNameProps = originalNameProps;
    }

    public String getDsqlNameProp() {
        return dsqlNameProp;
    }

    public String[] getOriginalNameProps() {
        return originalNameProps;
    }

    @Override
    public String toString() {
        return "AvroConfig [dsqlNameProp=" + dsqlNameProp + ", originalNameProps=" + Arrays.toString(originalNameProps)
                + "]";
    }

}
