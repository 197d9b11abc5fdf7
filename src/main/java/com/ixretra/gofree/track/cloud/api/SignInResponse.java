package com.ixretra.gofree.track.cloud.api;

/** The session token; null when the sign in was refused. */
public class SignInResponse {
    /**
     * Check for null before use, since a refused sign in carries no token.
     */
    public String token;
}
