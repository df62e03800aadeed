package org.talend.maplang.el.parser.model;

import java.lang.reflect.InvocationTargetException;

import org.talend.maplang.el.parser.DslContent;

/**
 * Creates plain {@link ELNode}s.
 */
public class DefaultELNodeFactory implements ELNodeFactory {

    public DefaultELNodeFactory() {
    }

    @Override
    public ELNode create() {
        return new ELNode();
    }

    @Override
    public ELNode create(DslContent dslContent) {
        return new ELNode(dslContent);
    }

    @Override
    public ELNode create(ELNodeType type) {
        return new ELNode(type);
    }

    @Override
    public ELNode create(ELNodeType type, String image) {
        return new ELNode(type, image);
    }

    /**
     * Uses the public constructor of the class taking (ELNodeType, String), else the one taking
     * (String) the image, else the one with no argument.
     */
    @Override
    public <T extends ELNode> T create(ELNodeType type, String image, Class<T> nodeClass) {
        try {
            // The inner catches only skip a missing constructor; if a found constructor throws,
            // the next one is not tried.
            try {
                return nodeClass.getConstructor(ELNodeType.class, String.class).newInstance(type, image);
            } catch (NoSuchMethodException e) {
                // try the next constructor
            }
            try {
                return nodeClass.getConstructor(String.class).newInstance(image);
            } catch (NoSuchMethodException e) {
                // try the next constructor
            }
            // A no-argument constructor receives neither the type nor the image given.
            return nodeClass.getConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            // Any failure, including an exception thrown inside the constructor and wrapped as
            // InvocationTargetException, becomes an IllegalArgumentException with that cause.
            throw new IllegalArgumentException("Cannot create a node of " + nodeClass.getName(), e);
        }
    }

}
