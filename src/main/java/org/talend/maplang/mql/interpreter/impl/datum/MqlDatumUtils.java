package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;

/**
 * Utility class to manage common MQL datum methods.
 *
 */
public class MqlDatumUtils {

  /**
   * Finalize a stream by generating a mql datum for each tuple
   * of the provided stream.
   * 
   * @param stream
   * @param streamInfo
   * @param parentDatum
   * @param path
   * @param alias
   * @param context
   * @return a stream of MQL datum
   * @throws MqlDatumException
   */
  public static Stream<MqlDatum> finalizeStream(
      Stream<?> stream, StreamInfo streamInfo,
      MqlDatum parentDatum,
      String path, String alias,
      MqlInterpreterContext context) throws MqlDatumException {
    // Resolves the schema of the array items, if any, so each item datum is typed and the alias
    // can be derived from the array.
    MqlSchema mqlSchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
    MqlSchema itemSchema = mqlSchema != null ? mqlSchema.getItemSchema() : null;
    // The mqlSchema cast to ArrayMqlSchema is reached only when an item schema exists; with no
    // item schema the caller's alias is used unchanged.
    String theAlias = itemSchema != null ? MqlUtils.getImplicitAliasForArrayItem(
        path, alias, (ArrayMqlSchema) mqlSchema) : alias; 
    // Lazy mapping: the item datums are built only when the returned stream is consumed. Each one
    // is marked as in-stream and shares the parent, alias and stream full path.
    return stream
        .map(o -> new SingleMqlDatum(
            context,
            parentDatum,
            o,
            theAlias,
            streamInfo.getFullPath(),
            itemSchema)
            .setInStream(true));
  }
  
  /**
   * Create a mql datum from a stream value by generating a mql datum from
   * the value contained in the stream.
   * 
   * @param value
   * @param streamInfo
   * @param parentDatum
   * @param path
   * @param alias
   * @param context
   * @return a MQL datum
   */
  public static MqlDatum prepareDatumForStream(
      Object value,
      StreamInfo streamInfo,
      MqlDatum parentDatum,
      String path, String alias,
      MqlInterpreterContext context) {
    // Same alias and schema derivation as finalizeStream, applied to a single value.
    MqlSchema mqlSchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
    MqlSchema itemSchema = mqlSchema != null ? mqlSchema.getItemSchema() : null;
    String theAlias = itemSchema != null ? MqlUtils.getImplicitAliasForArrayItem(
        path, alias, (ArrayMqlSchema) mqlSchema) : alias; 
    return new SingleMqlDatum(
        context,
        parentDatum,
        value,
        theAlias,
        streamInfo.getFullPath(),
        itemSchema)
        .setInStream(true);
  }
  
  /**
   * Indicate if a {@link MqlDatum} instance is of type {@link DummyDatum}.
   * 
   * @param datum
   * @return {@code true} if the provided datum is a dummy datum
   */
  public static boolean isDummyDatum(MqlDatum datum) {
    return datum instanceof DummyDatum;
  }

  /**
   * Indicate if a {@link MqlDatum} instance is existing
   * and defined.
   * 
   * <p>This method will validate that the datum is not a
   * dummy datum, a missing datum and will not be a missing
   * value.</p>
   * 
   * @param datum
   * @return {@code true} if the provided datum is defined
   */
  public static boolean isDefinedDatum(MqlDatum datum) {
    // Order matters: the dummy and missing-datum type checks run before getValue is called. The
    // datum must not be null.
    return !isDummyDatum(datum)
        && !MissingDatum.isMissingDatum(datum)
        && !MissingDatum.isMissingValue(datum.getValue());
  }

}
