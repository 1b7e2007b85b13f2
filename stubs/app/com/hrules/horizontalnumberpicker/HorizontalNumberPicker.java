package com.hrules.horizontalnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the HorizontalNumberPicker widget library (not served here): a minus button, the
 * value and a plus button in a row. The value stays within min and max and moves by the step;
 * each change is reported to the listener.
 */
public class HorizontalNumberPicker extends LinearLayout implements View.OnClickListener {
    private final Button buttonMinus;
    private final TextView textValue;
    private final Button buttonPlus;
    private int minValue;
    private int maxValue = 100;
    private int stepSize = 1;
    private int value;
    private HorizontalNumberPickerListener listener;

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        buttonMinus = new Button(context);
        buttonMinus.setText("-");
        buttonMinus.setOnClickListener(this);
        textValue = new TextView(context);
        textValue.setGravity(Gravity.CENTER);
        buttonPlus = new Button(context);
        buttonPlus.setText("+");
        buttonPlus.setOnClickListener(this);
        addView(buttonMinus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textValue, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttonPlus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textValue.setText(String.valueOf(value));
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        newValue = Math.max(minValue, Math.min(maxValue, newValue));
        if (newValue != value) {
            value = newValue;
            textValue.setText(String.valueOf(value));
            if (listener != null) {
                listener.onValueChanged(this, value);
            }
        }
    }

    public void setListener(HorizontalNumberPickerListener listener) {
        this.listener = listener;
    }

    public TextView getTextValueView() {
        return textValue;
    }

    public TextView getButtonMinusView() {
        return buttonMinus;
    }

    public TextView getButtonPlusView() {
        return buttonPlus;
    }

    @Override
    public void onClick(View v) {
        setValue(value + (v == buttonPlus ? stepSize : -stepSize));
    }
}
