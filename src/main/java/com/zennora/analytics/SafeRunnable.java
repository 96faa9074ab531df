/*
 * Runs execute and logs any Throwable it throws instead of propagating it.
 */
package com.zennora.analytics;

public abstract class SafeRunnable implements Runnable {

    @Override
    public void run() {
        try {
            execute();
        }catch (Throwable e){
            Logs.log(e);
        }
    }

    public abstract void execute();
}
