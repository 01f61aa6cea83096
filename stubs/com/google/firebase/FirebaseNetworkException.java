// Stand-in for Firebase's common classes (an AAR): the error of a request that found no network.
package com.google.firebase;

public class FirebaseNetworkException extends Exception {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
