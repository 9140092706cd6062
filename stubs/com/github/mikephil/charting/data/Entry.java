// Stand-in for the MPAndroidChart chart renderer: Entry, one value with its x index (nothing is drawn).
package com.github.mikephil.charting.data;

public class Entry {

    public Entry(float val, int xIndex) {
    }
}
