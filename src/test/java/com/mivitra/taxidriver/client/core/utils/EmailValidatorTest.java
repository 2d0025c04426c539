package com.mivitra.taxidriver.client.core.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EmailValidatorTest {

    @Test
    public void addressNeedsALocalPartAnAtAndADottedDomain() {
        for (String good : new String[]{"maria.chen@mail.example", "first.last+cab@sub.mail.example", "a_b-c@x-y.io"}) {
            assertTrue(good, EmailValidator.validate(good));
        }
        for (String bad : new String[]{"maria.chen@", "@mail.example", "maria.chen@mail", "maria chen@mail.example",
                "maria@@mail.example", "maria@mail..example", "maria@mail.example.", "maria.chen.mail.example"}) {
            assertFalse(bad, EmailValidator.validate(bad));
        }
    }
}
