/*
 * String names for the array, map and record argument types, beside any inherited from
 * DselArgType.
 */
package org.talend.maplang.mql.interpreter.impl.function;

import org.talend.maplang.el.interpreter.impl.function.DselArgType;

public class DsqlArgType extends DselArgType {

    public static final String ARRAY = "array";

    public static final String MAP = "map";

    public static final String RECORD = "record";

}
