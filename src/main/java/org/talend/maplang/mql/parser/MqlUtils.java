package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Path helpers of the MQL parser. An output path, a reference to a field already produced in the
 * output being built, is written with the prefix "#": "#a.b".
 */
public final class MqlUtils {

    public static final String OUTPUT_PATH_PREFIX = "#";

    private MqlUtils() {
    }

    public static boolean isOutputPath(String path) {
        // Only a leading "#" counts; "a.#b" is not an output path. A null path throws
        // NullPointerException.
        return path.startsWith(OUTPUT_PATH_PREFIX);
    }

    /**
     * "a.b" gives "#a.b".
     */
    public static String buildOutputPath(String path) {
        return OUTPUT_PATH_PREFIX + path;
    }

    /**
     * "#a.b" gives "a.b"; a path without the prefix is returned as is.
     */
    public static String removeOutputPathPrefix(String outputPath) {
        // Removes one prefix only: "##a" gives "#a".
        return isOutputPath(outputPath) ? outputPath.substring(OUTPUT_PATH_PREFIX.length()) : outputPath;
    }

    /**
     * True if the node is an HPATH node, or a ROOT node whose single child is one.
     */
    public static boolean isHPath(ELNode node) {
        return getHPathNode(node) != null;
    }

    /**
     * The HPATH node itself, or the single HPATH child of a ROOT node; null otherwise.
     */
    public static ELNode getHPathNode(ELNode node) {
        if (node.getType() == ELNodeType.HPATH) {
            return node;
        }
        // Unwraps nested single-child ROOT nodes recursively; a ROOT with several children, or any
        // other node type, gives null.
        if (node.isRoot() && node.hasSingleChild()) {
            return getHPathNode(node.getChild(0));
        }
        return null;
    }

    public static boolean isOutputHPath(ELNode node) {
        ELNode hPathNode = getHPathNode(node);
        // Tests the image of the HPATH node found, not the image of the ROOT node passed in.
        return hPathNode != null && isOutputPath(hPathNode.getImage());
    }
}
