/*
 * Picks which alternative of a choice schema a value fits, by running a shared ValueSchemaMatcher
 * over the alternatives in order and resetting it between them. An exact match ends the search at
 * once; otherwise the first weak match is kept, and -1 means none fit. The chosen outcome can be
 * read back through getResult after each call.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.List;

import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;

public class ValueSchemaChoiceResolver {

    private MatchingResult result;

    private ValueSchemaMatcher matcher;

    public ValueSchemaChoiceResolver(ValueSchemaMatcher matcher) {
        this.matcher = matcher;
    }

    /**
     * Example: for alternatives [weak, exact, exact] the loop records index 0, then takes index 1
     * and stops, returning 1; for [weak, weak] it returns 0; for no match it returns -1 and
     * getResult gives NO_MATCH.
     */
    public int resolveChoice(ChoiceMqlSchema choiceSchema, Object value) {
        this.result = null;
        int selectedAlternativeIndex = -1;

        // Reset before the first alternative, because the matcher accumulates results and may
        // still hold a result from an earlier use.
        matcher.reset();

        List<MqlSchemaAlternative> alternatives = choiceSchema.getAlternatives();
        for (int i = 0; i < alternatives.size(); i++) {
            MqlSchemaAlternative alternative = alternatives.get(i);
            // Primitive alternatives go through the choice-aware primitive check, so a numeric
            // value can be steered to the alternative of its own numeric type.
            if (alternative.getSchema().getSchemaType().isPrimitive()) {
                matcher.visitPrimitiveSchemaForChoice(choiceSchema,
                        (PrimitiveMqlSchema) alternative.getSchema(), value);
            } else {
                matcher.visitSchema(alternative.getSchema(), value);
            }

            MatchingResult result = matcher.getResult();
            // When an exact match follows an earlier weak one, updateResult merges it with the
            // stored weak result instead of replacing it.
            if (result.matchesExactly()) {
                selectedAlternativeIndex = i;
                setResult(result);
                break;
            } else if (result.matchesWeakly() && selectedAlternativeIndex < 0) {
                selectedAlternativeIndex = i;
                setResult(result);
            }

            // Without this reset, each alternative's result would be merged into the next one's.
            matcher.reset();
        }

        if (this.result == null) {
            this.result = MatchingResult.NO_MATCH;
        }

        return selectedAlternativeIndex;
    }

    public MatchingResult getResult() {
        return result;
    }

    private void setResult(MatchingResult last) {
        result = MatchingResult.updateResult(last, result);
    }

}
