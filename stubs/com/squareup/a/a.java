/*
 * Stand-in for the Square library class that the app keeps reachable from its Application. The
 * app only reads its shared instance, so that is all this class holds.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
