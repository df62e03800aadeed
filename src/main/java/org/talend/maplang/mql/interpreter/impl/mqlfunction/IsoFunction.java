/*
 * Identity step: a stateless single function that returns its input datum unchanged, so a copy is
 * just a new instance.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

public class IsoFunction extends AbstractMqlFunction implements MqlSingleFunction {

    @Override
    public MqlDatum apply(MqlDatum input) {
        return input;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitIso(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("iso", buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new IsoFunction();
    }
}
