// Stand-in for the engine's HeuristicIndexerManager: the DDL tasks are handed one but call nothing on it.
package io.braberix.heuristicindex;

public class HeuristicIndexerManager
{
}
