// Part of the chart library stand-in (see charts.LineChart).
package com.github.mikephil.charting.components;

public class ComponentBase {
    /** The stand-in draws neither a description nor a right axis, so their switch changes nothing. */
    public void setEnabled(boolean enabled) {
    }
}
