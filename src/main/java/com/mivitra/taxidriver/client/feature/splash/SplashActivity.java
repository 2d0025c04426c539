/*
 * Startup screen that routes the driver onward once GPS is available. onResume, or onGPSEnable
 * when GPS comes on later, posts mSplash after 3 seconds; mSplash verifies the stored fleet id on
 * a background task and then opens sign-in or starts QUPService. onPause cancels the pending post.
 * Socket replies then reach onSocketResponse, whose returnCode picks the next screen: update,
 * plate selection, the main screen, sign-in, or a closing dialog. The network-error dialogs
 * reconnect by sending a CONNECT event that names this activity as listener, so their outcome
 * flows back into the same switch.
 */
package com.mivitra.taxidriver.client.feature.splash;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.FleetResponse;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.network.QUPWebServiceApi;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.mivitra.taxidriver.library.util.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class SplashActivity extends DriverActivity {

    /**
     * Main-looper handler shared by onResume, onGPSEnable and the retry button, all of which post
     * mSplash; onPause removes any pending post.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable mSplash = new Runnable() {
        @Override
        public void run() {
            // The fleet check runs inside an AsyncTask so the DeviceDB reads and request setup
            // stay off the main thread; each run of mSplash starts a new task.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // With no stored fleet id, verification is skipped and QUPService is started
                    // straight away.
                    if (!TextUtils.isEmpty(DeviceDB.getInstance(SplashActivity.this).getFleetId())) {
                        QUpRestAdapter restAdapter = new QUpRestAdapter();
                        restAdapter.setEndpoint(DeviceDB.getInstance(SplashActivity.this).getServer());
                        // Responses are decoded with lower_case_with_underscores field naming, and
                        // FleetResponse itself is handled by its own type adapter.
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                        gsonBuilder.registerTypeAdapter(FleetResponse.class, new FleetResponse.FleetResponseTypeAdapter());
                        restAdapter.setConverter(new GsonConverter(gsonBuilder.create()));
                        QUPWebServiceApi webServiceApi = restAdapter.build().create(QUPWebServiceApi.class);
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("fleetId", DeviceDB.getInstance(SplashActivity.this).getFleetId());
                        // Posts the stored fleet id under the fleetId key, the same body the fleet
                        // code screen sends.
                        webServiceApi.verifyFleetCode(hashMap, new Callback<FleetResponse>() {
                            @Override
                            public void success(FleetResponse fleetResponse, Response response) {
                                if (fleetResponse.getReturnCode() == 200) {
                                    UserInfo userInfo = UserInfoDB.getInstance(SplashActivity.this).getDriverInfo();
                                    // Compares the stored password requirement with the server's
                                    // before overwriting it. For example, stored false and server
                                    // true counts as a change, so sign-in opens with password
                                    // true; on the next launch both values match, and the service
                                    // path is taken if driver info exists.
                                    boolean isPasswordChanged = DeviceDB.getInstance(SplashActivity.this).isPasswordRequire() != fleetResponse.isPassword();
                                    DeviceDB.getInstance(SplashActivity.this).addPasswordSetting(fleetResponse.isPassword());
                                    if (userInfo == null || isPasswordChanged) {
                                        Intent myIntent = new Intent(SplashActivity.this, SignInActivity.class);
                                        myIntent.putExtra("password", fleetResponse.isPassword());
                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(myIntent);
                                    } else {
                                        // Known driver with an unchanged password rule: the
                                        // background service is started with startByUser set
                                        // instead of opening a screen here.
                                        Intent myIntent = new Intent(SplashActivity.this, QUPService.class);
                                        myIntent.putExtra("startByUser", true);
                                        startService(myIntent);
                                    }
                                } else {
                                    // A non-200 code only shows a toast; nothing is re-posted, so
                                    // the splash stays until the activity is resumed again.
                                    Messages.showToast(SplashActivity.this, R.string.error_input_fleet_code_invalid, false);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // On a request failure the driver can close the splash or retry,
                                // which re-posts mSplash after one second.
                                Messages.showMessageConfirm(SplashActivity.this, R.string.error_connection, R.string.cancel, R.string.try_again, new Messages.Listener() {
                                    @Override
                                    public void onClick() {
                                        finish();
                                    }
                                }, new Messages.Listener() {
                                    @Override
                                    public void onClick() {
                                        handler.postDelayed(mSplash, 1000);
                                    }
                                });
                            }
                        });
                    } else {
                        Intent myIntent = new Intent(SplashActivity.this, QUPService.class);
                        myIntent.putExtra("startByUser", true);
                        startService(myIntent);
                    }
                    return null;
                }
            }.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Another screen is already running: bring it back instead of showing the splash
        if (getInstance() != null) {
            // RequestActivity and other SplashActivity instances are excluded, so with either of
            // them as the current instance the splash carries on.
            if (!(getInstance() instanceof RequestActivity) && !(getInstance() instanceof SplashActivity)) {
                // A destroyed screen is relaunched from its own intent; a live one is left as is,
                // and the splash finishes in both cases.
                if (getInstance().getState() == ACTIVITY_STATE_DESTROY)
                    startActivity(getInstance().getIntent());
                finish();
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.splash_activity;
    }

    @Override
    protected void onGPSEnable() {
        super.onGPSEnable();
        // GPS was just switched on, so the same 3 second delay as onResume is scheduled.
        handler.postDelayed(mSplash, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Without the GPS provider nothing is scheduled; the requirement dialog is shown and
        // onGPSEnable takes over once GPS is on.
        if (!isGPSProvider()) {
            Messages.showGPSRequire(this);
        } else {
            handler.postDelayed(mSplash, 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a post that has not yet run is removed; a task or verification request already
        // started still completes and can navigate.
        handler.removeCallbacks(mSplash);
    }

    /**
     * Asks the socket layer to close the connection; called first by every non-success return code
     * below except -1.
     */
    private void disconnect() {
        RequestEvent event = new RequestEvent();
        event.setMode(RequestEvent.DISCONNECT);
        callSocket(event);
    }

    /**
     * data is cast to JSONObject, and its returnCode chooses the route. Codes not listed, such as
     * 3 or 5, do nothing, and a missing key only prints the JSONException.
     */
    @Override
    public void onSocketResponse(String action, Object data) {
        try {
            int returnCode = ((JSONObject)data).getInt("returnCode");
            switch (returnCode) {
                case 1:
                    Log.d(TAG, "onSocketResponse");
                    String currentRev = ((JSONObject)data).getString("currentRev");
                    // The update screen opens, with from set to 2, when NumberUtil.isOlderVersion
                    // holds for currentRev against 2.14.0 and DeviceDB has no update reminder
                    // recorded; otherwise the plate check decides the next screen.
                    if (NumberUtil.isOlderVersion(currentRev, "2.14.0") && !DeviceDB.getInstance(this).isUpdateAppReminded()) {
                        Intent updateActivity = new Intent(this, UpdateActivity.class);
                        updateActivity.putExtra("from", 2);
                        updateActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(updateActivity);
                        finish();
                    } else {
                        // With no plate number stored, plates for the current vehicle type are
                        // requested over the socket and saved before SelectCarActivity opens.
                        if (TextUtils.isEmpty(OperationDB.getInstance(this).getPlateNumber())) {
                            RequestEvent eventPlate = new RequestEvent(OperationDB.getInstance(this).getVehicle().getType(), "getPlateByType", new QUpListener() {
                                @Override
                                public void onSocketResponse(String action, Object message) {
                                    Gson gson = new Gson();
                                    // The TypeToken keeps the generic List<PlateNumber> type that
                                    // Gson needs, since a plain class literal would lose the
                                    // element type.
                                    List<PlateNumber> listPlates = gson.fromJson(message.toString(), new TypeToken<List<PlateNumber>>() {}.getType());
                                    OperationDB.getInstance(SplashActivity.this).addPlateNumbers(listPlates);
                                    startActivity(SelectCarActivity.class);
                                    finish();
                                }

                                // A network error while fetching plates falls back to the
                                // reconnect dialog.
                                @Override
                                public void onRequestNetworkError() {
                                    showMessageNetworkError();
                                }
                            });
                            callSocket(eventPlate);
                        } else {
                            // A plate is already stored, so the main screen opens directly with
                            // FragmentEvent(1) as its event extra.
                            Intent main = new Intent(this, QUpMainActivity.class);
                            main.putExtra("event", new FragmentEvent(1));
                            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(main);
                            finish();
                        }
                    }
                    break;
                case 0:
                    disconnect();
                    // Dialogs in these cases are shown through runOnUiThread, so they land on the
                    // main thread whatever thread delivers the response; confirming closes the
                    // splash.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Messages.showMessage(SplashActivity.this, R.string.server_unavailable, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    finish();
                                }
                            });
                        }
                    });
                    break;
                // Codes 2 and 9 wipe the stored user info; the stored fleet id then decides
                // between entering a fleet code again and going straight to sign-in.
                case 2:
                case 9:
                    disconnect();
                    QUPService.clearAllUserInfo(this);
                    String fleetId = DeviceDB.getInstance(this).getFleetId();
                    if (TextUtils.isEmpty(fleetId)) {
                        startActivity(FleetCodeActivity.class);
                    } else {
                        startActivity(SignInActivity.class);
                    }
                    finish();
                    break;
                case -1:
                    // Code -1 does not disconnect first; the dialog offers to cancel or reconnect.
                    showMessageNetworkError();
                    break;
                case 4:
                    disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Messages.showMessage(SplashActivity.this, R.string.error_sign_not_operation, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    finish();
                                }
                            });
                        }
                    });
                    break;
                case 6:
                    disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Messages.showMessage(SplashActivity.this, R.string.server_maintenance, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    finish();
                                }
                            });
                        }
                    });
                    break;
                case 7:
                    disconnect();
                    // Code 7 opens the update screen with no from extra, unlike the update branch
                    // under code 1.
                    startActivity(UpdateActivity.class);
                    finish();
                    break;
                case 8:
                    disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Messages.showMessage(SplashActivity.this, R.string.user_inactivated, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    finish();
                                }
                            });
                        }
                    });
                    break;
                case 10:
                    disconnect();
                    // Code 10 shows the server's own msg text; if msg is missing, getString throws
                    // and the catch below leaves the splash open after disconnecting.
                    final String msg = ((JSONObject)data).getString("msg");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Messages.showMessage(SplashActivity.this, msg, new Messages.Listener() {
                                @Override
                                public void onClick() {
                                    finish();
                                }
                            });
                        }
                    });
                    break;
                case 11:
                    disconnect();
                    // Code 11 records that a password is now required and opens sign-in asking for
                    // it; the splash is not finished in this branch.
                    DeviceDB.getInstance(this).addPasswordSetting(true);
                    Intent myIntent = new Intent(this, SignInActivity.class);
                    myIntent.putExtra("password", true);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by code -1 and by a failed plate request: cancel disconnects and then finishes, while
     * retry rebuilds the authorise JSON from the stored driver info and sends CONNECT with this
     * activity as listener.
     */
    private void showMessageNetworkError() {
        Messages.showMessageConfirm(SplashActivity.this, R.string.error_connection, R.string.cancel, R.string.try_again, new Messages.Listener() {
            @Override
            public void onClick() {
                disconnect();
                finish();
            }
        }, new Messages.Listener() {
            @Override
            public void onClick() {
                UserInfo userInfo = UserInfoDB.getInstance(SplashActivity.this).getDriverInfo();
                JSONObject objAuthorise = ServiceUtil.getJSONAuthorise(userInfo, SplashActivity.this);
                RequestEvent event = new RequestEvent(objAuthorise, SplashActivity.this);
                event.setMode(RequestEvent.CONNECT);
                callSocket(event);
            }
        });
    }

    /**
     * Offers the same retry as showMessageNetworkError, but cancel only finishes, without sending
     * a disconnect first.
     */
    @Override
    public void onRequestNetworkError() {
        Messages.showMessageConfirm(SplashActivity.this, R.string.error_connection, R.string.cancel, R.string.try_again, new Messages.Listener() {
            @Override
            public void onClick() {
                finish();
            }
        }, new Messages.Listener() {
            @Override
            public void onClick() {
                UserInfo userInfo = UserInfoDB.getInstance(SplashActivity.this).getDriverInfo();
                JSONObject objAuthorise = ServiceUtil.getJSONAuthorise(userInfo, SplashActivity.this);
                RequestEvent event = new RequestEvent(objAuthorise, SplashActivity.this);
                event.setMode(RequestEvent.CONNECT);
                callSocket(event);
            }
        });
    }
}
