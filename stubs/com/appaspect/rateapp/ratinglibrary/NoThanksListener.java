// Stand-in for the rate-app pop-up library: NoThanksListener, called when the No thanks button of RateAppPopUp is clicked.
package com.appaspect.rateapp.ratinglibrary;

public interface NoThanksListener {

    void onNoThanks();
}
