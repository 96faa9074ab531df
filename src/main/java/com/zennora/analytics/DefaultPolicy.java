/*
 * Fires for any action unless the action also implements TriggerPolicy, in which case its own
 * answer decides; the count and delay policies run this check first.
 */
package com.zennora.analytics;

public class DefaultPolicy implements TriggerPolicy {

    @Override
    public boolean shouldTrigger(TriggerAction action) {
        if (action instanceof TriggerPolicy) {
            return ((TriggerPolicy) action).shouldTrigger(action);
        } else {
            return true;
        }
    }
}
