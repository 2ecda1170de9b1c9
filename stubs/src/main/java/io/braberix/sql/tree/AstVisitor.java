// Stand-in for the engine's AstVisitor. The nodes that call the visit methods live in the parser part, which
// builds on this module, so each visit method takes the node's base type (Statement or Expression).
package io.braberix.sql.tree;

public abstract class AstVisitor<R, C>
{
    public R process(Node node, C context)
    {
        return node.accept(this, context);
    }

    protected R visitNode(Node node, C context)
    {
        return null;
    }

    protected R visitStatement(Statement node, C context)
    {
        return visitNode(node, context);
    }

    protected R visitExpression(Expression node, C context)
    {
        return visitNode(node, context);
    }

    public R visitUniontype(Expression node, C context)
    {
        return visitExpression(node, context);
    }

    public R visitAlterColumn(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitAlterProperties(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitAlterAddReplaceColumns(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitAlterFileFormat(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitAlterSchema(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitAddPartition(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitDropPartition(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitRenamePartition(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitExchangePartition(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitSetPartitionLocation(Statement node, C context)
    {
        return visitStatement(node, context);
    }

    public R visitAlterView(Statement node, C context)
    {
        return visitStatement(node, context);
    }
}
