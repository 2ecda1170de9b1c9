package com.huawei.hetu.sql.planner.optimizations;

import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.plan.Symbol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The copy of a small table: its handle, and its column handles by column name. The copy's columns are named after
 * the symbols of the scan it replaces, so each column is assigned to the symbol of the same name.
 */
public class SmallTableRoamingRewrittenResult
{
    private final TableHandle handle;
    private final Map<Symbol, ColumnHandle> assignments = new LinkedHashMap<>();

    public SmallTableRoamingRewrittenResult(TableHandle handle, Map<String, ColumnHandle> columnHandles)
    {
        this.handle = handle;
        columnHandles.forEach((name, columnHandle) -> assignments.put(new Symbol(name), columnHandle));
    }

    public TableHandle getHandle()
    {
        return handle;
    }

    public Map<Symbol, ColumnHandle> getAssignments()
    {
        return assignments;
    }
}
