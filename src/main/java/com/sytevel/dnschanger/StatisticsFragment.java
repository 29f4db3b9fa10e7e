/*
 * Shows DNS statistics (response time, blocked-request count, VPN state, a speed chart and current
 * DNS details) for a hosting MainActivity. When its view is created it binds the widgets, styles
 * an empty chart, then pulls the current values from the activity. After that, callers push new
 * values through the public update methods. Each of these returns early when there is no view,
 * then applies its change on the UI thread. The refresh button only asks the activity to refresh
 * and retest, so new numbers arrive later through those same update methods.
 */
package com.sytevel.dnschanger;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class StatisticsFragment extends Fragment {
  private MainActivity mainActivity;
  
  private TextView responseTimeValue;
  
  private TextView requestsBlockedValue;
  
  private LineChart dnsSpeedChart;
  
  private ImageView refreshBtn;
  
  private TextView connectionStatusStats;
  
  private View statusIndicatorStats;
  
  private TextView vpnStatusText;
  
  private TextView currentDnsTextView;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_statistics, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The cast throws if the host is any other activity. A null result skips the initial data load
    // below.
    this.mainActivity = (MainActivity) getActivity();
    // Views must be bound first, because chart setup, the click listener and every update
    // dereference these fields.
    initializeViews(view);
    setupDnsSpeedChart();
    setupClickListeners();
    if (this.mainActivity != null) {
      updateStats(this.mainActivity.getLastResponseTime());
      updateRequestsBlocked(this.mainActivity.getRequestsBlockedCount());
      updateConnectionStatus(this.mainActivity.isVpnConnected());
      loadChartData();
      showCurrentDnsInfo();
    }
  }
  
  private void initializeViews(View view) {
    this.responseTimeValue = view.findViewById(R.id.responseTimeValue);
    this.requestsBlockedValue = view.findViewById(R.id.requestsBlockedValue);
    this.dnsSpeedChart = view.findViewById(R.id.dnsSpeedChart);
    this.refreshBtn = view.findViewById(R.id.refreshBtn);
    this.connectionStatusStats = view.findViewById(R.id.connectionStatusStats);
    this.statusIndicatorStats = view.findViewById(R.id.statusIndicatorStats);
    this.vpnStatusText = view.findViewById(R.id.vpnStatusText);
    this.currentDnsTextView = view.findViewById(R.id.currentDnsTextView);
    // Placeholders stay visible until the first update replaces them.
    this.responseTimeValue.setText("--");
    this.requestsBlockedValue.setText("--");
  }
  
  private void setupDnsSpeedChart() {
    this.dnsSpeedChart.getDescription().setEnabled(false);
    this.dnsSpeedChart.getAxisRight().setEnabled(false);
    this.dnsSpeedChart.setTouchEnabled(true);
    this.dnsSpeedChart.setDragEnabled(true);
    this.dnsSpeedChart.setScaleEnabled(true);
    this.dnsSpeedChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
    // The left axis is fixed to 0–1000 ms rather than scaled to the data, and the right axis is
    // hidden.
    this.dnsSpeedChart.getAxisLeft().setAxisMinimum(0.0F);
    this.dnsSpeedChart.getAxisLeft().setAxisMaximum(1000.0F);
    // An empty styled data set gives the chart LineData before any saved entries exist.
    ArrayList<Entry> entries = new ArrayList<>();
    LineDataSet dataSet = new LineDataSet(entries, "DNS Speed (ms)");
    dataSet.setColor(Color.BLUE);
    dataSet.setCircleColor(Color.RED);
    dataSet.setLineWidth(2.0F);
    dataSet.setCircleRadius(3.0F);
    dataSet.setDrawValues(false);
    dataSet.setDrawCircles(true);
    LineData lineData = new LineData(dataSet);
    this.dnsSpeedChart.setData(lineData);
    this.dnsSpeedChart.invalidate();
  }
  
  private void setupClickListeners() {
    // mainActivity is read at click time, so a null host just makes the button do nothing.
    this.refreshBtn.setOnClickListener(v -> {
      if (this.mainActivity != null) {
          this.mainActivity.refreshStatistics();
          this.mainActivity.testDnsConfiguration();
          this.mainActivity.showToast("Refreshing DNS information...");
      }
    });
  }
  
  /**
   * -1 is the in-progress marker. Other positive values are rounded to whole milliseconds, for
   * example 42.6 becomes "43ms", and zero or any other negative shows "--".
   */
  public void updateStats(float responseTime) {
    // No view means the fragment is not yet created or already destroyed, so the update is dropped
    // rather than written to unbound fields.
    if (getView() == null) {
        return;
    }
    // Posting to the UI thread lets callers report from background threads. On the UI thread it
    // runs at once.
    getActivity().runOnUiThread(() -> {
        // -1 marks a test in progress
        if (responseTime == -1.0f) {
            this.responseTimeValue.setText("Testing...");
        } else {
            if (responseTime > 0.0f) {
                this.responseTimeValue.setText(String.format("%.0fms", responseTime));
            } else {
                this.responseTimeValue.setText("--");
            }
        }
    });
  }
  
  public void updateRequestsBlocked(int count) {
    if (getView() == null) {
        return;
    }
    getActivity().runOnUiThread(() -> this.requestsBlockedValue.setText(String.valueOf(count)));
  }
  
  public void updateConnectionStatus(boolean isConnected) {
    if (getView() == null) {
        return;
    }
    getActivity().runOnUiThread(() -> {
        if (isConnected) {
            this.connectionStatusStats.setText("Connected");
            this.vpnStatusText.setText("VPN: ON");
            this.statusIndicatorStats.setBackgroundResource(R.drawable.status_indicator_connected);
        } else {
            this.connectionStatusStats.setText("Disconnected");
            this.vpnStatusText.setText("VPN: OFF");
            this.statusIndicatorStats.setBackgroundResource(R.drawable.status_indicator_disconnected);
        }
    });
  }
  
  /**
   * The whole data set is rebuilt from the given entries, with slightly larger circles than the
   * initial style.
   */
  public void updateChart(ArrayList<Entry> entries) {
    if (getView() == null || this.dnsSpeedChart == null) {
        return;
    }
    getActivity().runOnUiThread(() -> {
        LineDataSet dataSet = new LineDataSet(entries, "DNS Speed (ms)");
        dataSet.setColor(Color.BLUE);
        dataSet.setCircleColor(Color.RED);
        dataSet.setLineWidth(2.0F);
        dataSet.setCircleRadius(4.0F);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(true);
        LineData lineData = new LineData(dataSet);
        this.dnsSpeedChart.setData(lineData);
        // fitScreen clears any zoom or drag the user applied, so the new data shows in full.
        this.dnsSpeedChart.fitScreen();
        this.dnsSpeedChart.invalidate();
    });
  }
  
  /**
   * Unlike the other updates, this writes on the caller's thread and has no view check, only a
   * null check on the text view.
   */
  public void showCurrentDnsInfo() {
    if (this.mainActivity == null) {
        return;
    }

      if (this.currentDnsTextView != null) {
        String dnsInfo = this.mainActivity.getCurrentDnsAndIp();
        this.currentDnsTextView.setText(dnsInfo);
        this.currentDnsTextView.setTextColor(Color.BLACK);
    }
  }
  
  private void loadChartData() {
    ArrayList<Entry> savedEntries;
    // Only a non-empty saved list replaces the empty chart, so a null or empty list leaves the
    // placeholder styling in place.
    if (this.mainActivity != null && (savedEntries = this.mainActivity.getDnsSpeedEntries()) != null && !savedEntries.isEmpty()) {
      updateChart(savedEntries);
    }
  }
}
