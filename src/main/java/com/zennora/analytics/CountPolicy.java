/*
 * Lets a MAX_COUNT trigger fire only when the action's own veto passes and its count has reached
 * its maximum.
 */
package com.zennora.analytics;

// 检查计数器
public class CountPolicy extends DefaultPolicy {

    @Override
    public boolean shouldTrigger(TriggerAction action) {
        if (!super.shouldTrigger(action)) {
            return false;
        }

        if (action instanceof Countable) {
            Countable countable = (Countable) action;
            // Example: maxCount 50 with count 50 fires, and count 49 does not. Actions that are
            // not Countable never fire here.
            if (countable.getMaxCount() <= countable.getCount()) {
                return true;
            }
        }

        return false;
    }
}
