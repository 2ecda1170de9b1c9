// Stand-in for the engine's DataDefinitionTask: what the engine calls to run one kind of DDL statement.
package io.braberix.execution;

import com.google.common.util.concurrent.ListenableFuture;

import io.braberix.heuristicindex.HeuristicIndexerManager;
import io.braberix.metadata.Metadata;
import io.braberix.security.AccessControl;
import io.braberix.sql.tree.Expression;
import io.braberix.sql.tree.Statement;
import io.braberix.transaction.TransactionManager;

import java.util.List;

public interface DataDefinitionTask<T extends Statement>
{
    String getName();

    ListenableFuture<?> execute(T statement, TransactionManager transactionManager, Metadata metadata, AccessControl accessControl,
            QueryStateMachine stateMachine, List<Expression> parameters, HeuristicIndexerManager heuristicIndexerManager);
}
