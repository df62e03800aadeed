package org.talend.maplang.mql.interpreter.function;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.mql.interpreter.Messages;

/**
 * This class provide a list of function categories.
 */
public class DsqlFunctionCategory extends DselFunctionCategory {

    /**
     * Functions applying to a list (aggregation over a list).
     */
    public static final String AGGREGATE = Messages.getMessage("DsqlFunctionCategory.aggregate");

    /**
     * Special functions.
     */
    public static final String SPECIAL = Messages.getMessage("DsqlFunctionCategory.special");
}
