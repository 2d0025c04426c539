/*
 * Shows the driver's profile from local stores and lets the driver replace the avatar, change the
 * plate, view the shift and change the password. init fills the injected views from UserInfoDB,
 * OperationDB and DeviceDB and starts a Picasso load of the avatar. An avatar change runs as a
 * chain of activity results. The edit dialog starts a camera capture or a gallery pick, either
 * result goes to CropActivity for a 96 by 96 square, and the cropped bytes are uploaded as
 * "editProfile" through callSocket. The reply reaches onSocketResponse, and only a "200" return
 * code shows the new bitmap and stores the new avatar name. Plate changes come back as PlateNumber
 * events on the Otto bus.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.control.RoundedImageView;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.image.CropActivity;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.utils.Base64;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends DriverFragment
{
	/**
	 * init writes to every one of these views, so they must be bound before it runs.
	 */
	@InjectView(R.id.imvAvatarEditProfile) RoundedImageView imgAvatar;
    @InjectView(R.id.prgAvatar) View prgAvatar;
	@InjectView(R.id.imvMedal) ImageView imvMedal;
	@InjectView(R.id.tvLikePF) TextView tvLikePF;
	@InjectView(R.id.tvDisLikePF) TextView tvDislike;
	@InjectView(R.id.tvFirstNameProfile) TextView tvFirstName;
	@InjectView(R.id.tvLastNameProfile) TextView tvLastName;
	@InjectView(R.id.tvPhoneProfile) TextView tvPhone;
	@InjectView(R.id.tvShiftProfile) TextView tvShift;
	@InjectView(R.id.tvCarType) TextView tvCarType;
	@InjectView(R.id.tvTaxiIDProfile) TextView tvPlateNumber;
    @InjectView(R.id.tvEmailProfile) TextView tvEmailProfile;
	@InjectView(R.id.btnChangePass) Button btnChangePass;

	/**
	 * init loads the avatar with this instance, and a successful upload invalidates its cache
	 * entry for the new avatar URL.
	 */
	@Inject Picasso mPicasso;
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult switches on to tell the
	 * camera, crop and gallery returns apart. CAPTURE_PHOTO or PICK_PHOTO always comes first and
	 * leads into CROP_PHOTO.
	 */
	private final int CAPTURE_PHOTO = 0;
	private final int CROP_PHOTO = 1;
    private final int PICK_PHOTO = 2;
    /**
     * Holds the camera output target across the camera round trip, because the camera writes to
     * this file and returns no data; the saved state keeps it if the fragment is recreated
     * meanwhile. It stays null when the DCIM folder cannot be created, and the capture result is
     * then ignored.
     */
    private Uri uri;
    /**
     * Decoded from the crop bytes as soon as they arrive, but shown on imgAvatar only after the
     * server accepts the upload, so a rejected upload leaves the old avatar on screen.
     */
    private Bitmap mAvatarBitmap;
    
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        init();
        // The saved uri is restored after init so that a camera round trip which recreated the
        // fragment can still find the photo file.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("uri");
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("uri", uri);
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.profile_activity;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}

    private void init() {
		setTitle(R.string.menuProfile);
		UserInfo user = UserInfoDB.getInstance(getActivity()).getDriverInfo();
		Operation operation = OperationDB.getInstance(getActivity()).getOperation();

		tvFirstName.setText(user.getFirstName());
		tvLastName.setText(user.getLastName());
		tvPhone.setText(user.getPhone());
        tvEmailProfile.setText(user.getEmail());
		tvLikePF.setText(String.valueOf(operation.getLiked()));
		tvDislike.setText(String.valueOf(operation.getDisLiked()));
		
		// Medal tiers by like count: below 300 hides the medal, then bronze under 800, silver
		// under 1600, gold under 3200 and platinum at 3200 or more. For example, 850 likes fails
		// the tests for 300 and 800 and stops at 1600, giving silver.
		if (operation.getLiked() < 300)
			imvMedal.setVisibility(View.GONE);
		else if (operation.getLiked() < 800)
			imvMedal.setBackgroundResource(R.drawable.medal_bronze);
		else if (operation.getLiked() < 1600)
			imvMedal.setBackgroundResource(R.drawable.medal_silver);
		else if (operation.getLiked() < 3200)
			imvMedal.setBackgroundResource(R.drawable.medal_gold);
		else
			imvMedal.setBackgroundResource(R.drawable.medal_platinum);

        // With no avatar name there is nothing to load, so the spinner is hidden at once;
        // otherwise it stays until Picasso reports either success or error.
        if (!TextUtils.isEmpty(user.getAvatar())) {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    prgAvatar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    prgAvatar.setVisibility(View.GONE);
                }
            };
            String url = DeviceDB.getInstance(getActivity()).getImageUrl() + user.getAvatar();
            // The URL is the image base from DeviceDB plus the stored avatar name. NO_CACHE skips
            // the disk cache and goes to the network, so an avatar replaced under the same name
            // shows the server's current image.
            mPicasso.load(url).noFade().networkPolicy(NetworkPolicy.NO_CACHE).into(imgAvatar, callback);
        }
        else {
            prgAvatar.setVisibility(View.GONE);
        }
		tvShift.setText(OperationDB.getInstance(getActivity()).getShift().getName());

		Vehicle vehicle = OperationDB.getInstance(getActivity()).getVehicle();
		tvCarType.setText(vehicle.getType());
		tvPlateNumber.setText(vehicle.getPlateNumber());
		
		// The button is only ever made visible here; when no password is required it keeps the
		// visibility the layout gives it.
		if (DeviceDB.getInstance(getActivity()).isPasswordRequire())
			btnChangePass.setVisibility(View.VISIBLE);
	}
	
	@OnClick(R.id.llShiftProfile)
	void onShiftClick() {
		startActivity(ShiftActivity.class);
	}
	
	@OnClick(R.id.btnChangePass) 
	void onChangePassClick() {
		startActivity(ChangePasswordActivity.class);
	}
	
	@OnClick(R.id.tbPlateNumber)
	void onPlateClick() {
		// change plateNumber (driver)
		FleetInfoDB fleetInfoDB = FleetInfoDB.getInstance(getActivity());
		// Nothing happens when the fleet does not allow plate changes. With the flag set, an
		// active booking blocks the change and shows a toast instead.
		if (fleetInfoDB.isPlateClickable()) {
			if (BookDB.getInstance(getActivity()).getBooking() == null) {
				Intent i = new Intent(getActivity(), PlateNumberActivity.class);
				// CLEAR_TOP closes any activities above an existing PlateNumberActivity in the
				// task rather than stacking another copy on top of them.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("from", 2);
				startActivity(i);
			}
			else {
				Messages.showToast(getActivity(), R.string.have_job, false);
			}
		}
	}
	
	@Subscribe
	public void onPlateNumberResult (PlateNumber plate) {
		tvPlateNumber.setText(plate.getPlateNumber());
		tvCarType.setText(plate.getType().getName());
	}
	
	@OnClick({R.id.imvAvatarEditProfile, R.id.rvImage})
	void onEditAvatarClick() {
		AlertDialog.Builder builder = Messages.getBuilder(getActivity());
		builder.setItems(R.array.edit_avatar, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped item's position in R.array.edit_avatar: 0 starts the camera,
				// 1 the gallery picker, and any other position does nothing.
				switch (which) {
                    case 0:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // uri is stored before the camera starts because onActivityResult reads
                        // this field back to find the photo. If it is null, the later
                        // CAPTURE_PHOTO result is ignored.
                        uri = getOutputMediaFileUri();
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intent, CAPTURE_PHOTO);
                        break;
                    case 1:
                        Intent intent2 = new Intent();
                        intent2.setType("image/*");
                        intent2.setAction(Intent.ACTION_PICK);
                        // A failure to start the picker is only printed, and no PICK_PHOTO result
                        // follows.
                        try {
                            startActivityForResult(Intent.createChooser(intent2,
                                    "Select Picture"), PICK_PHOTO);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
			}
		}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button carries the cancel label and only dismisses the dialog.
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	private Uri getOutputMediaFileUri () {
		File mediaFile = getOutputMediaFile();
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
	
	private File getOutputMediaFile () {
	    // Saves under the public DCIM/Camera folder and creates it on first use. A failed mkdirs
	    // returns null, which getOutputMediaFileUri passes on as a null Uri.
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_DCIM), "Camera");
	    /**Create the storage directory if it does not exist*/
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            return null;
	        }
	    }
	    /**Create a media file name*/
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
	    // The name is IMG_ plus a yyyyMMdd_HHmmss stamp and .jpg. Locale.ENGLISH keeps the stamp
	    // in ASCII digits whatever the device locale is. Two captures within the same second get
	    // the same name.
	    return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed returns from any of the three activities are dropped without a
		// message.
		if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                /**Capture image*/
                case CAPTURE_PHOTO:
                    if (uri != null) {
                        cropCapturedImage(uri);
                    }
                    break;

                /**Crop image*/
                case CROP_PHOTO:
                    if (data != null && data.hasExtra("data")) {
                        // The bytes arrive in the "data" extra because cropCapturedImage asks for
                        // return-data. They feed two uses: a decoded Bitmap kept for display after
                        // success, and a Base64 string for the upload.
                        byte[] byteData = data.getByteArrayExtra("data");
                        mAvatarBitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);

                        String base64 = Base64.encodeBytes(byteData);
                        // The progress message opened here is closed by onSocketResponse when a
                        // socket reply arrives.
                        Messages.showProgress(getActivity());
                        JSONObject jsonObject = ServiceUtil.getJSONUpdatePassengerInfo(base64);
                        callSocket(new RequestEvent(jsonObject, "editProfile", this));
                    }
                    break;
                case PICK_PHOTO:
                    if (data != null && data.getData() != null) {
                        // Both branches send the picked content Uri to the crop. The Photos
                        // content Uri is parsed again from its own string form before it is passed
                        // on.
                        if (data.getData().toString().startsWith("content://com.google.android.apps.photos.content")) {
                            Uri imageUri = Uri.parse(data.getData().toString());
                            cropCapturedImage(imageUri);
                        }
                        else
                            cropCapturedImage(data.getData());
                    }
                    break;
            }
        }
	}
	
	@Override
	public void onSocketResponse(String action, Object response) {
		// The progress message is closed before dispatch, for every action; only "editProfile" is
		// handled further.
		Messages.closeMessage();
		switch (action) {
		case "editProfile":
		    onEditProfileResponse(response);
			break;
		}
	}

	private void onEditProfileResponse(Object response) {
	    // Replies that are not a JSONObject are ignored, and a missing key is only printed, so in
	    // those cases no toast appears and the avatar stays as it was.
	    if (response instanceof JSONObject) {
            JSONObject object = (JSONObject) response;
            try {
                String returnCode = object.getString("returnCode");
                switch (returnCode) {
                    case "200":
                        // The image swap is posted through runOnUiThread, while the cache
                        // invalidation and the stored avatar name below run on whichever thread
                        // delivered the reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgAvatar.setImageBitmap(mAvatarBitmap);
                            }
                        });
                        String avatarName = object.getJSONObject("response").getString("avatar");
                        String url = DeviceDB.getInstance(getActivity()).getImageUrl() + avatarName;
                        // Dropping any cached copy under the new URL makes the next init load
                        // fetch the new image.
                        mPicasso.invalidate(url);
                        UserInfoDB.getInstance(getActivity()).updateAvatar(avatarName);
                        break;
                    default:
                        Messages.showToast(getActivity(), R.string.update_profile_fail, false);
                        break;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	public void cropCapturedImage(Uri picUri) {
		// crop with the in-app CropActivity
	    Intent cropIntent = new Intent(getActivity(), CropActivity.class);
	    // indicate image type and Uri
	    cropIntent.setDataAndType(picUri, "image/*");
	    // set crop properties here
	    cropIntent.putExtra("crop", "true");
	    // indicate aspect of desired crop
	    cropIntent.putExtra("aspectX", 1);
	    // Equal aspect values ask for a square crop.
	    cropIntent.putExtra("aspectY", 1);
	    // indicate output X and Y
	    cropIntent.putExtra("outputX", 96);
	    cropIntent.putExtra("outputY", 96);

	    // retrieve data on return
	    cropIntent.putExtra("noFaceDetection", true);
	    // return-data asks the crop to put the cropped bytes in the "data" extra, which the
	    // CROP_PHOTO case reads.
	    cropIntent.putExtra("return-data", true);
	    // start the activity - we handle returning in onActivityResult
        try {
	        // If CropActivity cannot be started, the exception is only printed and the avatar
	        // change ends here.
	        startActivityForResult(cropIntent, CROP_PHOTO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
}
