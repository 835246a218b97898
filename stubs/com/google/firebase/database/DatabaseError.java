// Stand-in for Firebase Realtime Database (no registry serves it): an error type (never raised by the local tree).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) { this.message = message; }

    public String getMessage() { return message; }

    @Override public String toString() { return "DatabaseError: " + message; }
}
