package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccountTest {

    @Test
    void startsAtSignIn() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start("legalDisclaimer: N");
        EmulatedPhone.waitFor("the sign-in state", () -> phone.midlet().idleitem != null);
        assertTrue(phone.canvas() != null);
    }
}
