// Stand-in for Google Play services base (play-services-base, a host program that can't be had here): the result of a client call.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
