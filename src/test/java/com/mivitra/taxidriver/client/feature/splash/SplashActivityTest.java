package com.mivitra.taxidriver.client.feature.splash;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void freshInstallVerifiesTheFleetAndOpensSignIn() {
        host.launch();
        SignInActivity signIn = host.waitFor(SignInActivity.class);
        assertTrue(signIn.getIntent().hasExtra("password"));
    }
}
