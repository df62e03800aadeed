/*
 * A datum that is also a Java stream of datums. The intermediate operations are redeclared to
 * return MqlStreamDatum so chains keep the datum type. mqlMap and mqlFlatMap take the place of map
 * and flatMap, whose Stream signatures allow any result type, and newMqlStreamDatum wraps a plain
 * stream.
 */
package org.talend.maplang.mql.interpreter.datum;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface MqlStreamDatum extends Stream<MqlDatum>, MqlDatum {

    MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> stream);

    @Override
    MqlStreamDatum filter(Predicate<? super MqlDatum> predicate);

    MqlStreamDatum mqlMap(Function<? super MqlDatum, ? extends MqlDatum> mapper);

    MqlStreamDatum mqlFlatMap(Function<? super MqlDatum, ? extends Stream<? extends MqlDatum>> mapper);

    @Override
    MqlStreamDatum distinct();

    @Override
    MqlStreamDatum sorted();

    @Override
    MqlStreamDatum sorted(Comparator<? super MqlDatum> comparator);

    @Override
    MqlStreamDatum peek(Consumer<? super MqlDatum> action);

    @Override
    MqlStreamDatum limit(long maxSize);

    @Override
    MqlStreamDatum skip(long n);

    @Override
    MqlStreamDatum sequential();

    @Override
    MqlStreamDatum parallel();

    @Override
    MqlStreamDatum unordered();

    @Override
    MqlStreamDatum onClose(Runnable closeHandler);

}
