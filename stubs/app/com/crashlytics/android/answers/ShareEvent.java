package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers share event (not served here): carries nothing, only logged.
 */
public class ShareEvent {
}
