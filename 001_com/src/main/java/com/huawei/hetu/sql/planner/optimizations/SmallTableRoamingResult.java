/*
 * Immutable outcome of checking one small table. One constructor takes only the flag; the other
 * wraps the copy's name and its create, insert and drop statements. So those four Optionals are
 * either all present or all empty.
 */
package com.huawei.hetu.sql.planner.optimizations;

import io.braberix.spi.connector.QualifiedObjectName;

import java.util.Optional;

/**
 * Outcome of checking one small table: whether it is copied beside the biggest table, and if so the copy's name and
 * the statements that create, fill and drop it.
 */
public class SmallTableRoamingResult
{
    private final boolean applied;
    private final Optional<QualifiedObjectName> tableName;
    private final Optional<String> createStatement;
    private final Optional<String> insertStatement;
    private final Optional<String> dropStatement;

    /**
     * With this constructor every getter but isApplied returns an empty Optional, whatever flag is
     * passed.
     */
    public SmallTableRoamingResult(boolean applied)
    {
        this.applied = applied;
        this.tableName = Optional.empty();
        this.createStatement = Optional.empty();
        this.insertStatement = Optional.empty();
        this.dropStatement = Optional.empty();
    }

    /**
     * Optional.of throws NullPointerException on a null argument, so this constructor needs all
     * four values.
     */
    public SmallTableRoamingResult(boolean applied, QualifiedObjectName tableName, String createStatement, String insertStatement,
            String dropStatement)
    {
        this.applied = applied;
        this.tableName = Optional.of(tableName);
        this.createStatement = Optional.of(createStatement);
        this.insertStatement = Optional.of(insertStatement);
        this.dropStatement = Optional.of(dropStatement);
    }

    public boolean isApplied()
    {
        return applied;
    }

    public Optional<QualifiedObjectName> getTableName()
    {
        return tableName;
    }

    public Optional<String> getCreateStatement()
    {
        return createStatement;
    }

    public Optional<String> getInsertStatement()
    {
        return insertStatement;
    }

    public Optional<String> getDropStatement()
    {
        return dropStatement;
    }
}
