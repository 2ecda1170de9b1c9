// Stand-in for the engine's AccessControl: the check the DDL tasks make before altering a table.
package io.braberix.security;

import io.braberix.spi.connector.QualifiedObjectName;

public interface AccessControl
{
    void checkCanAlterTable(String transactionId, String identity, QualifiedObjectName tableName);
}
