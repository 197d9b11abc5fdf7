package com.ixretra.gofree.track.cloud.api;

/**
 * The user's access to a device: status is Authorised, Unauthorised, NotConfigured or Unregistered,
 * and pins hold the user's roles when authorised.
 */
public class AccessPinsResponse {
    public String status;
    public String esn;
    public Pin[] pins;

    /**
     * The status checks are exact and case sensitive. A null status matches none of them.
     */
    public boolean isUnauthorised() {
        return "Unauthorised".equals(status);
    }

    public boolean isNotConfigured() {
        return "NotConfigured".equals(status);
    }

    public boolean isUnregistered() {
        return "Unregistered".equals(status);
    }

    /** Authorised, and for this ESN. */
    public boolean isAuthorised(String esn) {
        // A null esn is never authorised. Authorised for another ESN counts as not authorised.
        return "Authorised".equals(status) && esn != null && esn.equals(this.esn);
    }

    public static class Pin {
        public String role;
    }
}
