package com.hrules.horizontalnumberpicker;

/**
 * Stand-in for the HorizontalNumberPicker library's value listener (not served here).
 */
public interface HorizontalNumberPickerListener {
    void onValueChanged(HorizontalNumberPicker picker, int value);
}
