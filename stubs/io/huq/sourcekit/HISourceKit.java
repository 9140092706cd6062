// Stand-in for the Huq data-collection SDK: HISourceKit. Recording does nothing; no data is collected or sent.
package io.huq.sourcekit;

import android.app.Application;

public class HISourceKit {

    public static HISourceKit getInstance() {
        return new HISourceKit();
    }

    public void recordWithAPIKey(String apiKey, Application application) {
    }
}
