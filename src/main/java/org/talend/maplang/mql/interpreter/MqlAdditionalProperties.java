package org.talend.maplang.mql.interpreter;

/**
 * A set of additional properties that can be handy in some cases. For example
 * to store some parameters used in the MQL script.
 *
 */
public interface MqlAdditionalProperties {
    /**
     * Checks if the specified property exists in this set.
     * 
     * @param name the property name
     * @return true if it exists false otherwise
     */
    boolean hasProperty(String name);

    /**
     * Gets the value of the specified property.
     * 
     * @param name the property name
     * @return the property value (null if it doesn't exist)
     */
    Object getProperty(String name);

    /**
     * Puts the specified property in this set.
     * 
     * @param name the property name
     * @param value the property value
     */
    void putProperty(String name, Object value);

    /**
     * Removes the specified property from this set
     * 
     * @param name the property name
     * @return true if something has been removed, false otherwise
     */
    boolean removeProperty(String name);

    /**
     * Removes all properties in this set
     */
    void clear();
}
