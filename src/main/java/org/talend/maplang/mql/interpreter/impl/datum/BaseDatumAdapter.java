/*
 * Resolves choice schemas for a datum adapter, using value-schema matchers that subclasses supply.
 * The choice resolver and the standalone matcher are each created lazily, each with its own
 * matcher instance. getMatchedAlternativeValue tests a value against one alternative and returns
 * the value when it matches. It requires an exact match unless the alternative is the only one of
 * its complex kind, in which case a weak match is enough.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;

public abstract class BaseDatumAdapter extends AbstractDatumAdapter {

    private ValueSchemaChoiceResolver choiceResolver;
    private ValueSchemaMatcher matcher;

    protected BaseDatumAdapter(MqlInterpreterContext context) {
        super(context);
    }

    protected ValueSchemaChoiceResolver getChoiceResolver() {
        if (choiceResolver == null) {
            // The resolver gets its own matcher, separate from the one getMatcher returns.
            choiceResolver = new ValueSchemaChoiceResolver(createValueSchemaMatcher());
        }
        return choiceResolver;
    }

    protected ValueSchemaMatcher getMatcher() {
        if (matcher == null) {
            matcher = createValueSchemaMatcher();
        }
        return matcher;
    }

    protected abstract ValueSchemaMatcher createValueSchemaMatcher();

    @Override
    public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value) {
        return getChoiceResolver().resolveChoice(choiceMqlSchema, value);
    }

    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex, Object value) {
        MqlSchema altSchema = unref(choiceMqlSchema.getAlternative(alternativeIndex).getSchema());
        // The matcher is reused across calls, so the previous call's result must be cleared before
        // visiting.
        getMatcher().reset();
        getMatcher().visitSchema(altSchema, value);
        // The result is either the value itself or null; the value is never converted.
        if (checkExactMatch(choiceMqlSchema, alternativeIndex)) {
            return getMatcher().getResult().matchesExactly() ? value : null;
        }
        return (getMatcher().getResult().matchesExactly() || getMatcher().getResult().matchesWeakly()) ? value : null;
    }

    /**
     * Scalar alternatives always need an exact match. For record, choice, map-like array or plain
     * array alternatives, a weak match is allowed only when this alternative is the sole one of
     * that kind. Example: in a choice of one record and one string, the record alternative is the
     * single record, so this returns false.
     */
    protected boolean checkExactMatch(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex) {
        MqlSchema altSchema = unref(choiceMqlSchema.getAlternative(alternativeIndex).getSchema());
        MqlSchema.SchemaType altSchemaType = altSchema.getSchemaType();
        if (altSchemaType.isComplex()) {
            switch (altSchemaType) {
            case RECORD:
            case CHOICE:
                return !MqlSchemaUtils.hasSingleFilteredAlternativeUnref(choiceMqlSchema, s -> s.getSchemaType() == altSchemaType,
                        false);
            case ARRAY:
                if (MqlSchemaUtils.isMap(altSchema, true)) {
                    return !MqlSchemaUtils.hasSingleFilteredAlternativeUnref(choiceMqlSchema, s -> MqlSchemaUtils.isMap(s, true),
                            false);
                }
                return !MqlSchemaUtils.hasSingleFilteredAlternativeUnref(choiceMqlSchema,
                        s -> MqlSchemaUtils.isArray(s) && !MqlSchemaUtils.isMap(s, true), false);
            default:
                // Do nothing
            }
        }
        return true;
    }
}
