package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.DefaultELNodePrinter;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ExternalNodePrinter;

/**
 * Prints the EXTERNAL nodes of MQL expressions back to source text: sub-queries between
 * parentheses, paths with their predicates and calls of parameterized WITHs.
 */
public class DefaultExternalNodePrinter implements ExternalNodePrinter {

    private final String indent;

    /**
     * @param indent put at the start of every line of a sub-query text but the first; may be null
     */
    public DefaultExternalNodePrinter(String indent) {
        this.indent = indent;
    }

    @Override
    public String print(ELNode externalNode, DefaultELNodePrinter printer) {
        if (externalNode instanceof HPathNodeWithPredicates pathNode) {
            // Predicates are printed by the same printer, so nested expressions are formatted
            // alike.
            return pathNode.getPath(printer::prettyPrint);
        } else if (externalNode instanceof ParameterizedWithCallNode callNode) {
            StringBuilder buf = new StringBuilder(callNode.getName()).append('(');
            // Arguments are the children, separated by ", ": f with children $a and 1 gives "f($a,
            // 1)".
            for (int i = 0; i < callNode.getNbrOfChildren(); i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(printer.prettyPrint(callNode.getChild(i)));
            }
            return buf.append(')').toString();
        } else if (externalNode instanceof BaseQueryELNode) {
            String text = externalNode.getImage();
            // Only line breaks get the indent, so the first line stays right after "(".
            if (indent != null) {
                text = text.replace("\n", "\n" + indent);
            }
            return "(" + text + ")";
        }
        // Any other EXTERNAL node prints its image as written.
        return externalNode.getImage();
    }
}
