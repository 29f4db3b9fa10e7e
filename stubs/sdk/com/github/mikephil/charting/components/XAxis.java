// Part of the chart library stand-in (see charts.LineChart).
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { TOP, BOTTOM }

    /** The stand-in always draws the x axis at the bottom. */
    public void setPosition(XAxisPosition position) {
    }
}
