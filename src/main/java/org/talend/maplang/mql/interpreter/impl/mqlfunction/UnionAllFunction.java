/*
 * Unions its child streams under the UNION_ALL name and renders itself as every child's printed
 * form inside unionAll brackets.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.parser.MqlConstants;

/**
 * A UnionAll function has one or more streams to be unioned and output together.
 */
public class UnionAllFunction extends AbstractUnionAllFunction {

    @Override
    public String getUnionName() {
        return MqlConstants.UNION_ALL;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitUnionAll(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        buf.append("unionAll[");
        // The separator is written before every child but the first, so children a and b print as
        // unionAll[, a, a comma separator, b, then ].
        for (int i = 0; i < getChildrenSize(); i++) {
            if (i > 0) {
                comma(buf);
            }
            getChild(i).print(buf);
        }
        buf.append("]");
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        UnionAllFunction copy = new UnionAllFunction();
        finalizeUnionAllFunctionCopy(copy);
        return copy;
    }
}
