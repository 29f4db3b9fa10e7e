// Part of the chart library stand-in (see charts.LineChart).
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    /**
     * Fixed default range; the library fits it to the data.
     */
    private float minimum = 0f;
    private float maximum = 100f;

    public void setAxisMinimum(float minimum) {
        this.minimum = minimum;
    }

    public void setAxisMaximum(float maximum) {
        this.maximum = maximum;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }
}
