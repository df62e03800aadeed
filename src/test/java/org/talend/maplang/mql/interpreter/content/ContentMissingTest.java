package org.talend.maplang.mql.interpreter.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.interpreter.ScriptRunner;

class ContentMissingTest {

    /**
     * Missing items are also dropped from array literals, so [x.id, x.v] gives [2].
     */
    @Test
    void dropsMissingValuesAndCombinesThemWithThreeValuedAndOr() {
        // the second item has no v, d or b: missing && false is false, missing || true is true, the rest is missing
        assertEquals("[{'id':1,'v':2,'w':3,'s':5,'arr':[1,2],'a1':false,'a2':true,'o1':true,'o2':true,'n':false},"
                + "{'id':2,'arr':[2],'a1':false,'o1':true}]",
                ScriptRunner.run("FROM input.l AS x SELECT { id = x.id, v = x.v, w = x.v + 1, s = x.d.z, arr = [x.id, x.v],"
                        + " a1 = x.b && false, a2 = x.b && true, o1 = x.b || true, o2 = x.b || false, n = !x.b }",
                        "{'l':[{'id':1,'v':2,'b':true,'d':{'z':5}},{'id':2}]}"));
    }
}
