package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;

/**
 * Map-backed set of additional properties.
 */
public class MqlAdditionalPropertiesImpl implements MqlAdditionalProperties {

    private final Map<String, Object> properties = new HashMap<>();

    @Override
    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public boolean removeProperty(String name) {
        if (properties.containsKey(name)) {
            properties.remove(name);
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        properties.clear();
    }

}
