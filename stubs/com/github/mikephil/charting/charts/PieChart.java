// Stand-in for the MPAndroidChart chart renderer: PieChart. An empty view: data and settings are
// ignored and nothing is drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends View {

    private final Legend legend = new Legend();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
    }

    public void highlightValues(Object[] highs) {
    }

    public void setDescription(String description) {
    }

    public Legend getLegend() {
        return legend;
    }
}
