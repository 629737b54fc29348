// Stand-in for Play services' Scope, whose served artifact doesn't fit this app's calls: the
// members that the app uses only.
package com.google.android.gms.common.api;

public final class Scope {
    public final String uri;
    public final int version;

    public Scope(String uri, int version) {
        this.uri = uri;
        this.version = version;
    }
}
