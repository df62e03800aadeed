package org.talend.maplang.el.parser.model;

/**
 * Prints the EXTERNAL nodes of an expression, which the expression language does not know.
 */
public interface ExternalNodePrinter {

    /**
     * The source text of the node; the printer may be used for the ordinary expressions inside it.
     */
    String print(ELNode externalNode, DefaultELNodePrinter printer);

}
