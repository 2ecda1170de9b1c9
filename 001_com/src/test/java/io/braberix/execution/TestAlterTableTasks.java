/*
 * Runs the add/replace-columns and file-format DDL tasks against in-memory metadata and checks the
 * resulting table and partition state. Each test starts from a partitioned table sales.orders,
 * whose partition key dt follows id and which has two partitions, plus an unpartitioned
 * sales.plain. Two-part names take their catalog from the session. The helpers build statements
 * and run each task with fresh collaborators over the shared metadata, and the rejection test
 * checks that every refused alteration left that metadata untouched.
 */
package io.braberix.execution;

import io.braberix.Session;
import io.braberix.heuristicindex.HeuristicIndexerManager;
import io.braberix.metadata.InMemoryMetadata;
import io.braberix.security.AllowAllAccessControl;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.VarcharType;
import io.braberix.sql.analyzer.SemanticErrorCode;
import io.braberix.sql.analyzer.SemanticException;
import io.braberix.sql.tree.AlterAddReplaceColumns;
import io.braberix.sql.tree.AlterFileFormat;
import io.braberix.sql.tree.AssignmentItem;
import io.braberix.sql.tree.ColumnDefinition;
import io.braberix.sql.tree.Identifier;
import io.braberix.sql.tree.QualifiedName;
import io.braberix.sql.tree.Statement;
import io.braberix.sql.tree.StringLiteral;
import io.braberix.transaction.TransactionManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static io.braberix.sql.tree.AlterAddReplaceColumns.RequestType.ADD;
import static io.braberix.sql.tree.AlterAddReplaceColumns.RequestType.REPLACE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TestAlterTableTasks
{
    /**
     * Fully qualified name used to read back the table the tasks alter.
     */
    private static final QualifiedObjectName ORDERS = new QualifiedObjectName("hive", "sales", "orders");

    /**
     * JUnit makes a new instance per test, so each test gets its own metadata, filled by setUp.
     */
    private final InMemoryMetadata metadata = new InMemoryMetadata();
    /**
     * The session's catalog is hive, so two-part names resolve into it.
     */
    private final Session session = new Session("alice", Optional.of("hive"), Optional.empty(), Map.of(), null);

    @Before
    public void setUp()
    {
        metadata.addCatalog("hive", false);
        metadata.createTable("hive", new ConnectorTableMetadata(new SchemaTableName("sales", "orders"), List.of(new ColumnMetadata("id", BigintType.BIGINT),
                new ColumnMetadata("dt", VarcharType.VARCHAR, true, null, InMemoryMetadata.PARTITION_KEY, false, Map.of()))));
        metadata.createTable("hive", new ConnectorTableMetadata(new SchemaTableName("sales", "plain"), List.of(new ColumnMetadata("id", BigintType.BIGINT))));
        // Two partitions let the tests show that a change to one leaves the other as it was.
        metadata.getTable(ORDERS).get().addPartition(Map.of("dt", "2020-01-01"));
        metadata.getTable(ORDERS).get().addPartition(Map.of("dt", "2020-01-02"));
    }

    @Test
    public void testAddAndReplaceColumns()
    {
        // A non-cascading add puts note just before the partition key, which stays last, while
        // each partition still lists only id.
        columns("sales.orders", Optional.empty(), false, ADD, column("note", "varchar", true));
        assertEquals("[id bigint, note varchar, dt varchar (partition key)]", metadata.getTable(ORDERS).get().getColumns().toString());
        assertEquals("[id bigint]", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-01").getColumns().toString());

        // Replacing on partition 2020-01-02 swaps only that partition's columns; the table keeps
        // its three columns and the other partition is untouched.
        columns("sales.orders", partition("dt", "2020-01-02"), false, REPLACE, column("id", "bigint", true), column("amount", "double", true));
        assertEquals("[id bigint, amount double]", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-02").getColumns().toString());
        assertEquals("[id bigint]", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-01").getColumns().toString());
        assertEquals(3, metadata.getTable(ORDERS).get().getColumns().size());

        // A cascading add reaches existing partitions; 2020-01-01 gets region but not the earlier
        // non-cascaded note.
        columns("sales.orders", Optional.empty(), true, ADD, column("region", "varchar", true));
        assertEquals("[id bigint, note varchar, region varchar, dt varchar (partition key)]", metadata.getTable(ORDERS).get().getColumns().toString());
        assertEquals("[id bigint, region varchar]", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-01").getColumns().toString());
    }

    @Test
    public void testSetFileFormat()
    {
        // Without a partition spec only the table's format changes, and partitions keep TEXTFILE.
        execute(new AlterFileFormatTask(), new AlterFileFormat(QualifiedName.of("sales", "orders"), Optional.empty(), "ORC"));
        assertEquals("ORC", metadata.getTable(ORDERS).get().getFileFormat());
        assertEquals("TEXTFILE", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-01").getFileFormat());

        // A three-part name gives the catalog directly; with a partition spec only that partition
        // changes.
        execute(new AlterFileFormatTask(), new AlterFileFormat(QualifiedName.of("hive", "sales", "orders"), partition("dt", "2020-01-01"), "PARQUET"));
        assertEquals("PARQUET", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-01").getFileFormat());
        assertEquals("TEXTFILE", metadata.getTable(ORDERS).get().getPartitions().get("dt=2020-01-02").getFileFormat());
        assertEquals("ORC", metadata.getTable(ORDERS).get().getFileFormat());
    }

    @Test
    public void testRejectedAlterations()
    {
        // Column names clash regardless of case, so ID is refused beside id.
        assertFails(SemanticErrorCode.COLUMN_ALREADY_EXISTS, () -> columns("sales.orders", Optional.empty(), false, ADD, column("ID", "bigint", true)));
        // Both an unknown type name and the type named unknown are refused as TYPE_MISMATCH.
        assertFails(SemanticErrorCode.TYPE_MISMATCH, () -> columns("sales.orders", Optional.empty(), false, ADD, column("blob", "no_such_type", true)));
        assertFails(SemanticErrorCode.TYPE_MISMATCH, () -> columns("sales.orders", Optional.empty(), false, ADD, column("nothing", "unknown", true)));
        // Adding a non-nullable column is refused.
        assertFails(SemanticErrorCode.NOT_SUPPORTED, () -> columns("sales.orders", Optional.empty(), false, ADD, column("note", "varchar", false)));
        assertFails(SemanticErrorCode.MISSING_TABLE, () -> columns("sales.missing", Optional.empty(), false, ADD, column("note", "varchar", true)));
        assertFails(SemanticErrorCode.MISSING_TABLE, () -> execute(new AlterFileFormatTask(), new AlterFileFormat(QualifiedName.of("sales", "missing"), Optional.empty(), "ORC")));
        // A partition value with no matching partition raises a SemanticException; here the
        // message is checked, not the code.
        SemanticException missingPartition = assertThrows(SemanticException.class,
                () -> columns("sales.orders", partition("dt", "2020-01-03"), false, ADD, column("note", "varchar", true)));
        assertEquals("Partition not found", missingPartition.getMessage());
        // Cascade and a partition spec both need a partitioned table.
        assertFails(SemanticErrorCode.NON_PARTITIONED_TABLE, () -> columns("sales.plain", Optional.empty(), true, ADD, column("note", "varchar", true)));
        assertFails(SemanticErrorCode.NON_PARTITIONED_TABLE, () -> execute(new AlterFileFormatTask(), new AlterFileFormat(QualifiedName.of("sales", "plain"), partition("id", "1"), "ORC")));
        // A partition spec must name the table's partition columns, and id is a regular column.
        assertFails(SemanticErrorCode.MISMATCHED_PARTITION_COLUMNS, () -> columns("sales.orders", partition("id", "1"), false, REPLACE, column("id", "bigint", true)));
        assertFails(SemanticErrorCode.MISMATCHED_PARTITION_COLUMNS, () -> execute(new AlterFileFormatTask(), new AlterFileFormat(QualifiedName.of("sales", "orders"), partition("id", "1"), "ORC")));
        // Without a catalog in the session, a two-part name cannot be resolved.
        Session noCatalog = new Session("alice", Optional.empty(), Optional.empty(), Map.of(), null);
        assertEquals(SemanticErrorCode.CATALOG_NOT_SPECIFIED, assertThrows(SemanticException.class, () -> new AlterFileFormatTask().execute(
                new AlterFileFormat(QualifiedName.of("sales", "orders"), Optional.empty(), "ORC"), new TransactionManager(), metadata, new AllowAllAccessControl(),
                new QueryStateMachine(noCatalog), List.of(), new HeuristicIndexerManager())).getCode());

        // After every refusal the columns, both partitions and the file format are still as setUp
        // left them.
        assertEquals("[id bigint, dt varchar (partition key)]", metadata.getTable(ORDERS).get().getColumns().toString());
        assertTrue(metadata.getTable(ORDERS).get().getPartitions().values().stream().allMatch(each -> each.getColumns().size() == 1 && each.getFileFormat().equals("TEXTFILE")));
        assertEquals("TEXTFILE", metadata.getTable(ORDERS).get().getFileFormat());
    }

    private static void assertFails(SemanticErrorCode code, ThrowingRunnable alteration)
    {
        // Checks only the error code; assertThrows fails if nothing is thrown.
        assertEquals(code, assertThrows(SemanticException.class, alteration).getCode());
    }

    private static ColumnDefinition column(String name, String type, boolean nullable)
    {
        return new ColumnDefinition(new Identifier(name), type, nullable, List.of(), Optional.empty());
    }

    private static Optional<List<AssignmentItem>> partition(String column, String value)
    {
        // A partition spec with one column set to a string literal.
        return Optional.of(List.of(new AssignmentItem(QualifiedName.of(column), new StringLiteral(value))));
    }

    private void columns(String table, Optional<List<AssignmentItem>> partition, boolean cascade, AlterAddReplaceColumns.RequestType type, ColumnDefinition... columns)
    {
        // Splits "schema.table" on the dot, so this helper takes only two-part names.
        String[] parts = table.split("\\.");
        execute(new AlterAddReplaceColumnsTask(), new AlterAddReplaceColumns(QualifiedName.of(parts[0], parts[1]), partition, List.of(columns), cascade, type));
    }

    private <T extends Statement> void execute(DataDefinitionTask<T> task, T statement)
    {
        // A new transaction manager, query state machine and index manager are made for every
        // call, so changes carry over between calls only through metadata.
        task.execute(statement, new TransactionManager(), metadata, new AllowAllAccessControl(), new QueryStateMachine(session), List.of(), new HeuristicIndexerManager());
    }
}
