// Stand-in for Google Play services base (play-services-base, a host program that can't be had here): an OAuth scope asked for by a client.
package com.google.android.gms.common.api;

public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
