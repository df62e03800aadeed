/*
 * Lets a datum expose an array, located by a path string or by an expression node, as an
 * ArrayOfDatum view with null, missing and empty checks, its items as a stream or a list, and the
 * item schema.
 */
package org.talend.maplang.mql.interpreter.datum;

import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public interface ArrayOfDatumProvider extends MqlDatum {

    ArrayOfDatum getArray(String path, String elementName);

    ArrayOfDatum getArray(String path, String elementName, boolean setItemPaths);

    ArrayOfDatum getArray(ELNode arrayOfNode, String elementName);

    interface ArrayOfDatum {

        boolean isNullOrMissing();

        boolean isEmpty();

        default boolean isNullOrMissingOrEmpty() {
            return this.isNullOrMissing() || this.isEmpty();
        }

        Stream<MqlDatum> getStream();

        List<MqlDatum> asList();

        MqlSchema getItemSchema();

    }

}
