// Stand-in for the rate-app pop-up library: RateAppListener, called when the Rate button of RateAppPopUp is clicked.
package com.appaspect.rateapp.ratinglibrary;

public interface RateAppListener {

    void onRateApp();
}
