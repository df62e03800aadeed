/*
 * Collects an incoming stream through the base class's collect logic, with no extra step. Copies
 * start from a fresh instance, and the base class fills in the collect-specific state.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;

public class MapAndCollectFunction extends AbstractCollectFunction {

  @Override
  public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
    return collect(mqlStreamDatum);
  }

  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitMapAndCollect(this);
  }

  @Override
  protected void print(StringBuilder buf) {
    print("mapAndCollect", buf);
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    MapAndCollectFunction copy = new MapAndCollectFunction();
    finalizeCollectFunctionCopy(copy);
    return copy;
  }


}
