/*
 * Drains the whole result of a query so that the query can finish. create hands each output
 * location of the query to the given exchange client and marks the location list complete. It then
 * polls pages until the client reports finished and logs how many pages arrived. The client is
 * closed on every exit.
 */
package com.huawei.hetu.sql.planner.optimizations;

import io.airlift.log.Logger;
import io.braberix.execution.QueryManager;
import io.braberix.operator.ExchangeClient;
import io.braberix.spi.QueryId;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Reads the whole output of a query that the small-table roaming optimizer runs, so that the query can finish.
 */
public final class SmallTableRoamingQuery
{
    private static final Logger LOG = Logger.get(SmallTableRoamingQuery.class);
    private static final long POLL_INTERVAL_MILLIS = 10;

    private SmallTableRoamingQuery() {}

    public static void create(QueryManager queryManager, QueryId queryId, ExchangeClient exchangeClient)
    {
        try (ExchangeClient client = exchangeClient) {
            for (URI location : queryManager.getOutputLocations(queryId)) {
                client.addLocation(location);
            }
            client.noMoreLocations();
            long rows = 0;
            while (!client.isFinished()) {
                if (client.pollPage() != null) {
                    rows++;
                }
                else {
                    // Sleeps briefly when no page is ready, so the loop does not spin.
                    TimeUnit.MILLISECONDS.sleep(POLL_INTERVAL_MILLIS);
                }
            }
            LOG.debug("Read %s output rows of query %s", rows, queryId);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
