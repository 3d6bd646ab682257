// Stand-in for Firebase Performance's URL connection instrumentation (served only from Google's repository):
// only the member the app calls. It hands the connection back unchanged, as an unmonitored connection.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    /**
     * The real library wraps HTTP connections in monitored subclasses.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
