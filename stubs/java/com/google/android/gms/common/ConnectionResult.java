/*
 * Stand-in for Google Play services ConnectionResult: the type handed to
 * GoogleApiClient.OnConnectionFailedListener. The stand-in client always connects, so none is
 * ever produced here.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
