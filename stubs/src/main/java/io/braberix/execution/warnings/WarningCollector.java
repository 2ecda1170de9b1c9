// Stand-in for the engine's WarningCollector: nothing here collects warnings, so only the no-op one is given.
package io.braberix.execution.warnings;

public interface WarningCollector
{
    WarningCollector NOOP = new WarningCollector() {};
}
