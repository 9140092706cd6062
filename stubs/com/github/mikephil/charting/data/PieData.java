// Stand-in for the MPAndroidChart chart renderer: PieData. Labels, data set and settings are ignored (nothing is drawn).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieData {

    public PieData(List<String> xVals, PieDataSet dataSet) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    public void setValueTextSize(float size) {
    }

    public void setValueTextColor(int color) {
    }
}
