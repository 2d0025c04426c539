package com.mivitra.taxidriver.client.core.service;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QUPServiceTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void serverPushesChangeTheBookingAndTheDriver() throws Exception {
        final OperationDB operations = OperationDB.getInstance(host.app);
        final int liked = operations.getOperation().getLiked();
        Host.push("rating", new JSONObject().put("like", true));
        host.until("a like", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operations.getOperation().getLiked() == liked + 1;
            }
        }, 20000);

        Host.push("cancel", new JSONObject().put("info",
                new JSONObject().put("bookId", "9001").put("canceller", "passenger")));
        host.until("the cancel message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = Host.dialog();
                return dialog != null && ((TextView) dialog.findViewById(android.R.id.message))
                        .getText().toString().contains("9001");
            }
        }, 20000);
        assertEquals(null, BookDB.getInstance(host.app).getBooking("9001"));

        Host.push("endShift", new JSONObject());
        host.until("off duty", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operations.getStatusDriver() == 2;
            }
        }, 20000);

        Host.push("doAnything", new JSONObject().put("action", "kickOut").put("msg", "Signed out by the fleet"));
        host.waitFor(SignInActivity.class);
        assertEquals(null, UserInfoDB.getInstance(host.app).getDriverInfo());
    }
}
