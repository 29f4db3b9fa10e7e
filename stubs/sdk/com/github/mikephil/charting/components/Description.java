// Part of the chart library stand-in (see charts.LineChart): the stand-in draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
