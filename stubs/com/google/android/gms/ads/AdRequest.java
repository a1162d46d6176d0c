// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request object, since no ad network
// is reached here.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code an ad listener gets when no ad is available ("no fill"). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
