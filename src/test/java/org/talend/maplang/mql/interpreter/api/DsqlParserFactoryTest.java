package org.talend.maplang.mql.interpreter.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.parser.MqlParserException;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;

class DsqlParserFactoryTest {

    @Test
    void parsesTheSyntaxExample() {
        ScriptNode script = DsqlParserFactory.create().parse("FROM input.orders AS o\n"
                + "UNNEST o.items AS i\n"
                + "WHERE i.qty > 0\n"
                + "GROUP BY o.customer AS customer\n"
                + "ORDER BY customer\n"
                + "SELECT { customer, total = sum(i.qty * i.price), lines = count(i) }");
        // FROM carries the iteration, the UNNEST and the GROUP BY. The WHERE written after UNNEST
        // belongs to the unnest node.
        SelectNode select = script.getQueryNode().getSelectNodes().get(0);
        FromNode from = select.getFromNode();
        assertEquals("o", from.getIterParam().getAlias());
        assertEquals("i", from.getUnnestNode().getIterParam().getAlias());
        assertEquals("i.qty > 0", from.getUnnestNode().getWhereNode().getELNode().toString());
        assertEquals("customer", from.getGroupByNode().getGroupByKeys().get(0).getAlias());
        assertEquals(1, select.getOrderByNodes().size());
        // The block holds three assignments: customer, total and lines.
        assertEquals(3, select.getAssignContentNode().getBlockNode().getMqlNodes().size());
    }

    @Test
    void reportsTheLineAndColumnOfASyntaxError() {
        MqlParserException e = assertThrows(MqlParserException.class,
                () -> DsqlParserFactory.create().parse("FROM input.a AS x\nWHERE x >\nSELECT x"));
        assertTrue(e.getMessage().contains("line 3, column 1"), e.getMessage());
    }
}
