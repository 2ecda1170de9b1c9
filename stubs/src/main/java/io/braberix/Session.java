// Stand-in for the engine's Session: the user, default catalog and schema, system properties and the
// dispatch manager of one query, and the temporary tables that a plan rewrite made for it.
package io.braberix;

import io.braberix.dispatcher.DispatchManager;
import io.braberix.spi.metadata.TableHandle;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class Session
{
    private final String user;
    private final Optional<String> catalog;
    private final Optional<String> schema;
    private final Map<String, String> systemProperties;
    private final DispatchManager dispatchManager;
    private final String transactionId = UUID.randomUUID().toString();
    private volatile List<TableHandle> temporaryTableHandles = List.of();

    public Session(String user, Optional<String> catalog, Optional<String> schema, Map<String, String> systemProperties, DispatchManager dispatchManager)
    {
        this.user = user;
        this.catalog = catalog;
        this.schema = schema;
        this.systemProperties = systemProperties;
        this.dispatchManager = dispatchManager;
    }

    public String getIdentity()
    {
        return user;
    }

    public Optional<String> getCatalog()
    {
        return catalog;
    }

    public Optional<String> getSchema()
    {
        return schema;
    }

    /**
     * A random id made once per session that never fails, whereas the engine's Session throws when
     * there is no transaction.
     */
    public String getRequiredTransactionId()
    {
        return transactionId;
    }

    public Map<String, String> getSystemProperties()
    {
        return systemProperties;
    }

    public DispatchManager getDispatchManager()
    {
        return dispatchManager;
    }

    public List<TableHandle> getTemporaryTableHandles()
    {
        return temporaryTableHandles;
    }

    public void setTemporaryTableHandles(List<TableHandle> temporaryTableHandles)
    {
        this.temporaryTableHandles = temporaryTableHandles;
    }
}
