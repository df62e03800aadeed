/*
 * Schema context for a parameterized-with call. Parameter names declared under the given name are
 * paired by position with the schemas passed in. The pairs become the fields of a record that
 * serves as this context's schema. Paths whose first segment is a parameter name resolve inside
 * that parameter's schema.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class InputParamWithSchemaContext extends AbstractInputSchemaContext {

    private Map<String, MqlSchema> parameterSchemaMap;

    public InputParamWithSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext, String parameterizedWithName,
            MqlSchema[] parameterSchemas) {
        // No schema or alias exists yet, so null goes to the base, and mqlSchema is set once the
        // parameter map is built.
        super(interpreterContext, parentContext, null, null, false);
        parameterSchemaMap = initParameterSchemaMap(parameterizedWithName, interpreterContext.getParameterizedWithParameters(parameterizedWithName), parameterSchemas);
        mqlSchema = buildParemeterizedWithCallCtxSchema(parameterSchemaMap);
    }

    private RecordMqlSchema buildParemeterizedWithCallCtxSchema(Map<String, MqlSchema> parameterSchemaMap) {
        RecordMqlSchema recordSchema = new RecordMqlSchema();
        for (Map.Entry<String, MqlSchema> entry : parameterSchemaMap.entrySet()) {
            recordSchema.addField(entry.getKey(), entry.getValue(), true);
        }
        return recordSchema;
    }

    /**
     * Pairs names and schemas by index: fewer schemas than names throws
     * ArrayIndexOutOfBoundsException, extra schemas are ignored, and a repeated name keeps its
     * last schema.
     */
    private Map<String, MqlSchema> initParameterSchemaMap(String name, String[] parameterNames, MqlSchema[] parameterSchemas) {
        Map<String, MqlSchema> paramSchemaMap = new HashMap<String, MqlSchema>();
        for (int i = 0; i < parameterNames.length; i++) {
            paramSchemaMap.put(parameterNames[i], parameterSchemas[i]);
        }
        return paramSchemaMap;
    }

    protected boolean hasParameters() {
        return parameterSchemaMap != null && !parameterSchemaMap.isEmpty();
    }

    @Override
    protected MqlSchema getSchemaFromContext(String path) {
        if (hasParameters()) { // not empty parameter
            // HashMap iteration order is unspecified, so if several parameters match, which one is
            // used is not fixed.
            for (Map.Entry<String, MqlSchema> entry : parameterSchemaMap.entrySet()) {
                String parameter = entry.getKey();
                if (MqlUtils.isFirstSegmentOf(parameter, path)) {
                    return getFromParameter(parameter, path);
                }
            }
        }
        return null;
    }

    /**
     * For parameter p: "p" returns its schema, "p[0].x" resolves "[0].x" and "p.x" resolves "x"
     * inside the parameter schema. The bracket case wins when the first segment holds an index.
     */
    private MqlSchema getFromParameter(String parameter, String path) throws MqlSchemaException {
        MqlSchema parameterSchema = parameterSchemaMap.get(parameter);
        String relativePath = path;
        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        String segment = (nextDotIndex > 0) ? relativePath.substring(0, nextDotIndex) : relativePath;
        int nextOpeningSqBracketIndex = segment.indexOf("["); //$NON-NLS-1$
        if (nextDotIndex < 0 && nextOpeningSqBracketIndex < 0) {
            return parameterSchema;
        }
        if (nextOpeningSqBracketIndex > 0) {
            relativePath = relativePath.substring(nextOpeningSqBracketIndex);
        } else {
            relativePath = relativePath.substring(nextDotIndex + 1);
        }
        return get(parameterSchema, null, relativePath);
    }

}
