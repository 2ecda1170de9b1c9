// Stand-in for the engine's SessionContext: what a new query is created with; the stand-in dispatch manager reads
// only fully qualified names, so it needs nothing of it.
package io.braberix.server;

public interface SessionContext
{
}
