// Stand-in for Google Play services' ConnectionResult: a plain replacement so the app runs under Robolectric.
package com.google.android.gms.common;

public class ConnectionResult {
}
