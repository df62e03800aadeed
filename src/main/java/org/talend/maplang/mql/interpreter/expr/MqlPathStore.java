/*
 * Path store lookup that takes an MqlSchema alongside the path string.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public interface MqlPathStore extends HPathStore {

  public Object get(String path, MqlSchema schema) throws HPathStoreException;

}
