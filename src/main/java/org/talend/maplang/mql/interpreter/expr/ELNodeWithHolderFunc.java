/*
 * Lets an expression node hold a reference to the MQL function that holds it, with a presence
 * check before reading it.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;

public interface ELNodeWithHolderFunc {

    boolean hasHolderFunc();

    AbstractMqlFunction getHolderFunc();

    void setHolderFunc(AbstractMqlFunction holderFunc);
}
