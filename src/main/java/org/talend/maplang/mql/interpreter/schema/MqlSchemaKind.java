/*
 * Three schema kinds, IN, OUT and NONE, carrying no extra data.
 */
package org.talend.maplang.mql.interpreter.schema;

public enum MqlSchemaKind {

    IN,
    OUT,
    NONE
}
