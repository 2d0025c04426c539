/*
 * Checks the driver's profile screen and the screens it opens: shift hours, plate choice, password
 * change and avatar upload. Each test signs in through openProfile, which also opens drawer item
 * 0, and then reads the fragment's view fields directly. Effects are checked in three places: what
 * Host.received lists per request name, the local stores (OperationDB, DeviceDB, UserInfoDB), and
 * server state read back through Host.control. setUp only builds the host, so a test can change
 * server data with Host.control before it signs in.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.about.AboutFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private Host host;
    /**
     * Set by openProfile, and replaced in the avatar test when host.recreate builds a new main
     * activity.
     */
    private QUpMainActivity main;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void profileShowsTheDriverHisShiftAndChangesThePlate() {
        ProfileFragment profile = openProfile();
        assertEquals("Alex", profile.tvFirstName.getText().toString());
        assertEquals("Morgan", profile.tvLastName.getText().toString());
        assertEquals("alex.morgan@mail.example", profile.tvEmailProfile.getText().toString());
        assertEquals("320", profile.tvLikePF.getText().toString());
        // The medal is identified by the resource its background drawable was created from; 320
        // likes is above the 300 at which the next test shows the bronze medal appearing.
        assertEquals(R.drawable.medal_bronze, shadowOf(profile.imvMedal.getBackground()).getCreatedFromResId());
        assertEquals("Full time", profile.tvShift.getText().toString());
        assertEquals("Sedan", profile.tvCarType.getText().toString());
        assertEquals("DMO-1001", profile.tvPlateNumber.getText().toString());

        profile.getView().findViewById(R.id.llShiftProfile).performClick();
        ShiftActivity shift = host.waitFor(ShiftActivity.class);
        // The shift screen lists Monday's hours as a time range.
        assertEquals("00:00-23:59", ((TextView) shift.findViewById(R.id.tvMon)).getText().toString());
        shift.onBackPressed();
        host.waitFor(QUpMainActivity.class);

        host.step();
        profile.getView().findViewById(R.id.tbPlateNumber).performClick();
        PlateNumberActivity plates = host.waitFor(PlateNumberActivity.class);
        ListView list = plates.lvPlateNumber;
        host.pump(200);
        // Child index equals adapter position minus the first visible position, since a ListView
        // holds views only for visible rows; for example, row 2 with row 0 first visible is child
        // 2.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.mivitra.taxidriver.client.core.model.setting.PlateNumber) list.getAdapter().getItem(i))
                    .getPlateNumber().equals("DMO-1003")) {
                row = i;
            }
        }
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.rdbPlate).performClick();
        host.pump(200);
        Toolbar toolbar = (Toolbar) plates.findViewById(R.id.toolbar);
        // The save item is fired by calling onOptionsItemSelected directly with the toolbar's menu
        // item.
        plates.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_save_plate));
        host.waitFor(QUpMainActivity.class);
        host.pump(200);
        // The setPlate request carries the chosen vehicle's id as a plain value; the same profile
        // fragment shows the new plate, and OperationDB stores the vehicle.
        assertEquals("p-103", Host.received("setPlate").get(0));
        assertEquals("DMO-1003", profile.tvPlateNumber.getText().toString());
        assertEquals("p-103", OperationDB.getInstance(host.app).getVehicle().getVehicleId());
    }

    @Test
    public void aLikeRaisesTheMedalAtItsThreshold() throws Exception {
        // Sets the driver's like count to 299 on the server before sign-in, one short of the
        // threshold.
        Host.control("POST", "/control/driver", new JSONObject().put("phone", "+12065551001").put("liked", 299).toString());
        ProfileFragment profile = openProfile();
        // At 299 likes no medal is shown.
        assertEquals(View.GONE, profile.imvMedal.getVisibility());

        // A pushed rating with like true adds one: 299 + 1 = 300.
        Host.push("rating", new JSONObject().put("like", true));
        host.pump(1000);
        // Going to About and back builds a new ProfileFragment, which reads the updated count;
        // openDrawer returns that new instance.
        host.openDrawer(6, AboutFragment.class);
        profile = host.openDrawer(0, ProfileFragment.class);
        assertEquals("300", profile.tvLikePF.getText().toString());
        assertEquals(View.VISIBLE, profile.imvMedal.getVisibility());
        assertEquals(R.drawable.medal_bronze, shadowOf(profile.imvMedal.getBackground()).getCreatedFromResId());
    }

    @Test
    public void passwordChangeRefusesBadInputAndStoresTheNewOne() throws Exception {
        ProfileFragment profile = openProfile();
        assertEquals(View.VISIBLE, profile.btnChangePass.getVisibility());
        profile.btnChangePass.performClick();
        ChangePasswordActivity change = host.waitFor(ChangePasswordActivity.class);

        // The mismatch is reported even with the right current password, and the wrong current
        // password is reported even when the confirmation matches.
        save(change, "drive123", "newpass1", "newpass2");
        assertEquals(change.getString(R.string.confirm_not_match), ShadowToast.getTextOfLatestToast());
        save(change, "wrong99", "newpass1", "newpass1");
        assertEquals(change.getString(R.string.current_pass_incorrect), ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the server, so both checks are made on the device.
        assertEquals(0, Host.received("changePassword").size());

        save(change, "drive123", "newpass1", "newpass1");
        // A successful change ends in an AlertDialog, which appears only after the server replies.
        host.until("the confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.dialog() != null && Host.dialog() instanceof AlertDialog;
            }
        }, 20000);
        JSONObject sent = (JSONObject) Host.received("changePassword").get(0);
        assertEquals("drive123", sent.getString("oldPw"));
        assertEquals("newpass1", sent.getString("newPw"));
        // The new password is also kept on the device in DeviceDB.
        assertEquals("newpass1", DeviceDB.getInstance(host.app).getPass());
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(QUpMainActivity.class);
        // The first driver in the server state now has the new password.
        JSONArray drivers = new JSONObject(Host.control("GET", "/control/state", null)).getJSONArray("drivers");
        assertEquals("newpass1", drivers.getJSONObject(0).getString("password"));
    }

    @Test
    public void aPickedOrTakenPictureIsCroppedSentAndBecomesTheAvatar() throws Exception {
        File picture = File.createTempFile("picked", ".png");
        picture.deleteOnExit();
        // A 300 by 200 PNG on disk serves as the gallery's picture.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        ProfileFragment profile = openProfile();
        // The avatar path before any upload, to show that it changes.
        String before = UserInfoDB.getInstance(host.app).getDriverInfo().getAvatar();

        // A picture that cannot be read is given up: nothing is sent.
        pickPicture(profile, new File(picture.getPath() + ".missing"));
        host.pump(1000);
        assertEquals(0, Host.received("editProfile").size());

        pickPicture(profile, picture);
        host.until("the new avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.received("editProfile").size() == 1 && Host.dialog() == null;
            }
        }, 20000);
        // The image travels base64-encoded in dataObjEncode.
        byte[] sent = android.util.Base64.decode(
                ((JSONObject) Host.received("editProfile").get(0)).getString("dataObjEncode"), android.util.Base64.DEFAULT);
        android.graphics.Bitmap avatar = android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Although the source was 300 by 200, the sent avatar is a 96 by 96 square.
        assertEquals(96, avatar.getWidth());
        assertEquals(96, avatar.getHeight());
        String after = UserInfoDB.getInstance(host.app).getDriverInfo().getAvatar();
        assertNotEquals(before, after);
        // The stored avatar path is the new one under avatars/, prefixed with the driver's id.
        assertTrue(after.startsWith("avatars/d-2001-"));

        // A photo taken while the system recreates the screen behind the camera is sent too.
        Intent camera = avatarMenu(profile, 0);
        // Menu item 0 is the camera: ACTION_IMAGE_CAPTURE with the file the photo must be written
        // to in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 200 by 300 PNG to that file, as the camera would.
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", new File(photo.getPath()));
        // The result is delivered to a recreated main activity, so the app must find the photo
        // file without relying on the old instance.
        main = (QUpMainActivity) host.recreate();
        // The data intent is null because a capture leaves the photo in the EXTRA_OUTPUT file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        host.until("the photo sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A second editProfile request shows that the photo was uploaded as well.
                return Host.received("editProfile").size() == 2 && Host.dialog() == null;
            }
        }, 20000);
    }

    private ProfileFragment openProfile() {
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        // Drawer item 0 opens the profile.
        return host.openDrawer(0, ProfileFragment.class);
    }

    /** Taps an item of the avatar's menu; returns the intent it sends out of the app. */
    private Intent avatarMenu(ProfileFragment profile, int item) {
        host.step();
        profile.imgAvatar.performClick();
        host.pump(100);
        // Tapping the avatar opens an AlertDialog list; item selects the row, used as both
        // position and id.
        ListView items = ((AlertDialog) Host.dialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        host.pump(100);
        // The intent the chosen item sent is the last one recorded in host.external.
        return host.external.get(host.external.size() - 1);
    }

    /** From the avatar's menu, picks a picture in the gallery. */
    private void pickPicture(ProfileFragment profile, File picture) {
        Intent chooser = avatarMenu(profile, 1);
        // Item 1 sends a chooser whose wrapped intent is ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The gallery hands back the picture.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private void save(ChangePasswordActivity change, String old, String fresh, String confirm) {
        ((EditText) change.findViewById(R.id.edtOldPass)).setText(old);
        ((EditText) change.findViewById(R.id.edtNewPass)).setText(fresh);
        ((EditText) change.findViewById(R.id.edtConfirmPass)).setText(confirm);
        Toolbar toolbar = (Toolbar) change.findViewById(R.id.toolbar);
        // Saving goes through the toolbar's actionSave item; the pump below lets its toast or
        // request happen before the caller checks.
        change.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.actionSave));
        host.pump(200);
    }
}
