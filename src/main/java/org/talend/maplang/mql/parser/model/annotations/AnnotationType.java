package org.talend.maplang.mql.parser.model.annotations;

/**
 * Where an annotation is written: before the whole script (ROOT) or before an assignment in a
 * block (BLOCK_ASSIGN).
 */
public enum AnnotationType {
    ROOT,
    /**
     * Annotation definitions state one of these, e.g. the test's rename uses BLOCK_ASSIGN.
     */
    BLOCK_ASSIGN
}
