package com.zennora.analytics;

/**
 * The name part of the package logs under; it is the Logs facade.
 */
public final class DebugLog extends Logs {
}
