/*
 * Supplies a screen's title; SettingsFragment reports it as its analytics screen name.
 */
package com.dradator.datasharing.dashboard;

public interface Titled {
    String getTitle();
}
