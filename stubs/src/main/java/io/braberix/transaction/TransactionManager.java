// Stand-in for the engine's TransactionManager: the DDL tasks are handed one but call nothing on it.
package io.braberix.transaction;

public class TransactionManager
{
}
