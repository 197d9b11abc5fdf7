/*
 * Carries a username and a password in two public fields.
 */
package com.ixretra.gofree.track.cloud.api;

public class SignInRequest {
    public String username;
    public String password;
}
