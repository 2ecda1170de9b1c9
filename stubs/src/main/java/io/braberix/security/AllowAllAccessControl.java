// Stand-in for the engine's AllowAllAccessControl: allows everything.
package io.braberix.security;

import io.braberix.spi.connector.QualifiedObjectName;

public class AllowAllAccessControl
        implements AccessControl
{
    @Override
    public void checkCanAlterTable(String transactionId, String identity, QualifiedObjectName tableName)
    {
    }
}
