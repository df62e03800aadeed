/*
 * Answers the parser's questions about custom keyword operators by scanning the context's function
 * map on every call, with no caching. A function takes part only if it implements
 * CustomOpFunction, and its first operator word is its keyword. Lookups by keyword ignore case and
 * return the first match in the map's iteration order, so when two functions share a word, that
 * order decides which one is used. A null or unknown keyword makes every lookup return null.
 */
package org.talend.maplang.el.interpreter.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.CustomOperators;

/**
 * The custom operators of the {@link CustomOpFunction} functions of a context. The functions of
 * the context are read at each call, so functions registered later are seen.
 */
public class CustomOperatorsImpl implements CustomOperators {

    private final ExprLangContext context;

    public CustomOperatorsImpl(ExprLangContext context) {
        this.context = context;
    }

    @Override
    public Collection<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        // Keywords keep the case the function gives them, and duplicates are not removed.
        for (ExprLangFunction function : context.getFunctions().values()) {
            if (function instanceof CustomOpFunction) {
                keywords.add(((CustomOpFunction) function).getOperator(0));
            }
        }
        return Collections.unmodifiableList(keywords);
    }

    /**
     * The function whose first operator word is the keyword, without regard to case.
     */
    private CustomOpFunction getOperatorFunction(String keyword) {
        if (keyword == null) {
            return null;
        }
        for (ExprLangFunction function : context.getFunctions().values()) {
            if (function instanceof CustomOpFunction
                    && keyword.equalsIgnoreCase(((CustomOpFunction) function).getOperator(0))) {
                return (CustomOpFunction) function;
            }
        }
        return null;
    }

    @Override
    public String getFunctionName(String keyword) {
        CustomOpFunction function = getOperatorFunction(keyword);
        return function != null ? function.getName() : null;
    }

    @Override
    public OperatorKind getKind(String keyword) {
        CustomOpFunction function = getOperatorFunction(keyword);
        // Relies on each Kind constant having a same-named OperatorKind constant; if a name were
        // missing there, valueOf would throw IllegalArgumentException.
        return function != null ? OperatorKind.valueOf(function.getKind().name()) : null;
    }

    @Override
    public List<String> getOperators(String keyword) {
        CustomOpFunction function = getOperatorFunction(keyword);
        if (function == null) {
            return null;
        }
        // Only BINARY_TERNARY has a second word, e.g. [to, by] for toBy; every other kind gives a
        // one-element list.
        if (function.getKind() == CustomOpFunction.Kind.BINARY_TERNARY) {
            return Arrays.asList(function.getOperator(0), function.getOperator(1));
        }
        return Collections.singletonList(function.getOperator(0));
    }

}
