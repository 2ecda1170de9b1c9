/*
 * Builds one instance of several ALTER statement nodes, a union-type expression and one ALTER
 * TABLE PARTITION node per request type, then drives them through AstVisitor.process twice. The
 * first visitor overrides one visit method per node class, and the test expects exactly those
 * methods to be reached, in list order. The second visitor overrides only visitStatement and
 * visitExpression, and the test expects every node to land in one of them with its context passed
 * through. A separate test checks that AlterAddReplaceColumns equality and hash code take the
 * request type into account.
 */
package io.braberix.sql.tree;

import com.huawei.hetu.sql.tree.AlterColumn;
import com.huawei.hetu.sql.tree.AlterTableProperties;
import com.huawei.hetu.sql.tree.Uniontype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class TestAstDispatch
{
    private static final QualifiedName TABLE = QualifiedName.of("hive", "sales", "orders");

    /**
     * Order matters: the expected lists and index-based assertions below read position 0 as
     * AlterColumn, position 2 as Uniontype and the last five entries as the partition nodes.
     */
    private static List<Node> nodes()
    {
        // Wrapped in an ArrayList because List.of is immutable and the loop below appends to it.
        List<Node> nodes = new ArrayList<>(List.of(
                new AlterColumn(TABLE, Optional.empty(), new Identifier("a"), new Identifier("b"), "bigint", Optional.empty(), false, Optional.empty(), false),
                new AlterTableProperties(TABLE, Optional.of(Map.of("k", "v"))),
                new Uniontype(List.of(new LongLiteral("1"), new StringLiteral("x"))),
                new AlterAddReplaceColumns(TABLE, Optional.empty(), List.of(), false, AlterAddReplaceColumns.RequestType.ADD),
                new AlterFileFormat(TABLE, Optional.empty(), "ORC"),
                new AlterSchema(AlterSchema.AlterSchemaType.LOCATION, QualifiedName.of("sales"), Map.of()),
                new AlterView(QualifiedName.of("v"), new Query("SELECT 1"))));
        // Adds one node per enum constant in declaration order, so the expected names AddPartition
        // through SetPartitionLocation assume five constants in that order. An added constant
        // makes both the list comparison and the count of 12 fail.
        for (AlterTablePartition.RequestType type : AlterTablePartition.RequestType.values()) {
            nodes.add(new AlterTablePartition(TABLE, false, Map.of(), type));
        }
        return nodes;
    }

    @Test
    public void testAddAndReplaceOfTheSameColumnsDiffer()
    {
        // Two nodes built from equal arguments must be equal and hash alike; the third differs
        // only in REPLACE versus ADD, and that alone must make it unequal.
        AlterAddReplaceColumns add = new AlterAddReplaceColumns(TABLE, Optional.empty(), List.of(), false, AlterAddReplaceColumns.RequestType.ADD);
        AlterAddReplaceColumns sameAdd = new AlterAddReplaceColumns(TABLE, Optional.empty(), List.of(), false, AlterAddReplaceColumns.RequestType.ADD);
        assertEquals(add, sameAdd);
        assertEquals(add.hashCode(), sameAdd.hashCode());
        assertNotEquals(add, new AlterAddReplaceColumns(TABLE, Optional.empty(), List.of(), false, AlterAddReplaceColumns.RequestType.REPLACE));
    }

    @Test
    public void testEachNodeReachesItsVisitMethodOrTheFallback()
    {
        // None of these methods carries @Override, so each result is reached only if its signature
        // matches the AstVisitor method of the same name exactly. A mismatched parameter type
        // would make it an unused overload, and the assertion below would fail.
        AstVisitor<String, Void> visitor = new AstVisitor<>()
        {
            public String visitAlterColumn(Statement node, Void context)
            {
                return "AlterColumn";
            }

            public String visitAlterProperties(Statement node, Void context)
            {
                return "AlterProperties";
            }

            public String visitUniontype(Expression node, Void context)
            {
                return "Uniontype";
            }

            public String visitAlterAddReplaceColumns(Statement node, Void context)
            {
                return "AlterAddReplaceColumns";
            }

            public String visitAlterFileFormat(Statement node, Void context)
            {
                return "AlterFileFormat";
            }

            public String visitAlterSchema(Statement node, Void context)
            {
                return "AlterSchema";
            }

            public String visitAlterView(Statement node, Void context)
            {
                return "AlterView";
            }

            public String visitAddPartition(Statement node, Void context)
            {
                return "AddPartition";
            }

            public String visitRenamePartition(Statement node, Void context)
            {
                return "RenamePartition";
            }

            public String visitExchangePartition(Statement node, Void context)
            {
                return "ExchangePartition";
            }

            public String visitDropPartition(Statement node, Void context)
            {
                return "DropPartition";
            }

            public String visitSetPartitionLocation(Statement node, Void context)
            {
                return "SetPartitionLocation";
            }
        };
        List<String> reached = new ArrayList<>();
        // The context is null because none of these methods reads it.
        nodes().forEach(node -> reached.add(visitor.process(node, null)));
        assertEquals(List.of("AlterColumn", "AlterProperties", "Uniontype", "AlterAddReplaceColumns", "AlterFileFormat", "AlterSchema", "AlterView",
                "AddPartition", "RenamePartition", "ExchangePartition", "DropPartition", "SetPartitionLocation"), reached);

        // Overrides only the two generic hooks, so every node must reach one of them through the
        // visitor's default delegation, carrying the String context along.
        AstVisitor<String, String> fallback = new AstVisitor<>()
        {
            protected String visitStatement(Statement node, String context)
            {
                return context + " statement " + node.getClass().getSimpleName();
            }

            protected String visitExpression(Expression node, String context)
            {
                return context + " expression " + node.getClass().getSimpleName();
            }
        };
        reached.clear();
        // A fresh list from nodes(), processed in the same order, so the indexes line up with the
        // first run.
        nodes().forEach(node -> reached.add(fallback.process(node, "via")));
        assertEquals("via statement AlterColumn", reached.get(0));
        assertEquals("via expression Uniontype", reached.get(2));
        // Of the twelve nodes, eleven are statements whose class names start with Alter (six
        // single ones plus five AlterTablePartition) and one is the Uniontype expression, so every
        // result must match for the count to be 12.
        assertEquals(12, reached.stream().filter(result -> result.startsWith("via statement Alter") || result.equals("via expression Uniontype")).count());
    }
}
