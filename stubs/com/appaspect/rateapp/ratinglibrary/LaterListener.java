// Stand-in for the rate-app pop-up library: LaterListener, called when the Later button of RateAppPopUp is clicked.
package com.appaspect.rateapp.ratinglibrary;

public interface LaterListener {

    void onLater();
}
