/*
 * Iterates over several iteration parameters at once. For each incoming datum it derives the items
 * of the current parameter's array and pairs each item with that datum as a MultiMqlDatum. It then
 * recurses on the next parameter with the combined stream, so each level adds one extra datum.
 * Cancellation is checked for every incoming datum and for every produced item.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.datum.ArrayOfDatumProvider;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.DummyDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlDatumUtils;
import org.talend.maplang.mql.interpreter.impl.datum.MultiDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MultiMqlDatum;
import org.talend.maplang.mql.parser.model.IterParam;

public abstract class AbstractMultiIterFunction extends AbstractIterFunction {

    protected AbstractMultiIterFunction(IterParam iterParam) {
        super(iterParam);
    }

    protected Stream<MqlDatum> getExtraStream(Stream<MqlDatum> stream, MqlDatum datum, IterParam iterParam) {
        return this.newMqlStreamDatum(stream, datum).mqlFlatMap(new Function<MqlDatum, Stream<MqlDatum>>() {

            @Override
            public Stream<MqlDatum> apply(MqlDatum dat) {
                AbstractMultiIterFunction.this.checkCanceled();
                Stream<MqlDatum> extraStream;
                // A dummy datum is iterated on its own. If its value is missing or its path is
                // unknown, it passes through alone, so the row is kept.
                if (MqlDatumUtils.isDummyDatum(dat)) {
                    try {
                        extraStream = getStream(dat);
                    } catch (MissingValueException | MqlUnknownPathException e) {
                        extraStream = Stream.of(dat);
                    }
                } else if (isDummyDatumEnabled() && isArrayOfDatumProvider(dat)) {
                    ArrayOfDatumProvider.ArrayOfDatum arrayOfDatum = getArrayOfDatum((ArrayOfDatumProvider) dat, iterParam);
                    if (arrayOfDatum.isNullOrMissingOrEmpty()) {
                        DummyDatum dummyDatum = generateDummyDatum(dat, iterParam, arrayOfDatum.getItemSchema());
                        extraStream = Stream.of(dummyDatum);
                    } else {
                        extraStream = arrayOfDatum.getStream();
                    }
                } else {
                    extraStream = getStream(dat, iterParam);
                }
                extraStream = extraStream.map(new Function<MqlDatum, MqlDatum>() {

                    @Override
                    public MqlDatum apply(MqlDatum d) {
                        AbstractMultiIterFunction.this.checkCanceled();
                        MultiMqlDatum newDat = null;
                        // An incoming multi-datum keeps its main datum, and its extra datums are
                        // copied into an array one slot longer that ends with the new item. For
                        // example, main M with extras [E1] and item d gives main M with extras
                        // [E1, d]. Any other datum becomes the main datum with d as its only
                        // extra.
                        if (dat instanceof MultiDatum) {
                            MultiDatum md = (MultiDatum) dat;
                            MqlDatum[] extraDat = new MqlDatum[md.getExtraDatumSize() + 1];
                            for (int i = 0; i < md.getExtraDatumSize(); i++) {
                                extraDat[i] = md.getExtraDatum(i);
                            }
                            extraDat[extraDat.length - 1] = d;
                            newDat = new MultiMqlDatum(getContext(), md.getMainDatum(), extraDat);
                        } else {
                            newDat = new MultiMqlDatum(getContext(), dat, d);
                        }
                        newDat.setInStream(true);
                        return newDat;
                    }
                });
                // The combined stream is passed on with the next parameter of the chain, while the
                // original datum argument stays the same; the last parameter returns the stream as
                // is.
                if (iterParam.hasNext()) {
                    return getExtraStream(extraStream, datum, iterParam.next());
                }
                return extraStream;
            }

        });
    }

}
