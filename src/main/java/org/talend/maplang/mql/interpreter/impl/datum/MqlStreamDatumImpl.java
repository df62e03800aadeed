/*
 * Wraps an origin datum together with a Stream of datums. Datum queries such as value, alias, path
 * lookups, joins and stream creation are delegated to the origin, while stream operations are
 * delegated to the wrapped stream. Intermediate operations return a new wrapper that keeps the
 * same origin around the derived stream, so a chain of calls never loses its origin. Terminal
 * operations consume the wrapped stream, and Java streams accept only one operation each. Once any
 * operation has been called on an instance, later stream calls on that same instance throw
 * IllegalStateException. Schema queries report none, and type checks, item access and copy throw
 * MqlDatumException.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A datum type wrapper for stream.
 *
 */
public class MqlStreamDatumImpl implements MqlStreamDatum {

  /** Origin datum. */
  private MqlDatum origin;

  /** Source input stream. */
  private Stream<MqlDatum> inputStream;

  /**
   * Constructor.
   * 
   * @param origin
   * @param inputStream
   */
  public MqlStreamDatumImpl(
      MqlDatum origin,
      Stream<MqlDatum> inputStream) {
    // Every non-stream method dereferences origin without a null check, so it must be non-null.
    this.origin = origin;
    // Single-use: after one stream operation on this instance it cannot be used again; derived
    // wrappers hold the resulting stream instead.
    this.inputStream = inputStream;
  }

  @Override
  public boolean hasMqlSchema() {
    // Always false, even when the origin has a schema.
    return false;
  }

  @Override
  public MqlSchema getMqlSchema() {
    return null;
  }

  @Override
  public MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> streamOfDatum) {
    // Swaps in the given stream while keeping the same origin.
    return new MqlStreamDatumImpl(origin, streamOfDatum);
  }

  @Override
  public boolean hasParent() {
    return origin.hasParent();
  }

  @Override
  public MqlDatum getParent() {
    return origin.getParent();
  }

  @Override
  public Object getValue() {
    // Returns the origin's value, not the contents of the wrapped stream.
    return origin.getValue();
  }

  @Override
  public boolean hasAlias() {
    return origin.hasAlias();
  }

  @Override
  public String getAlias() {
    return origin.getAlias();
  }

  @Override
  public boolean hasFullPath() {
    return origin.hasFullPath();
  }

  @Override
  public String getFullPath() {
    return origin.getFullPath();
  }

  @Override
  public Stream<MqlDatum> getStream(ELNode sourceNode,
      String alias) throws MqlDatumException {
    // Builds a fresh stream from the origin; inputStream is neither used nor consumed here, and
    // the same holds for the other getStream overloads.
    return origin.getStream(sourceNode, alias);
  }

  @Override
  public Stream<MqlDatum> getStream(MqlDatum parentDatum, ELNode sourceNode,
      String alias) throws MqlDatumException {
    return origin.getStream(parentDatum, sourceNode, alias);
  }

  @Override
  public Stream<MqlDatum> getStream(String path,
      String alias) throws MqlDatumException {
    return origin.getStream(path, alias);
  }

  @Override
  public Stream<MqlDatum> getStream(MqlDatum parentDatum, String path,
      String alias) throws MqlDatumException {
    return origin.getStream(parentDatum, path, alias);
  }

  @Override
  public Object get(String path, PathSearchPolicy pathSearchPolicy,
      StreamInfo streamInfo, FastPath fastPath) throws MqlDatumException {
    return origin.get(path, pathSearchPolicy, streamInfo, fastPath);
  }

  @Override
  public JoinDatum join(MqlDatum joinedDatum, JoinKind joinKind) {
    // The join is built on the origin, so the elements of the wrapped stream play no part in it.
    return origin.join(joinedDatum, joinKind);
  }

  @Override
  public boolean isKnown(String path, PathSearchPolicy pathSearchPolicy) {
    return origin.isKnown(path, pathSearchPolicy);
  }

  @Override
  public boolean isKnown(String path) {
    return origin.isKnown(path);
  }

  @Override
  public Object get(String path,
      PathSearchPolicy pathSearchPolicy) throws MqlDatumException {
    return origin.get(path, pathSearchPolicy);
  }

  @Override
  public Object get(String path, PathSearchPolicy pathSearchPolicy,
      StreamInfo streamInfo) throws MqlDatumException {
    return origin.get(path, pathSearchPolicy, streamInfo);
  }

  @Override
  public Object get(String path) throws MqlDatumException {
    return origin.get(path);
  }

  @Override
  public boolean isRecord() {
    // Throws MqlDatumException instead of returning false; the message names RECORD as the type
    // this datum is not.
    throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.RECORD));
  }

  @Override
  public boolean isArray() {
    throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
  }

  @Override
  public boolean isMap() {
    // The message uses the literal MAP, whereas the other type checks pass a MqlSchema.SchemaType
    // constant.
    throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", "MAP"));
  }

  @Override
  public boolean isEmpty() {
    // Both isEmpty and getItem report ARRAY, since they apply only to arrays.
    throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
  }

  @Override
  public Object getItem(int index) {
    throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", MqlSchema.SchemaType.ARRAY));
  }

  @Override
  public boolean isInStream() {
    // Stream position flags come from the origin, not from the wrapped stream.
    return origin.isInStream();
  }

  @Override
  public boolean isStartOfStream() {
    return origin.isStartOfStream();
  }
  
  @Override
  public MqlStreamDatum filter(Predicate<? super MqlDatum> predicate) {
    // Consumes this wrapper's stream and returns a new wrapper around the filtered stream. The
    // other methods that return MqlStreamDatum follow the same pattern.
    return new MqlStreamDatumImpl(origin, inputStream.filter(predicate));
  }

  @Override
  public MqlStreamDatum mqlMap(Function<? super MqlDatum, ? extends MqlDatum> mapper) {
    return new MqlStreamDatumImpl(origin, inputStream.map(mapper));
  }

  @Override
  public <R> Stream<R> map(Function<? super MqlDatum, ? extends R> mapper) {
    // Returns a plain Stream, so the origin is dropped; use mqlMap to keep a MqlStreamDatum.
    return inputStream.map(mapper);
  }

  @Override
  public IntStream mapToInt(ToIntFunction<? super MqlDatum> mapper) {
    return inputStream.mapToInt(mapper);
  }

  @Override
  public LongStream mapToLong(ToLongFunction<? super MqlDatum> mapper) {
    return inputStream.mapToLong(mapper);
  }

  @Override
  public DoubleStream mapToDouble(ToDoubleFunction<? super MqlDatum> mapper) {
    return inputStream.mapToDouble(mapper);
  }

  @Override
  public MqlStreamDatum mqlFlatMap(Function<? super MqlDatum, ? extends Stream<? extends MqlDatum>> mapper) {
    // Keeps the origin, unlike flatMap below, which returns a plain Stream.
    return new MqlStreamDatumImpl(origin, inputStream.flatMap(mapper));
  }

  @Override
  public <R> Stream<R> flatMap(Function<? super MqlDatum, ? extends Stream<? extends R>> mapper) {
    return inputStream.flatMap(mapper);
  }

  @Override
  public IntStream flatMapToInt(Function<? super MqlDatum, ? extends IntStream> mapper) {
    return inputStream.flatMapToInt(mapper);
  }

  @Override
  public LongStream flatMapToLong(Function<? super MqlDatum, ? extends LongStream> mapper) {
    return inputStream.flatMapToLong(mapper);
  }

  @Override
  public DoubleStream flatMapToDouble(Function<? super MqlDatum, ? extends DoubleStream> mapper) {
    return inputStream.flatMapToDouble(mapper);
  }

  @Override
  public MqlStreamDatum distinct() {
    // Duplicates are detected with the equals method of the MqlDatum elements.
    return new MqlStreamDatumImpl(origin, inputStream.distinct());
  }

  @Override
  public MqlStreamDatum sorted() {
    // Uses natural order; if the elements are not Comparable, ClassCastException is thrown when
    // the stream is consumed.
    return new MqlStreamDatumImpl(origin, inputStream.sorted());
  }

  @Override
  public MqlStreamDatum sorted(Comparator<? super MqlDatum> comparator) {
    return new MqlStreamDatumImpl(origin, inputStream.sorted(comparator));
  }

  @Override
  public MqlStreamDatum peek(Consumer<? super MqlDatum> action) {
    return new MqlStreamDatumImpl(origin, inputStream.peek(action));
  }

  @Override
  public MqlStreamDatum limit(long maxSize) {
    return new MqlStreamDatumImpl(origin, inputStream.limit(maxSize));
  }

  @Override
  public MqlStreamDatum skip(long n) {
    return new MqlStreamDatumImpl(origin, inputStream.skip(n));
  }

  @Override
  public void forEach(Consumer<? super MqlDatum> action) {
    // A terminal operation: after it, any further stream call on this instance fails.
    inputStream.forEach(action);
  }

  @Override
  public void forEachOrdered(Consumer<? super MqlDatum> action) {
    inputStream.forEachOrdered(action);
  }

  @Override
  public Object[] toArray() {
    return inputStream.toArray();
  }

  @Override
  public <A> A[] toArray(IntFunction<A[]> generator) {
    return inputStream.toArray(generator);
  }

  @Override
  public MqlDatum reduce(MqlDatum identity, BinaryOperator<MqlDatum> accumulator) {
    // The identity is returned as the result when the stream is empty.
    return inputStream.reduce(identity, accumulator);
  }

  @Override
  public Optional<MqlDatum> reduce(BinaryOperator<MqlDatum> accumulator) {
    return inputStream.reduce(accumulator);
  }

  @Override
  public <U> U reduce(U identity, BiFunction<U, ? super MqlDatum, U> accumulator, BinaryOperator<U> combiner) {
    return inputStream.reduce(identity, accumulator, combiner);
  }

  @Override
  public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super MqlDatum> accumulator, BiConsumer<R, R> combiner) {
    return inputStream.collect(supplier, accumulator, combiner);
  }

  @Override
  public <R, A> R collect(Collector<? super MqlDatum, A, R> collector) {
    return inputStream.collect(collector);
  }

  @Override
  public Optional<MqlDatum> min(Comparator<? super MqlDatum> comparator) {
    return inputStream.min(comparator);
  }

  @Override
  public Optional<MqlDatum> max(Comparator<? super MqlDatum> comparator) {
    return inputStream.max(comparator);
  }

  @Override
  public long count() {
    // Consumes the stream to count it, so it cannot be followed by another operation on this
    // instance.
    return inputStream.count();
  }

  @Override
  public boolean anyMatch(Predicate<? super MqlDatum> predicate) {
    return inputStream.anyMatch(predicate);
  }

  @Override
  public boolean allMatch(Predicate<? super MqlDatum> predicate) {
    return inputStream.allMatch(predicate);
  }

  @Override
  public boolean noneMatch(Predicate<? super MqlDatum> predicate) {
    return inputStream.noneMatch(predicate);
  }

  @Override
  public Optional<MqlDatum> findFirst() {
    return inputStream.findFirst();
  }

  @Override
  public Optional<MqlDatum> findAny() {
    return inputStream.findAny();
  }

  @Override
  public Iterator<MqlDatum> iterator() {
    // The iterator takes over the stream; the wrapper is no longer usable for stream calls after
    // this.
    return inputStream.iterator();
  }

  @Override
  public Spliterator<MqlDatum> spliterator() {
    return inputStream.spliterator();
  }

  @Override
  public boolean isParallel() {
    // Only reads the execution mode and does not consume the stream.
    return inputStream.isParallel();
  }

  @Override
  public MqlStreamDatum sequential() {
    // Although only the execution mode changes, the old wrapper's stream still counts as used.
    return new MqlStreamDatumImpl(origin, inputStream.sequential());
  }

  @Override
  public MqlStreamDatum parallel() {
    return new MqlStreamDatumImpl(origin, inputStream.parallel());
  }

  @Override
  public MqlStreamDatum unordered() {
    return new MqlStreamDatumImpl(origin, inputStream.unordered());
  }

  @Override
  public MqlStreamDatum onClose(Runnable closeHandler) {
    // The handler is attached to the derived stream held by the new wrapper; it runs when that
    // pipeline is closed.
    return new MqlStreamDatumImpl(origin, inputStream.onClose(closeHandler));
  }

  @Override
  public void close() {
    // Closing the stream closes its whole pipeline, so close handlers registered through onClose
    // on derived wrappers also run.
    inputStream.close();
  }
  
  @Override
  public MqlDatum copy(String fullPath) {
    // Copying is not supported for a stream wrapper.
    throw new MqlDatumException(Messages.getMessage("MqlDatum.unsupportedCopy"));
  }
}
