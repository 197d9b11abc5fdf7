/*
 * Checks that an AccessPinsResponse parsed by Gson from an Authorised reply counts as authorised
 * only for the ESN it names, not for another ESN or null, and reports none of the other statuses.
 */
package com.ixretra.gofree.track.cloud.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class AccessPinsResponseTest {

    private static AccessPinsResponse answer(String json) {
        return new Gson().fromJson(json, AccessPinsResponse.class);
    }

    @Test
    public void authorisedOnlyForTheEsnTheCloudNamed() {
        AccessPinsResponse response = answer("{\"status\":\"Authorised\",\"esn\":\"4123456789\",\"pins\":[{\"pin\":\"1\",\"role\":\"admin\"}]}");
        assertTrue(response.isAuthorised("4123456789"));
        assertFalse(response.isAuthorised("4123456790"));
        assertFalse(response.isAuthorised(null));
        assertFalse(response.isUnauthorised() || response.isNotConfigured() || response.isUnregistered());
    }
}
