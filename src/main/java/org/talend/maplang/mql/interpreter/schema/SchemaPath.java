package org.talend.maplang.mql.interpreter.schema;

/**
 * The full path of a schema node, matched against dot-separated data paths.
 */
public interface SchemaPath {

    boolean matches(String path);

    /**
     * Takes the same dot-separated data paths as matches.
     */
    boolean isRootOf(String path);

    String getRelativePath(String path);

}
