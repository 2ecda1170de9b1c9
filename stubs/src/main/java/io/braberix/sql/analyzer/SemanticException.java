// Stand-in for the engine's SemanticException: a statement that fails analysis, with its error code and node.
package io.braberix.sql.analyzer;

import io.braberix.sql.tree.Node;

public class SemanticException
        extends RuntimeException
{
    private final SemanticErrorCode code;
    private final Node node;

    public SemanticException(SemanticErrorCode code, Node node, String format, Object... args)
    {
        super(String.format(format, args));
        this.code = code;
        this.node = node;
    }

    public SemanticErrorCode getCode()
    {
        return code;
    }
}
