/*
 * Combines a main datum, handed to the superclass, with an optional joined datum and a join kind.
 * The joined datum is exposed as the single extra datum at index 0. Streams produced through the
 * superclass are passed to finalizeStream, which wraps each item in a JoinContextDatum that
 * records whether it came from the main side. Path lookups are reported as known only when they
 * resolve to a non-missing value without throwing, and only a LEFT_OUTER join tolerates path
 * failures. A join has no alias or full path of its own and cannot be joined again.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;

/**
 * Implementation of a join datum evaluator.
 *
 */
public class JoinMqlDatum extends AbstractMultiMqlDatum implements JoinDatum {

  /**
   * May be null when the three-argument constructor is used, so every accessor below checks for
   * null before relying on it.
   */
  private MqlDatum joinedDatum;
  /**
   * Read by isPathFailureSupported and passed unchanged into copies.
   */
  private JoinKind joinKind;

  /**
   * Constructor.
   * 
   * @param context
   * @param mainDatum
   * @param joinDatum
   * @param joinKind
   */
  public JoinMqlDatum(
      MqlInterpreterContext context,
      MqlDatum mainDatum,
      MqlDatum joinDatum,
      JoinKind joinKind) {
    super(context, mainDatum);
    this.joinedDatum = joinDatum;
    this.joinKind = joinKind;
  }
  
  /**
   * Constructor with no datum.
   * 
   * @param context
   * @param mainDatum
   * @param joinKind
   */
  public JoinMqlDatum(
      MqlInterpreterContext context,
      MqlDatum mainDatum,
      JoinKind joinKind) {
    // Passing null leaves the join with no joined side, so hasJoinedDatum and hasExtraDatum return
    // false and getExtraDatumSize returns 0.
    this(context, mainDatum, null, joinKind);
  }
  
  @Override
  public boolean hasExtraDatum() {
    return joinedDatum != null;
  }
  
  @Override
  public int getExtraDatumSize() {
    // With a joined datum the size is 1 and only index 0 is valid; without one the size is 0.
    return joinedDatum != null ? 1 : 0;
  }
  
  @Override
  public MqlDatum getExtraDatum(int index) {
    // Any index other than 0 yields null rather than an exception; index 0 returns joinedDatum
    // even when it is null.
    return index == 0 ? joinedDatum : null;
  }
  
  @Override
  public boolean hasJoinedDatum() {
    return joinedDatum != null;
  }

  @Override
  public MqlDatum getJoinedDatum() {
    return joinedDatum;
  }

  @Override
  public String getAlias() {
    throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotGetAlias")); //$NON-NLS-1$
  }

  @Override
  public String getFullPath() {
    throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotGetFullPath")); //$NON-NLS-1$
  }
  
  @Override
  public Stream<MqlDatum> getStream(
      ELNode sourceNode,
      String alias) throws MqlDatumException {
    // Passes a null parent datum to the three-argument overload; the path-based variant below does
    // the same.
    return getStream(null, sourceNode, alias);
  }
  
  @Override
  protected Stream<MqlDatum> finalizeStream(Stream<MqlDatum> stream, boolean fromMainDatum) {
    // The cast makes map produce Stream<MqlDatum>. fromMainDatum tells each wrapper which side of
    // the join its raw datum came from.
    return stream
        .map(raw -> (MqlDatum)new JoinContextDatum(getContext(), raw, this, fromMainDatum));
  }

  @Override
  public Stream<MqlDatum> getStream(
      String path,
      String alias) throws MqlDatumException {
    return getStream(null, path, alias);
  }
  
  @Override
  public JoinMqlDatum setInStream(boolean inStream) {
    // Narrows the return type so chained calls on a join keep the JoinMqlDatum type.
    return (JoinMqlDatum) super.setInStream(inStream);
  }
  
  @Override
  public boolean isKnown(
      String path,
      PathSearchPolicy pathSearchPolicy) {
    try {
      Object value = get(path, pathSearchPolicy);
      // A lookup that returns the missing-value marker counts as unknown, just as a lookup that
      // throws does below.
      return !MissingDatum.isMissingValue(value);
    } catch (MqlDatumException e1) {
      return false;
    } catch (MissingValueException e2) {
      return false;
    }
  }  
  
  @Override
  protected boolean isPathFailureSupported() {
    // Example: for LEFT_OUTER this returns true; for any other JoinKind it returns false.
    return joinKind == JoinKind.LEFT_OUTER;
  }
  
  @Override
  public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
    throw new MqlDatumException(Messages.getMessage("JoinMqlDatum.cannotCreateJoin")); //$NON-NLS-1$
  }
  
  @Override
  public MqlDatum copy(String fullPath) {
    MqlDatum mainCopy = getMainDatum().copy(fullPath);
    // A null joined side stays null in the copy, and both sides are copied with the same fullPath.
    MqlDatum joinedCopy = joinedDatum != null ? joinedDatum.copy(fullPath) : null; 
    JoinMqlDatum datum = new JoinMqlDatum(getContext(), mainCopy, joinedCopy, joinKind);
    // Called after construction so that state held by the superclass is carried over to the new
    // instance.
    copyTo(datum);
    return datum;
  }
}
