/*
 * Decides, for each action, whether an event may fire it. Events supply one through getPolicy, and
 * an action may implement it to veto.
 */
package com.zennora.analytics;

public interface TriggerPolicy {
    boolean shouldTrigger(TriggerAction action);
}
