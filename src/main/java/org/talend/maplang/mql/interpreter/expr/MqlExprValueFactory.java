/*
 * Adds MQL value creation through a datum adapter, plus a value marking missing data.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;

public interface MqlExprValueFactory extends ExprValueFactory {

    MqlExprValue create(Object value, DatumAdapter datumAdapter);

    MqlExprValue createMissing();
}
