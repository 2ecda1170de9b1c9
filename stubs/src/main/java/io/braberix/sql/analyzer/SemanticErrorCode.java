// Stand-in for the engine's SemanticErrorCode: the analysis errors that the DDL tasks raise.
package io.braberix.sql.analyzer;

public enum SemanticErrorCode
{
    CATALOG_NOT_SPECIFIED,
    SCHEMA_NOT_SPECIFIED,
    MISSING_TABLE,
    MISSING_COLUMN,
    TYPE_MISMATCH,
    COLUMN_ALREADY_EXISTS,
    NOT_SUPPORTED,
    NON_PARTITIONED_TABLE,
    MISMATCHED_PARTITION_COLUMNS,
    MISMATCHED_SET_COLUMN_TYPES,
}
