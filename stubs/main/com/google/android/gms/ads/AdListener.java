// Stand-in for the ad service's listener (stubs/): no ad is shown, so it is never called here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
