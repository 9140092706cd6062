// Stand-in for the MPAndroidChart chart renderer: PieDataSet. Entries and settings are ignored (nothing is drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    public PieDataSet(List<Entry> yVals, String label) {
    }

    public void setSliceSpace(float degrees) {
    }

    public void setSelectionShift(float shift) {
    }

    public void setColors(List<Integer> colors) {
    }
}
