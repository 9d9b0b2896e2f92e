package com.talrero.register;

import com.talrero.parafaithhlibrary.framework.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationTest {
    @BeforeClass
    public static void startStandIn() {
        StandInServer.startShared();
    }

    @Test
    public void registeredDeviceAndUserPassValidationOthersGetTheRegistryError() throws Exception {
        Server registry = new Server("www.appregistry.example:449");
        UserRegistration registration = new UserRegistration();
        registration.verifyToken(registry, "TRQ-58213");
        registration.registerAppUser(registry, new ClientAppUserParams("lib-device", "mara.quinn", "Harbor#2024", "TRQ-58213"));
        assertNotNull(registration.getClientId());

        // A fresh instance, so the company name and gateway URL checked below can come only from
        // validateUser, not from the registration above.
        UserRegistration validation = new UserRegistration();
        // The three-argument params carry no token, and the same device, user and password as were
        // registered above.
        validation.validateUser(registry, new ClientAppUserParams("lib-device", "mara.quinn", "Harbor#2024"));
        assertEquals("Lakeshore Family Fun Centers", validation.getCompanyName());
        assertEquals("http://gateway.example:449/gateway", validation.getCompanyGatewayURL());

        try {
            new UserRegistration().validateUser(registry, new ClientAppUserParams("lib-device", "devon.park", "Tickets!88"));
            fail("an unregistered user passed");
        } catch (Exception e) {
            assertEquals("User Validation Failed. Device or user not registered", e.getMessage());
        }
    }
}
