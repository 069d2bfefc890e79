// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: the status carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
