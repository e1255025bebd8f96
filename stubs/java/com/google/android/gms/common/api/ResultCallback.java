// Stand-in for Google Play services base (play-services-base, a host program that can't be had here): receives a call's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
