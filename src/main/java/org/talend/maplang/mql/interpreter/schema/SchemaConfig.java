package org.talend.maplang.mql.interpreter.schema;

/**
 * Ties a schema framework (schemas of class S) to the interpreter: the builder that writes such
 * schemas and the provider that reads them.
 */
public interface SchemaConfig<S> {

    /**
     * The class object lets S be checked at run time, since generic types are erased.
     */
    Class<S> getSchemaClass();

    SchemaBuilder<S> getSchemaBuilder();

    SchemaContentProvider<S> getSchemaContentProvider();

}
