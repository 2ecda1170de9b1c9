// Stand-in for the engine's ReuseExchangeOperator: here only its strategies.
package io.braberix.spi.operator;

public final class ReuseExchangeOperator
{
    public enum STRATEGY
    {
        REUSE_STRATEGY_DEFAULT,
        REUSE_STRATEGY_PRODUCER,
        REUSE_STRATEGY_CONSUMER,
    }

    private ReuseExchangeOperator() {}
}
