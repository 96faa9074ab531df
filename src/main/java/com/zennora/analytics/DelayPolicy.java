/*
 * Lets a MAX_DELAY trigger fire once the action's delay has elapsed since its start time, provided
 * the action's own veto passes.
 */
package com.zennora.analytics;

// 检查启动延迟的有效时间
public class DelayPolicy extends DefaultPolicy {

    @Override
    public boolean shouldTrigger(TriggerAction action) {
        if (!super.shouldTrigger(action)) {
            return false;
        }

        if (action instanceof Delayable) {
            Delayable delayable = (Delayable) action;
            long pastTime = System.currentTimeMillis() - delayable.getStartTime();

            // Example: start 10000, delay 5000 and now 16000 give 6000 elapsed, so it fires; at
            // now 12000 it does not. A negative elapsed time, as when the clock moves back, also
            // fires.
            if (delayable.getDelayMillis() <= pastTime || pastTime < 0) {
                return true;
            }
        }

        return false;
    }
}
