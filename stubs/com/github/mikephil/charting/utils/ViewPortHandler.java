// Stand-in for the MPAndroidChart chart renderer: ViewPortHandler, a type in ValueFormatter's signature.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
