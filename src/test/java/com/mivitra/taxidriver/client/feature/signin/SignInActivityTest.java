package com.mivitra.taxidriver.client.feature.signin;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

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
    public void signInStoresTheDriverAndOpensTheMainScreen() throws Exception {
        assertTrue(host.signIn("+12065551001", "drive123") instanceof QUpMainActivity);
        assertEquals("d-2001", UserInfoDB.getInstance(host.app).getDriverInfo().getUserId());
        JSONObject register = (JSONObject) Host.received("register").get(0);
        assertEquals("driver", register.getString("appType"));
    }
}
