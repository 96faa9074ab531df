package com.elbebex.sdk.upgrade;

/**
 * One step of the upgrade chain (check, alert, download, install). strategyType carries the
 * order in bits 0-2, the alert style in bits 3-5 and the download style in bits 6-8.
 */
public abstract class UpgradeStrategy {
    protected int strategyType;
    protected String checkPoint;
    protected UpgradeStrategy delegate;

    public UpgradeStrategy(int strategyType, String checkPoint) {
        this.strategyType = strategyType;
        this.checkPoint = checkPoint;
    }

    /**
     * Starts this step. The base (used by CheckStrategy) picks the first step through
     * createStrategy and runs it; it never calls this step's own runStrategy, which
     * CheckStrategy points back here.
     */
    public void execute() {
        createStrategy();
        if (this.delegate != null) {
            this.delegate.runStrategy();
        }
    }

    /**
     * Runs this step when the previous one hands over.
     */
    public void runStrategy() {
        execute();
    }

    /**
     * Called when this step is done: the next step is created by createDelegate and run.
     */
    public void proceed() {
        createDelegate();
        if (this.delegate != null) {
            this.delegate.runStrategy();
        }
    }

    public void createStrategy() {
    }

    public void createDelegate() {
    }
}
