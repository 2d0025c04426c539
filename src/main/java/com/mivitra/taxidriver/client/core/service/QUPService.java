/*
 * Keeps one socket.io connection to the dispatch server and a fused-location stream alive in a
 * bound, sticky Android service, and feeds both into the local databases, the Otto bus and the
 * activities. connect() builds a fresh socket with permanent handlers for server-pushed events;
 * the first connect event runs registration() (then getAllUserInfo() and getListMyTrips()), and
 * later ones run reAuthorize(). Requests go through the callSocket variants, which add a one-shot
 * listener named after the action, emit the payload and may arm a 20 s timeout kept in longTimers.
 * Job offers are queued in mQueuesNow and mQueuesRV so one RequestActivity shows at a time;
 * callRemoveQueue() advances them. isAuthenticate gates most sends and drops to false on every
 * disconnect.
 */
package com.mivitra.taxidriver.client.core.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.model.LatLng;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetFareDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.model.fleet.FleetFare;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.Mail;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.library.util.DeviceUtil;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Bus;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection and location callbacks itself, so the GoogleApiClient
 * built in onCreate() reports straight back to this object and fixes arrive in
 * onLocationChanged().
 */
public class QUPService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Each ACTION_ value is used as a socket event name, either emitted by a request method,
     * listened for as a server push in connect(), or both; the request methods also send the name
     * as the second element of the emitted array.
     */
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_REQUEST_JOB = "rqJob";
    public static final String ACTION_DUPLICATED_ACCOUNT = "duplicatedAccount";
    public static final String ACTION_UPDATE_DESTINATION_PSG = "updateDestinationPsg";
    public static final String ACTION_SEND_MESSAGE = "chat";
    public static final String ACTION_EDIT_PROFILE = "editProfile";
    public static final String ACTION_CHANGE_PASSWORD = "changePassword";
    public static final String ACTION_BOOK_IN = "bookIn";
    public static final String ACTION_GET_LIST_RECEIPT = "listTicketsByUserAndStatus";
    public static final String ACTION_UPDATE_DESTINATION = "updateBDestination";
    public static final String ACTION_START_TRIP = "startTrip";
    public static final String ACTION_PICK_UP_JOB = "pickup";
    /**
     * ACTION_COMPLETE_CC and ACTION_COMPLETE hold the same event string, so the "complete"
     * listener in connect() and the "complete" case in callSocketWithoutOn() refer to one event
     * name.
     */
    public static final String ACTION_COMPLETE_CC = "complete";
    public static final String ACTION_CANCEL_JOB = "cancel";
    public static final String ACTION_ACCEPT_JOB = "accept";
    public static final String ACTION_NO_SHOW = "noShow";
    public static final String ACTION_GET_TICKET_DETAIL = "ticketDetail";
    /**
     * Event used for sending coordinate arrays of latitude, longitude and, during an active
     * booking, the book id; see updateDriverLocation() and onLocationChanged().
     */
    public static final String ACTION_UPDATE_LOCATION = "f1";
    public static final String ACTION_RATING = "rating";
    public static final String ACTION_ARRIVE_JOB = "arrive";
    public static final String ACTION_COMPLETE = "complete";
    public static final String ACTION_REQUEST_JOB_PRE = "rqJobPre";
    public static final String ACTION_BOOK_OFF = "bookOff";
    public static final String ACTION_EDIT_BOOK_CC = "editBooking";
    public static final String ACTION_ACK = "ack";
    public static final String ACTION_ACCEPT_PRE = "acceptPre";
    public static final String ACTION_DENY_JOB = "deny";
    public static final String ACTION_CANCEL_RESULT = "cancelResult";
    public static final String ACTION_COMPLETE_RESULT = "completeResult";
    public static final String ACTION_DROP_OFF_JOB = "drop";
    public static final String ACTION_GET_REPORT = "reportReceiptPagination";
    public static final String ACTION_LOG_OUT = "logout";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_NEW_INBOX = "newInbox";
    public static final String ACTION_AGREEMENT = "agreement";
    public static final String ACTION_DO_ANY_THING = "doAnything";
    public static final String ACTION_SERVER_MSG = "serverMsg";
    public static final String ACTION_ACCEPTED = "accepted";
    public static final String ACTION_INCIDENT = "incident";
    public static final String ACTION_END_SHIFT = "endShift";
    public static final String ACTION_BUSY = "busy";
    public static final String ACTION_FORCE_UPDATE = "forceUpdate";
    public static final String ACTION_GET_INBOX = "getListInbox";
    public static final String ACTION_READ_INBOX = "readInbox";
    public static final String ACTION_DELETE_INBOX = "deleteListInbox";
    public static final String ACTION_SEND_EMAIL = "sendMailApp";
    public static final String ACTION_GET_ZIPCODE_VISIBILITY = "isShowZipCode";
    public static final String ACTION_PLATE_BY_TYPE = "getPlateByType";
    public static final String ACTION_UPDATE_PLATE_BY_ID = "setPlate";
    public static final String ACTION_DRIVER_INFO = "getDriverInfo";
    public static final String ACTION_GET_MY_TRIPS = "getMyTrips";
    public static final String ACTION_CAB_HAILING = "cabHailing";
    public static final String ACTION_GET_BRAINTREE_CLIENT_TOKEN = "getBraintreeClientToken";
    public static final String ACTION_GET_ICON_MAP = "getIconOnMap";
    public static final String ACTION_GET_PHONE = "getMaskedPhoneNumber";

    /**
     * Location request tuning: updates about every 700 ms, never faster than 500 ms, and only
     * after 3 m of movement; SMALLEST_DISPLACEMENT is reused as the minimum move in
     * onLocationChanged().
     */
    private final long UPDATE_INTERVAL = 700;
    private final int SMALLEST_DISPLACEMENT = 3;
    private final long FASTEST_INTERVAL = 500;

    /**
     * onLocationChanged() ignores fixes 5000 ms old or older, and treats a jump of more than 700 m
     * from the previous accepted fix as suspect until three arrive in a row.
     */
    private static final int SMALLEST_AGE_LOCATION = 5000;
    private static final int LARGEST_DISPLACEMENT = 700;

    /**
     * Handed to every bound client by onBind(); LocalService.getService() gives direct access to
     * this service object.
     */
    private final IBinder mIBinder = new LocalService();
    private GoogleApiClient mGoogleApiClient;

    /**
     * Built once and reused by every onConnected() call, so a reconnect of the Play services
     * client requests updates with the same settings.
     */
    private final LocationRequest mLocationRequest = LocationRequest.create()
            .setFastestInterval(FASTEST_INTERVAL)
            .setInterval(UPDATE_INTERVAL)
            .setSmallestDisplacement(SMALLEST_DISPLACEMENT)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private final String TAG = QUPService.class.getSimpleName();

    // Queue
    private final HashMap<String, Integer> requestChatStack = new HashMap<>();
    /**
     * Offers that carry a pickup time. The value is 0 while the offer waits in the queue and
     * becomes the System.currentTimeMillis() at which it was shown, which onRequestJob() uses to
     * work out how long the shown offer still has left.
     */
    private final HashMap<Book, Long> mQueuesRV = new HashMap<>();
    /**
     * Offers with no pickup time; the one on screen stays in the set until callRemoveQueue()
     * removes it.
     */
    private final Set<Book> mQueuesNow = new HashSet<>();


    /**
     * Counts consecutive fixes that jumped more than LARGEST_DISPLACEMENT; reset to 0 whenever a
     * fix is accepted.
     */
    private int numOfLargestLocation = 0;
    /**
     * Three separate anchors: previousLocation for the noise filter, previousLocationSent for the
     * 7 m send threshold and previousLocationTracked for the 20 m trip-track threshold.
     */
    private Location previousLocation, previousLocationSent, previousLocationTracked;

    /**
     * Set before a logout, duplicate-account event, kick-out or server-message logout so the
     * disconnect that follows is not posted to the bus as a lost connection; the disconnect
     * handler clears it again, and so does a failed logout.
     */
    private boolean isLogout;

    /**
     * Keyed by action name; the null key holds the timeout for "complete" and timed-out "cancel"
     * requests, which completeResult and cancelResult cancel. All access goes through methods
     * synchronized on this service.
     */
    private final HashMap<String, Timer> longTimers = new HashMap<>();
    /**
     * One Timer thread runs every chat-ack timeout task; it is cancelled in onDestroy(), which
     * drops any pending checks.
     */
    private final Timer chatTimer = new Timer();
    /**
     * Coordinates that testBugGPS() replays through onLocationChanged(); lat and lng are read
     * pairwise by index.
     */
    private double lat[] = {47.614514};
    private double lng[] = {-122.348303};

    /**
     * True after a registration success, any reAuthorize() reply or acceptLicence(); set to false
     * on disconnect. callSocket(), callSocketWithoutError() and callSocketWithoutOn() do nothing
     * but report an error while it is false.
     */
    private boolean isAuthenticate;
    /**
     * Both fields are filled by the object graph in onCreate(), so they are null until then.
     */
    @Inject
    protected Bus mBus;
    @Inject
    protected QUpNotificationManager mNotificationManager;


    /**
     * Kept from the last successful registration reply so acceptLicence() can still finish the
     * sync with getAllUserInfo() after the agreement prompt.
     */
    private UserInfo loginInfo;
    private RVSSetting rvsSetting;
    /**
     * True while a caller-started connect is pending: the first connect event then runs
     * registration() and clears it, and a disconnect or connect error before that reports
     * returnCode -1 to the caller instead of reconnecting quietly.
     */
    private boolean isForeConnect;

    /**
     * Replaced by a new socket each time connect() runs while disconnected, so listeners added to
     * the old socket do not carry over.
     */
    private Socket socket;
    //fore run service
    private NotificationManager mNM;

    //for fore run service
    private Method mSetForeground;
    /**
     * Reflection handles looked up in onCreate(): startForeground and stopForeground when the
     * platform has them, setForeground as the fallback otherwise.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every compat call; each call overwrites the slots before invoking.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    /**
     * Guards the one-time object-graph injection in onCreate().
     */
    private boolean mInjected;
    /**
     * Set in onCreate(), onBind() and onRebind() and not cleared in this class, so getInstance()
     * returns null only before the first of those runs.
     */
    private static QUPService instance;
    /**
     * Revision string returned to callers with returnCode 1; registration() overwrites it with the
     * server's "currentRev".
     */
    private String currentRev = "2.14.0";

    /**
     * Gives socket a non-null value so the connected() checks in the request methods work before
     * connect() runs; connect() replaces it with a socket for the server stored in DeviceDB.
     */
    public QUPService() {
        super();
        try {
            socket = IO.socket("https://dispatch.example:443");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static QUPService getInstance(){
        return instance;
    }

    /**
     * Wipes seven local stores: user, operation, receipts, books, fleet fare, fleet info and RVS
     * settings. DeviceDB is not cleared, so server address, image URL, password setting and last
     * known location survive a logout or kick-out.
     */
    public static void clearAllUserInfo(Context context){
        UserInfoDB.getInstance(context).clear();
        OperationDB.getInstance(context).clear();
        ReceiptDB.getInstance(context).clear();
        BookDB.getInstance(context).clear();
        FleetFareDB.getInstance(context).clear();
        FleetInfoDB.getInstance(context).clear();
        RVSSettingDB.getInstance(context).clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        instance = QUPService.this;
        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        instance = QUPService.this;
        super.onRebind(intent);
    }

    /**
     * Sends the login payload and turns the reply into stored state. The reply listener is added
     * before the emit so it cannot miss a fast reply, and it removes itself on the first reply; no
     * timeout is armed here. obj must be a JSONObject with a "deviceToken", else the JSONException
     * is caught and callBack never hears back. Without a connection the caller gets
     * onRequestNetworkError() at once.
     */
    public void registration(final Object obj, final String action, final QUpListener callBack) {
        if (socket.connected()) {
            socket.on(action, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Removing the listener first makes it one-shot, so a later push under the
                    // same event name does not rerun the login flow.
                    socket.off(action);
                    JSONObject object = (JSONObject) args[0];
                    Log.i(TAG, "RECEIVE: registration " + object.toString());
                    try {
                        int returnCode = object.getInt("returnCode");
                        // Only returnCode 1 is a successful login; any other reply object is
                        // passed to the caller unchanged.
                        if (returnCode == 1) {
                            Gson gson = new Gson();
                            //register to server success
                            loginInfo = gson.fromJson(object.getJSONObject("info").toString(), UserInfo.class);
                            JSONObject loginObject = (JSONObject) obj;
                            // The server's user info is completed with the device token and, when
                            // the login payload had one, the password, so these can be stored with
                            // the driver record later.
                            loginInfo.setDeviceToken(loginObject.getString("deviceToken"));
                            if(loginObject.has("password")){
                                loginInfo.setPassword(loginObject.getString("password"));
                            }
                            rvsSetting = gson.fromJson(object.getJSONObject("rvsSetting").toString(), RVSSetting.class);
                            currentRev = object.getString("currentRev");

                            String imagesUrl = null;
                            if(object.has("imagesUrl")){
                                imagesUrl = object.getString("imagesUrl");
                            }
                            boolean passwordSetting = false;
                            try{
                                // A missing "loginPw" or "driver" throws inside this inner try,
                                // which leaves passwordSetting false rather than aborting the
                                // login.
                                if(object.getJSONObject("loginPw").getBoolean("driver")){
                                    passwordSetting = true;
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            DeviceDB.getInstance(QUPService.this).addPasswordSettingAndImageUrl(imagesUrl, passwordSetting);

                            if(object.has("operation")){
                                JSONObject operation = object.getJSONObject("operation");
                                if(operation.has("currentBook")){
                                    JSONObject bookObject = operation.getJSONObject("currentBook");
                                    // An empty currentBook object means no trip in progress, in
                                    // which case a driver whose status is bookIn has any stored
                                    // bookings and receipts removed.
                                    if(bookObject.length() > 0){
                                        Gson gsonBook = new GsonBuilder()
                                                .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                                                .create();
                                        Book book = gsonBook.fromJson(bookObject.toString(), new TypeToken<Book>() {}.getType());

                                        // The stored booking gets its status from the operation,
                                        // and all older books are cleared first so BookDB holds
                                        // just the server's current trip.
                                        if(book != null){
                                            //save book
                                            book.setStatus(operation.getString("status"));
                                            //remove old books
                                            BookDB.getInstance(QUPService.this).clearBook();
                                            BookDB.getInstance(QUPService.this).addBook(book);
                                        }
                                    }else{
                                        //if there is no currentBook and the driver is booked in, clear DB
                                        if(operation.getString("status").equals(ACTION_BOOK_IN)){
                                            BookDB.getInstance(QUPService.this).clear();
                                            ReceiptDB.getInstance(QUPService.this).clear();
                                        }
                                    }

                                    Operation opStatus = new Operation();
                                    opStatus.setStatus(operation.getString("status"));
                                    //update driver's status
                                    OperationDB.getInstance(QUPService.this).updateStatusDriver(opStatus.getStatus());
                                }

                                if(operation.has("vehicle")){
                                    final Vehicle vehicle = new Gson().fromJson(operation.getJSONObject("vehicle").toString(),Vehicle.class);
                                    //save vehicle's info
                                    OperationDB.getInstance(QUPService.this).addVehicle(vehicle);
                                }
                            }
                            // A missing local RVS setting means no full sync has happened since
                            // install or since clearAllUserInfo(). In that case a driver who has
                            // not accepted the agreement gets ACTION_AGREEMENT and the flow stops
                            // before isAuthenticate is set; acceptLicence() continues it.
                            final RVSSetting localRVSSetting = RVSSettingDB.getInstance(QUPService.this).getRVSSetting();
                            if (localRVSSetting == null) {
                                if(!loginInfo.isAgreement()){
                                    callBack.onSocketResponse(ACTION_AGREEMENT, object);
                                    return;
                                }
                                isAuthenticate = true;
                                getAllUserInfo(loginInfo, rvsSetting, callBack);
                            } else {
                                isAuthenticate = true;
                                // A full refresh through getAllUserInfo() runs when the settings
                                // changed or no payment methods are stored; otherwise the new
                                // settings are saved and the caller is answered right away with
                                // returnCode 1 and currentRev.
                                if (rvsSetting.isChanged(localRVSSetting)
                                        || FleetInfoDB.getInstance(QUPService.this).getListPaymentMethod() == null) {
                                    getAllUserInfo(loginInfo, rvsSetting, callBack);
                                } else {
                                    RVSSettingDB.getInstance(QUPService.this).addRVSSetting(rvsSetting);
                                    callBack.onSocketResponse(action, new JSONObject().put("returnCode", returnCode).put("currentRev",currentRev));
                                    updateDriverLocation();
                                }
                            }
                            // Runs after isAuthenticate became true so callSocket() accepts it;
                            // the agreement path returns before reaching here.
                            getListMyTrips();
                        } else {
                            callBack.onSocketResponse(action, object);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Log.i(TAG, "SEND: registration");
            // Every request emits a two-element array of payload and action name; the server ack
            // is only logged.
            socket.emit(action, new Object[]{obj, action}, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    Log.e(TAG, "Ack :" + data);
                }
            });
        }else{
            callBack.onRequestNetworkError();
        }
    }

    /**
     * Fetches the trip list with arguments 20 and 0, parses the reply as a list of Book with
     * Book's type adapter and adds it to BookDB. Network errors and the 20 s timeout are ignored.
     */
    private void getListMyTrips(){
        JSONObject object = ServiceUtil.getJSONGetListTrip(20,0);
        callSocket(object, ACTION_GET_MY_TRIPS, new QUpListener() {
            @Override
            public void onSocketResponse(String action, Object data) {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                        .create();
                List<Book> books =  gson.fromJson(data.toString(),new TypeToken<List<Book>>() {}.getType());
                BookDB.getInstance(QUPService.this).addListBooking(books);
            }

            @Override
            public void onRequestNetworkError() {

            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory :"+ level);
        super.onTrimMemory(level);
    }

    /**
     * Reflective call on this service; any failure is logged and swallowed, so the foreground
     * state can stay unchanged without the caller knowing.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (Exception e) {
            // Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
        }
    }

    /**
     * Uses startForeground(id, notification) when it was found; otherwise calls
     * setForeground(true) and posts the same notification with id itself so it is still shown.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = id;
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }

    /**
     * stopForeground(true) also removes the notification; the fallback cancels notification id
     * first and then clears the foreground flag.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API: cancel the notification, then clear the foreground state.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * Parameter lists passed to getMethod() in onCreate(); they must match the Service method
     * signatures exactly or the lookup throws NoSuchMethodException.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
            boolean.class};

    @Override
    public void onCreate() {
        super.onCreate();
        if (!mInjected) {
            ((DriverApplication) getApplicationContext()).getAppGraph().plus(getModule()).inject(this);
            mInjected = true;
        }
        mBus.register(this);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
        instance = QUPService.this;
        Log.d(TAG, "onCreate");

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
            // getMethod() searches public methods including those inherited from Service, so these
            // lookups resolve against the platform's Service class.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground",
                        mSetForegroundSignature);
            } catch (NoSuchMethodException e1) {
                throw new IllegalStateException(
                        "OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    @NonNull
    protected Object getModule() {
        return new QUpServiceModule();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand: " + flags + " - " + startId);
        UserInfo userInfo = UserInfoDB.getInstance(this).getDriverInfo();
        if(userInfo != null){
            JSONObject obj = ServiceUtil.getJSONAuthorise(userInfo, this);
            boolean startByUser = false;
            if(intent != null){
                startByUser = intent.getBooleanExtra("startByUser", false);
            }
            connect(obj,DriverActivity.getInstance(), startByUser);
        }else{
            try{
                // instanceof is false for null, so nothing is reported when no activity is
                // current.
                if(DriverActivity.getInstance() instanceof SplashActivity){
                    SplashActivity splashActivity = (SplashActivity) DriverActivity.getInstance();
                    splashActivity.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode",2));
                }
            }catch (Exception e){
                Log.e(TAG, "Login loi ");
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mBus.unregister(this);
        Location location = getCurrentLocation();
        if(location != null){
            DeviceDB.getInstance(QUPService.this).addLastKnowLocation(location);
        }
        stopForegroundCompat(R.string.status);
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        disconnect();
        chatTimer.cancel();
        super.onDestroy();
    }

    /**
     * When already connected, no login is sent; with a non-null loginObj and the splash screen
     * current, the caller is told returnCode 1 with the stored currentRev and the location is
     * sent. Otherwise a new socket is created with forceNew and automatic reconnection, every
     * handler is attached and socket.connect() starts the asynchronous connect.
     */
    public void connect(final Object loginObj, final QUpListener callBack, boolean isForeConnect) {
        if (socket.connected()) {
            if(loginObj != null){
                Log.e(TAG, "ACTION_REGISTER: inconnect");
                try{
                    if(DriverActivity.getInstance() instanceof SplashActivity){
                        callBack.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode",1).put("currentRev",currentRev));
                        updateDriverLocation();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            try {
                this.isForeConnect = isForeConnect;
                IO.Options opt = new IO.Options();
                opt.forceNew = true;
                opt.reconnection = true;
                socket = IO.socket(DeviceDB.getInstance(this).getServer(), opt);
                socket.off();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // One-shot connect handler: a caller-started connect logs in with registration(),
            // otherwise stored credentials are re-sent by reAuthorize(). Because the handler
            // removes itself, the "reconnect" listener below is added once per socket and covers
            // automatic reconnections.
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "connected !!!");
                    socket.off(Socket.EVENT_CONNECT);
                    if(QUPService.this.isForeConnect){
                        QUPService.this.isForeConnect = false;
                        registration(loginObj,ACTION_REGISTER, callBack);
                    }else{
                        Log.e(TAG, "EVENT_CONNECT EVENT_RECONNECT !!!");
                        reAuthorize();
                    }
                    socket.on("reconnect", new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            Log.e(TAG, "EVENT_RECONNECT !!!");
                            reAuthorize();
                        }
                    });
                }
            }).on("event", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.e(TAG, "server received data !!!");

                }

            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_DISCONNECT !!!");
                    isAuthenticate = false;
                    if(!isLogout){
                        Log.e(TAG, "EVENT_DISCONNECT !isLogout !!!");
                        mBus.post(new SocketEvent(Socket.EVENT_DISCONNECT));
                    }else{
                        Log.e(TAG, "EVENT_DISCONNECT isLogout !!!");
                        isLogout = false;
                    }
                    if(QUPService.this.isForeConnect){
                        try {
                            disconnect();
                            callBack.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode",-1));
                            Log.e(TAG, "EVENT_DISCONNECT isForeConnect !!!");
                        } catch (JSONException e) {
                            Log.e(TAG, "EVENT_DISCONNECT isForeConnect JSONException !!!");
                            e.printStackTrace();
                        }
                    }
                    Log.e(TAG, "EVENT_DISCONNECT: " + socket.io().reconnection() + " - "+ socket.io().reconnectionAttempts());
                }

            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_ERROR !!!");
                }
            }).on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_MESSAGE !!!");
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                // During a caller-started connect, a connect error ends the attempt: disconnect()
                // removes every listener and closes the socket, so the caller gets a single
                // returnCode -1 and no automatic retries follow.
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_CONNECT_ERROR !!!");
                    if(QUPService.this.isForeConnect){
                        try {
                            disconnect();
                            callBack.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode",-1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_CONNECT_TIMEOUT !!!");
                }
            }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                // Each failed reconnection attempt is reported to the bus as a disconnect.
                @Override
                public void call(Object... args) {
                    mBus.post(new SocketEvent(Socket.EVENT_DISCONNECT));
                    Log.e(TAG, "EVENT_RECONNECT_ERROR !!!");
                }
            }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_RECONNECT_FAILED !!!");
                }
            }).on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_RECONNECT_ATTEMPT !!!");
                }
            }).on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "EVENT_RECONNECTING !!!");
                    mBus.post(new SocketEvent("reconnecting"));
                }
            }).on(ACTION_REQUEST_JOB, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_REQUEST_JOB: " + args[0]);
                    onRequestJob(args[0]);
                }
            }).on(ACTION_REQUEST_JOB_PRE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_REQUEST_JOB_PRE: " + args[0]);
                    onRequestJob(args[0]);
                }
            }).on(ACTION_CANCEL_JOB, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_CANCEL_JOB: " + args[0]);
                    try{
                        JSONObject object = (JSONObject)args[0];
                        sendAckToServer(object.getString("id"));
                        JSONObject bookInfo = object.getJSONObject("info");
                        HandleServerAction.onCancelJob(bookInfo, QUPService.this, mNotificationManager);
                        removeBookCancelOnQueue(bookInfo);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }).on(ACTION_CANCEL_RESULT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_CANCEL_RESULT: " + args[0]);
                    onCancelResult(args[0]);
                }
            }).on(ACTION_SEND_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_SEND_MESSAGE: " + args[0]);
                    onMessageReceiver(args[0]);
                }
            }).on(ACTION_UPDATE_DESTINATION_PSG, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_UPDATE_DESTINATION_PSG: " + args[0]);
                    onUpdateDestinationPsg(args[0]);
                }
            }).on(ACTION_RATING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_RATING: " + args[0]);
                    onRating(args[0]);
                }
            }).on(ACTION_COMPLETE_CC, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_COMPLETE_CC" + args[0]);
                    try{
                        JSONObject object = (JSONObject)args[0];
                        HandleServerAction.onCompleteCC(object.getJSONObject("info"), QUPService.this, mNotificationManager);
                        sendAckToServer(object.getString("id"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }).on(ACTION_INCIDENT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_INCIDENT" + args[0]);
                    try{
                        JSONObject object = (JSONObject)args[0];
                        HandleServerAction.onIncident(object.getJSONObject("info"), QUPService.this, mNotificationManager);
                        sendAckToServer(object.getString("id"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }).on(ACTION_EDIT_BOOK_CC, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_EDIT_BOOK_CC" + args[0]);
                    onEditBookCC(args[0]);
                }
            }).on(ACTION_COMPLETE_RESULT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // "complete" set its timeout under no action (callSocketWithoutOn).
                    cancelTimer(null);
                    Log.e(TAG, "ACTION_COMPLETE_RESULT" + args[0]);
                    // A payment screen in front gets the result directly; otherwise it is posted
                    // on the bus for whichever subscriber is registered.
                    DriverActivity activity = DriverActivity.getInstance();
                    if(activity instanceof InputCCActivity){
                        InputCCActivity inputCCActivity = (InputCCActivity) activity;
                        inputCCActivity.onPaymentComplete(new PaymentCompleteEvent(args[0],PaymentCompleteEvent.FROM_RESULT));
                    }else{
                        mBus.post(new PaymentCompleteEvent(args[0],PaymentCompleteEvent.FROM_RESULT));
                    }
                }
            }).on(ACTION_DUPLICATED_ACCOUNT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_DUPLICATED_ACCOUNT");
                    isLogout = true;
                    mBus.post(new SocketEvent(ACTION_DUPLICATED_ACCOUNT));
                    clearAllUserInfo(QUPService.this);
                }
            }).on(ACTION_ACK, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_ACK");
                    onAck(args[0]);
                }
            }).on(ACTION_NEW_INBOX, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("ACTION_NEW_INBOX",args[0].toString());
                    handlePushNewInbox(args[0]);
                }
            }).on(ACTION_END_SHIFT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_END_SHIFT");
                    onEndShift();
                }
            }).on(ACTION_FORCE_UPDATE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "ACTION_FORCE_UPDATE");
                    onForceUpdate(args[0]);
                }
            }).on(ACTION_CONTINUE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("ACTION_CONTINUE",args[0].toString());
                    JSONObject object = (JSONObject)args[0];
                    try{
                        sendAckToServer(object.getString("id"));
                        HandleServerAction.onContinueBook(object, QUPService.this, mNotificationManager);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }).on(ACTION_ACCEPTED, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("ACTION_ACCEPTED",args[0].toString());
                    JSONObject object = (JSONObject)args[0];
                    try{
                        sendAckToServer(object.getString("id"));
                        onAccepted(object);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }).on(ACTION_DO_ANY_THING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("ACTION_DO_ANY_THING",args[0].toString());
                    JSONObject object = (JSONObject)args[0];
                    try{
                        String action = object.getString("action");
                        object.getString("msg");
                        if(action.equals("kickOut")){
                            isLogout = true;
                            mBus.post(new SocketEvent(ACTION_DO_ANY_THING));
                            clearAllUserInfo(QUPService.this);
                            DeviceDB.getInstance(QUPService.this).addPasswordToggleSetting();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });
            // Connection is asynchronous; the handlers above run on the socket's event thread, not
            // the main thread.
            socket.connect();
        }
    }

    /**
     * Bumps the stored unread inbox count, tells bus subscribers to refresh, and shows a
     * notification whose text is the new_inbox string formatted with the app name.
     */
    private void handlePushNewInbox(Object arg){
        String mes = String.format(getString(R.string.new_inbox), getString(R.string.app_name));
        Inbox inbox = new Gson().fromJson(arg.toString(),Inbox.class);
        RVSSettingDB.getInstance(this).updateInboxNumber(true);
        mBus.post(new InboxEvent());
        mNotificationManager.pushNotificationNewInbox(inbox, mes);
    }

    /**
     * The server's minimum supported revision is compared with the fixed "2.14.0", not with
     * currentRev; when NumberUtil.isOlderVersion returns true, a reconnect SocketEvent with flag
     * true is posted. Any parse error is swallowed.
     */
    private void onForceUpdate(Object arg){
        try{
            Log.d(TAG, "onForceUpdate: " + arg.toString());
            JSONObject object = (JSONObject)arg;
            String minRev = object.getString("minRevSupport");
            if(NumberUtil.isOlderVersion(minRev, "2.14.0")){
                mBus.post(new SocketEvent(Socket.EVENT_RECONNECT, true));
            }
        }catch (final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * isLogout is set before the request so the server's resulting disconnect is not reported as a
     * lost connection. On reply the caller gets null data and then local data is cleared; on
     * failure or the 20 s timeout isLogout is reset.
     */
    public void logOut(final QUpListener callBack){
        isLogout = true;
        JSONObject obj = new JSONObject();
        callSocket(obj, ACTION_LOG_OUT, new QUpListener() {
            @Override
            public void onSocketResponse(String action, Object data) {
                callBack.onSocketResponse(action, null);
                clearAllUserInfo(QUPService.this);
            }

            @Override
            public void onRequestNetworkError() {
                isLogout = false;
                callBack.onRequestNetworkError();
            }
        });
    }

    /**
     * Re-sends the stored credentials with "verifyCode" set to "1" after a reconnect, using a
     * one-shot listener and no timeout. Any reply sets isAuthenticate. returnCode 10 posts the
     * server message, wipes data and disconnects; other codes post a reconnect event flagged when
     * the code is 7 and refresh the trip list. With no stored driver a plain reconnect event is
     * posted and isAuthenticate stays false.
     */
    private void reAuthorize(){
        try{
            UserInfo userInfo = UserInfoDB.getInstance(this).getDriverInfo();
            if(userInfo != null){
                JSONObject obj = ServiceUtil.getJSONAuthorise(userInfo, this);
                obj.put("verifyCode", "1");
                socket.on(ACTION_REGISTER, new Emitter.Listener() {
                    @Override
                    public void call(Object... arg) {
                        socket.off(ACTION_REGISTER);
                        isAuthenticate = true;
                        Log.i(TAG, "EVENT_RECONNECT RECEIVE: " + arg[0].toString());
                        try{
                            JSONObject jsonObject = (JSONObject)arg[0];
                            int returnCode = jsonObject.getInt("returnCode");
                            if(returnCode == 10){
                                Log.e(TAG, "ACTION_SERVER_MSG");
                                isLogout = true;
                                mBus.post(new SocketEvent(ACTION_SERVER_MSG,jsonObject.getString("msg")));
                                clearAllUserInfo(QUPService.this);
                                disconnect();
                            }else{
                                mBus.post(new SocketEvent(Socket.EVENT_RECONNECT, (returnCode == 7)));
                                getListMyTrips();
                            }
                        }catch (Exception e){
                            mBus.post(new SocketEvent(Socket.EVENT_RECONNECT));
                            e.printStackTrace();
                        }
                    }
                });
                Log.i(TAG, "EVENT_RECONNECT SEND");
                socket.emit(ACTION_REGISTER, new Object[]{obj, ACTION_REGISTER}, new Ack() {
                    @Override
                    public void call(Object... arg) {
                        JSONObject data = (JSONObject) arg[0];
                        Log.e(TAG, "EVENT_RECONNECT Ack :" + data);
                    }
                });
            }else{
                mBus.post(new SocketEvent(Socket.EVENT_RECONNECT));
            }
        }catch (Exception we){
            we.printStackTrace();
        }
    }

    /**
     * Only requests with a callback get a timeout. An existing timer for the same action is
     * cancelled first, so repeating a request restarts its 20 s window. On expiry the response
     * listener is removed (skipped for a null action) and the caller gets onRequestNetworkError().
     * Example: sent at t=0 with no reply, at t=20 s the listener is gone and the error callback
     * runs.
     */
    synchronized void setupLongTimeout(final QUpListener callBack, final String action){
        if(callBack != null){
            cancelTimer(action);
            final Timer longTimer = new Timer();
            longTimers.put(action, longTimer);
            longTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(socket != null && action != null){
                        socket.off(action);
                    }
                    callBack.onRequestNetworkError();
                    longTimer.cancel();
                    synchronized (QUPService.this) {
                        // Removing by value rather than by key keeps a newer timer that was stored
                        // under the same action from being dropped by this expired one.
                        longTimers.values().remove(longTimer);
                    }
                }
            }, 20000);
        }
    }

    /**
     * HashMap accepts a null key, so cancelTimer(null) cancels the shared timeout of "complete"
     * and timed-out "cancel".
     */
    private synchronized void cancelTimer(String action){
        Timer longTimer = longTimers.remove(action);
        if(longTimer != null){
            longTimer.cancel();
        }
    }

    /**
     * Stores driver status 2 and posts it, the same status onCancelResult() sets when the server
     * reports the driver is off shift.
     */
    private void onEndShift(){
        OperationDB.getInstance(this).updateStatusDriver(2);
        mBus.post(new Operation(2));
    }

    /**
     * Same flow as callSocket() but only needs a connected socket, for requests made before login.
     * obj must not be null because it is logged with toString().
     */
    public void callSocketWithOutAuthenticate(final Object obj,final String action,final QUpListener callBack){
        if (socket.connected()) {
            socket.on(action, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket.off(action);
                    cancelTimer(action);
                    if(callBack != null){
                        if(args.length > 0){
                            Log.i(TAG, "RECEIVE: " + action + " - " + args[0].toString());
                            callBack.onSocketResponse(action, args[0]);
                        }else{
                            callBack.onSocketResponse(action, null);
                        }
                    }
                }
            });
            Log.i(TAG, "SEND: " + action + ": " + obj.toString());
            // The timeout is armed before the emit so a reply's cancelTimer() always finds it;
            // armed after, a quick reply could leave a timer that later reports a spurious error.
            setupLongTimeout(callBack, action);
            socket.emit(action, new Object[]{obj, action}, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    Log.e(TAG, "Ack :" + data);
                }
            });
        }else{
            if(callBack != null){
                callBack.onRequestNetworkError();
            }

        }
    }

    /**
     * Needs a connected and authenticated socket; otherwise only the callback's
     * onRequestNetworkError() runs. With a null callback no timeout is armed and the reply is
     * consumed and dropped. The listener is removed on the first reply, so concurrent calls with
     * the same action share one response.
     */
    public void callSocket(final Object obj,final String action, final QUpListener callBack){
        if (socket.connected() && isAuthenticate) {
            socket.on(action, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket.off(action);
                    cancelTimer(action);
                    if(callBack != null){
                        if(args.length > 0){
                            Log.i(TAG, "RECEIVE: " + action + " - " + args[0].toString());
                            callBack.onSocketResponse(action, args[0]);
                        }else{
                            callBack.onSocketResponse(action, null);
                        }
                    }
                }
            });
            // obj may be null here, as updateDriverLocation() shows only its non-null case; the
            // null check protects just the log line.
            if(obj != null){
                Log.i(TAG, "SEND: " + action + ": " + obj.toString());
            }
            setupLongTimeout(callBack, action);
            socket.emit(action, new Object[]{obj, action}, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    Log.e(TAG, "Ack :" + data);
                }
            });
        }else{
            if(callBack != null){
                callBack.onRequestNetworkError();
            }
        }
    }

    /**
     * Fire-and-listen without a timeout: when not connected or not authenticated the request is
     * dropped and the callback is not told.
     */
    public void callSocketWithoutError(final Object obj,final String action, final QUpListener callBack){
        if (socket.connected() && isAuthenticate) {
            socket.on(action, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket.off(action);
                    if(callBack != null){
                        if(args.length > 0){
                            Log.i(TAG, "RECEIVE: action : " + action + " - " + args[0].toString());
                            callBack.onSocketResponse(action, args[0]);
                        }else{
                            callBack.onSocketResponse(action, null);
                        }
                    }
                }
            });
            Log.i(TAG, "SEND callSocketWithoutError: " + "action : " + action + " - " + obj.toString());
            socket.emit(action, new Object[]{obj, action}, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    Log.e(TAG, "Ack :" + data);
                }
            });
        }
    }

    /**
     * Emits without adding a response listener; replies come through the permanent handlers in
     * connect(). Only "complete" and a "cancel" whose payload has isTimeout true arm a timeout,
     * under the null key that completeResult or cancelResult cancels. Example: cancel with
     * {"isTimeout":true} and no result in 20 s calls onRequestNetworkError().
     */
    public void callSocketWithoutOn(final Object obj, final String action, final QUpListener callBack) {
        if (socket.connected() && isAuthenticate) {
            Log.i(TAG, "SEND: " + "action : " + action + " - " + obj.toString());

            switch (action){
                case ACTION_COMPLETE:{
                    setupLongTimeout(callBack, null);
                    break;
                }
                case ACTION_CANCEL_JOB:{
                    try{
                        JSONObject object = (JSONObject)obj;
                        if(object.has("isTimeout") && object.getBoolean("isTimeout")){
                            setupLongTimeout(callBack, null);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
            socket.emit(action, new Object[]{obj, action}, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject data = (JSONObject) args[0];
                    Log.e(TAG, "Ack :" + data);
                }
            });
        }else{
            if(callBack != null){
                callBack.onRequestNetworkError();
            }
        }
    }

    /**
     * isAuthenticate is set first because registration() returned before setting it, and
     * callSocket() would otherwise refuse the agreement request. Relies on loginInfo and
     * rvsSetting from that registration; getAllUserInfo() is started straight away without waiting
     * for the agreement reply, whose content is only logged.
     */
    public void acceptLicence(final QUpListener callBack){
        isAuthenticate = true;
        callSocket(new Object(), ACTION_AGREEMENT, new QUpListener() {
            @Override
            public void onSocketResponse(String action, Object data) {
                Log.e(TAG, "" + data);
            }

            @Override
            public void onRequestNetworkError() {
                callBack.onRequestNetworkError();
            }
        });
        try{
            getAllUserInfo(loginInfo, rvsSetting, callBack);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends latitude and longitude of the last fix with no callback, so no timeout. With no fix
     * getCurrentLocation() returns null, the NullPointerException is caught and nothing is sent.
     */
    private void updateDriverLocation(){
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(getCurrentLocation().getLatitude());
            jsonArray.put(getCurrentLocation().getLongitude());
            callSocket(jsonArray, ACTION_UPDATE_LOCATION, null);
        } catch (Exception e) {
            Log.e(TAG,"send location loi :" + e.getMessage());
        }
    }

    /**
     * Two chained requests: driver info, then plate numbers for the operation's vehicle type.
     * Nothing is stored until the plate reply arrives, so a failure in either step leaves the
     * local stores unchanged; RVS settings stay unsaved too, which makes the next registration run
     * the full sync again. Every failure path ends in callBack.onRequestNetworkError().
     */
    private void getAllUserInfo(final UserInfo loginInfo,final RVSSetting rvsSetting, final QUpListener callBack) throws JSONException{
        final JSONObject data = new JSONObject();
        data.put("userId", loginInfo.getUserId());
        data.put("fleetId", loginInfo.getFleetId());
        callSocket(data, ACTION_DRIVER_INFO, new QUpListener() {
            @Override
            public void onSocketResponse(String action, Object data) {
                socket.off(action);
                try {
                    JSONObject object = (JSONObject) data;
                    Gson gsonOperation = new GsonBuilder()
                            .registerTypeAdapter(Operation.class, new Operation.OperationTypeAdapter())
                            .create();
                    final Operation operation = gsonOperation.fromJson(object.getString("operation"), new TypeToken<Operation>() {}.getType());
                    Gson gson = new Gson();
                    final FleetInfo fleetInfo = gson.fromJson(object.getString("fleetInfo"), FleetInfo.class);
                    try{
                        // maskedPhoneNumber is optional; a missing value leaves fleetInfo
                        // unchanged.
                        fleetInfo.setMaskedPhoneNumber(object.getString("maskedPhoneNumber"));
                    }catch (Exception e){}
                    final FleetFare fleetFare = gson.fromJson(object.getString("fleetFare"), FleetFare.class);
                    final UserInfo driverInfo = gson.fromJson(object.getString("userInfo"), UserInfo.class);
                    // The stored driver record takes userId, device token, password and fleetId
                    // from the login, so onStartCommand() can later build the authorise payload
                    // from UserInfoDB alone.
                    driverInfo.setUserId(loginInfo.getUserId());
                    driverInfo.setDeviceToken(loginInfo.getDeviceToken());
                    driverInfo.setPassword(loginInfo.getPassword());
                    driverInfo.setFleetId(loginInfo.getFleetId());
                    if (operation != null) {
                        callSocket(operation.getVehicle().getType(),ACTION_PLATE_BY_TYPE, new QUpListener() {
                            @Override
                            public void onSocketResponse(String action, Object vehiclePlate) {
                                OperationDB.getInstance(QUPService.this).addOperation(operation);
                                FleetInfoDB.getInstance(QUPService.this).addFleetInfo(fleetInfo);
                                FleetFareDB.getInstance(QUPService.this).addFleetFare(fleetFare);
                                UserInfoDB.getInstance(QUPService.this).addDriverInfo(driverInfo);
                                RVSSettingDB.getInstance(QUPService.this).addRVSSetting(rvsSetting);

                                Gson gsonPlate = new Gson();
                                List<PlateNumber> plateNumbers = gsonPlate.fromJson(vehiclePlate.toString(),new TypeToken<List<PlateNumber>>() {}.getType());
                                OperationDB.getInstance(QUPService.this).addPlateNumbers(plateNumbers);

                                try {
                                    callBack.onSocketResponse(action, new JSONObject().put("returnCode", 1).put("currentRev",currentRev));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestNetworkError() {
                                callBack.onRequestNetworkError();
                            }
                        });
                    } else {
                        callBack.onRequestNetworkError();
                    }
                    // Sent right after the plate request goes out, not after it completes.
                    updateDriverLocation();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onRequestNetworkError();
                }
            }
            @Override
            public void onRequestNetworkError() {
                callBack.onRequestNetworkError();
            }
        });
    }

    /**
     * Timeout task for one chat packet. If the packet is still waiting when it runs, it marks it
     * timed out, stores message status 0 and posts the failed Message. It and onAck() both change
     * the packet only from state 0, so whichever runs first decides the result.
     */
    public class RequestTimerTaskForChat extends TimerTask{
        String id;

        /**
         * With no id the lookup in checkPacketTimeoutForChat() finds nothing, so the task does
         * nothing.
         */
        public RequestTimerTaskForChat() {

        }

        public RequestTimerTaskForChat(String id) {
            this.id  = id;
        }

        @Override
        public void run() {
            Log.e(TAG, id + "--check");
            if(checkPacketTimeoutForChat(id)){
                BookDB.getInstance(QUPService.this).updateMessageStatus(id, 0);
                mBus.post(new Message(id, true, null,null,0));
            }
        }

    }

    public final class LocalService extends Binder {
        public QUPService getService() {
            return QUPService.this;
        }
    }

    /**
     * Replays each lat and lng pair through the real location filter. These Location objects have
     * zero time fields, so once previousLocation is set their computed age is the time since boot
     * (API 17+) or since the epoch and the 5000 ms age check rejects them.
     */
    public void testBugGPS(){
        for (int i = 0; i < lat.length; i++){
            Location location = new Location("");
            location.setLatitude(lat[i]);
            location.setLongitude(lng[i]);
            onLocationChanged(location);
        }
    }

    /**
     * Emails a GPS report for the stored booking: revision text, driver and book ids, pickup
     * address, the given start and end strings, the current fix and one line per LatLng. A missing
     * booking, driver record or fix throws, which the catch swallows so no mail is sent.
     */
    public void onDropOff(String startP, String endP, List<LatLng> values, String desEmail) {
        try{
            Book requestBooking = BookDB.getInstance(this).getBooking();
            StringBuilder error = new StringBuilder();
            String ws = "GPS Tracking : " + new Date().toGMTString() + " , CurrentLocation: " +
                    LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLatitude()
                    + "," + LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLongitude();
            String reversion = "Revision : 8091";
            String user = "User: " + UserInfoDB.getInstance(this).getDriverInfo().getUserId()
                    + ", Book Id: " + requestBooking.getBookId() + "\nFrom :" + requestBooking.getPickup().getAddress()+ ", Start: "
                    + startP+ ", End: "+ endP;
            if (values != null && values.size() > 0) {
                for (LatLng l : values) {
                    error.append(l.toString()).append("\n");
                }
            }
            Mail m = new Mail("[QUpDriver 2.0] GPS Tracking BookId #" + requestBooking.getBookId() + " -"+ desEmail);
            m.sendEmail(reversion + ";\n" + user + ";\n" + ws + ";\n" + error, "gps.tracking@mail.example");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with callRemoveQueue() and removeBookCancelOnQueue() because socket handlers
     * and UI calls touch the queues from different threads. Null offers and offers whose book id
     * is already in BookDB are ignored, which drops repeats of an offer already shown.
     */
    private synchronized void onRequestJob(Object arg) {
        JSONObject object = (JSONObject) arg;
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                .create();
        Book book = gson.fromJson(object.toString(), new TypeToken<Book>() {}.getType());
        if(book == null || BookDB.getInstance(this).getBooking(book.getBookId()) != null){
            return;
        }
        // No pickup time: shown only when both queues are empty. With reservation offers waiting,
        // the new offer is weighed against each shown one; with just now-offers waiting it is
        // ignored.
        if(TextUtils.isEmpty(book.getPickUpTime())){
            if(mQueuesRV.isEmpty()){
                Log.e(TAG, "onRequestJob 1");
                if(mQueuesNow.isEmpty()){
                    Log.e(TAG, "onRequestJob 2");
                    startRequestActivity(book, true);
                }
            }else{
                long time = System.currentTimeMillis();
                for (Map.Entry<Book, Long> entry : mQueuesRV.entrySet()) {
                    // Entries still at 0 are queued but not shown, so they have no running
                    // countdown to compare against.
                    if(entry.getValue() != 0){
                        long bookTime = Long.parseLong(entry.getKey().getOfferInterval());
                        long realTime = time - entry.getValue();
                        long remainTime = bookTime - realTime;
                        long bookTimeNow = Long.parseLong(book.getOfferInterval());
                        // Example: a shown reservation offer with offerInterval 30000 shown 12000
                        // ms ago has 18000 ms left. A new offer of 25000 leaves 7000, at most
                        // 10000, so the server is told busy; one of 40000 leaves 22000 and is
                        // queued with its interval cut to 22000.
                        if((bookTimeNow - remainTime) <= 10000){
                            Log.e(TAG, "onRequestJob 6");
                            callSocketWithoutOn(book.getBookId(),ACTION_BUSY,null);
                        }else{
                            Log.e(TAG, "onRequestJob 5");
                            book.setOfferInterval(String.valueOf(bookTimeNow - remainTime));
                            mQueuesNow.add(book);
                        }
                    }
                }
            }
        }else{
            // Reservation offers are echoed back by book id under rqJob before being shown at once
            // (both queues empty) or queued with time 0.
            callSocketWithoutOn(book.getBookId(), ACTION_REQUEST_JOB, null);
            if(mQueuesRV.isEmpty() && mQueuesNow.isEmpty()){
                Log.e(TAG, "onRequestJob 3");
                startRequestActivity(book, false);
            }else{
                Log.e(TAG, "onRequestJob 4");
                mQueuesRV.put(book, 0L);
            }
        }
    }

    /**
     * Removes a closed offer from the queue matching its pickup-time kind, then shows the next
     * one. Now-offers take priority, with HashSet order deciding which; a reservation offer is
     * taken off the map and re-added by startRequestActivity() with the current time as its
     * shown-at value.
     */
    public synchronized void callRemoveQueue(Book book) {
        if(TextUtils.isEmpty(book.getPickUpTime())){
            mQueuesNow.remove(book);
        }
        else {
            mQueuesRV.remove(book);
            Log.e(TAG, "onRequestJob 7: " + mQueuesRV.size());
        }

        if(!mQueuesNow.isEmpty()){
            for (Book next : mQueuesNow) {
                startRequestActivity(next, true);
                break;
            }
        }else{
            if(!mQueuesRV.isEmpty()){
                Set<Map.Entry<Book, Long>> entry = mQueuesRV.entrySet();
                for (Iterator<Map.Entry<Book, Long>> it = entry.iterator(); it.hasNext();) {
                    Map.Entry<Book, Long> m = it.next();
                    // The loop breaks right after this removal, so the iterator is never advanced
                    // over the changed map.
                    mQueuesRV.remove( m.getKey());
                    startRequestActivity(m.getKey(), false);
                    break;
                }
            }
        }
    }

    /**
     * Storing the book in BookDB first makes later duplicates of the offer be ignored by
     * onRequestJob(). FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
     * context, and CLEAR_TOP reuses an existing RequestActivity. The book travels in the "rq"
     * extra. The FinishEvent asks any open MessagesActivity to close.
     */
    private void startRequestActivity(Book book, boolean isNow){
        BookDB.getInstance(this).addBook(book);
        if(isNow){
            mQueuesNow.add(book);
        }else{
            mQueuesRV.put(book, System.currentTimeMillis());
            Log.e(TAG, "onRequestJob 8: " + mQueuesRV.size());
        }
        Intent intent = new Intent(this, RequestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("rq",book);
        startActivity(intent);
        //remove old activity
        List<Class<? extends DriverActivity>> classList = new ArrayList<>();
        classList.add(MessagesActivity.class);
        mBus.post(new FinishEvent(classList));
    }

    /**
     * Cancels the shared null-key timeout first. When the reply says the driver is no longer on
     * shift, status 2 is stored and posted. Code 1 updates the booking's status to NONE, code 2
     * deletes it and its reminder, code 3 only posts, and any other code posts -1. A missing
     * "code" throws before anything is posted.
     */
    private void onCancelResult(Object arg) {
        cancelTimer(null);
        JSONObject object = (JSONObject) arg;
        try {
            int code = object.getInt("code");
            if(object.has("onShift") && !object.getBoolean("onShift")){
                OperationDB.getInstance(this).updateStatusDriver(2);
                mBus.post(new Operation(2));
            }
            switch (code) {
                case 1:{
                    String bookId = object.getString("bookId");
                    BookDB.getInstance(this).updateStatusAndCancel(bookId, Book.NONE, 1);
                    mBus.post(new CancelResultEvent(1));
                    break;
                }
                case 2: {
                    String bookId = object.getString("bookId");
                    BookDB.getInstance(this).deleteBook(bookId);
                    HandleServerAction.deleteRemind(this, bookId);
                    mBus.post(new CancelResultEvent(2));
                    break;
                }
                case 3: {
                    mBus.post(new CancelResultEvent(3));
                    break;
                }
                default:{
                    mBus.post(new CancelResultEvent(-1));
                    break;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the "like" flag from the server's rating push; a missing flag is caught and nothing
     * is stored.
     */
    private void onRating(Object arg) {
        JSONObject object = (JSONObject) arg;
        try {
            boolean like = object.getBoolean("like");
            OperationDB.getInstance(this).updateLike(like);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * use when driver click pickup, save last known location as pickup location
     * */
    public void onPickUp() {
        // Also moves previousLocation to this fix, so the location filter measures the next moves
        // from the pickup point. With no fix the NullPointerException is caught and no pickup
        // location is saved.
        try {
            previousLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            BookDB.getInstance(this).updatePickUpLocation(previousLocation.getLatitude(), previousLocation.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acks first, then applies the edit only to a booking stored locally. Each of destination,
     * pickup, pickUpTime, vehicleTypeRequest and note is overwritten only when present in
     * dt.request. The TripEvent carries the edited Book itself and is posted before BookDB is
     * written.
     */
    private void onEditBookCC(Object arg) {
        JSONObject object = (JSONObject) arg;
        try {
            sendAckToServer(object.getString("id"));
            JSONObject info = object.getJSONObject("info");
            String bookId = info.getString("bookId");
            Book book = BookDB.getInstance(this).getBooking(bookId);
            if(book != null){
                JSONObject dt = info.getJSONObject("dt");
                if(dt.has("request")){
                    JSONObject request = dt.getJSONObject("request");
                    if(request.has("destination")){
                        BookingLocation destination = new Gson().fromJson(request.getJSONObject("destination").toString(), BookingLocation.class);
                        book.setDestination(destination);
                    }
                    if(request.has("pickup")){
                        BookingLocation pickup = new Gson().fromJson(request.getJSONObject("pickup").toString(), BookingLocation.class);
                        book.setPickup(pickup);
                    }
                    if(request.has("pickUpTime")){
                        book.setPickUpTime(request.getString("pickUpTime"));
                    }
                    if(request.has("vehicleTypeRequest")){
                        book.setVehicleType(request.getString("vehicleTypeRequest"));
                    }
                    if(request.has("note")){
                        book.setNote(request.getString("note"));
                    }
                }

                mBus.post(new TripEvent(book, TripEvent.ACTION_UPDATE_BOOK));

                BookDB.getInstance(this).updateBook(book);
                String message = getString(R.string.edit_booking_by_cc);
                mNotificationManager.pushNotificationBook(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets HandleServerAction handle the accepted booking first, then removes it from the
     * reservation queue; now-offers are not touched.
     */
    private void onAccepted(JSONObject object) throws JSONException{
        HandleServerAction.onAccepted(object, this, mNotificationManager);
        //remove accepted book on queue.
        removeBookCancelOnQueue(object);
    }

    /**
     * Loops over a copy so matching entries can be removed from mQueuesRV during the loop; every
     * entry whose book id equals the payload's "bookId" is removed.
     */
    private synchronized void removeBookCancelOnQueue(JSONObject object) throws JSONException {
        if(!mQueuesRV.isEmpty()){
            HashMap<Book, Long> localQueue = new HashMap<>(mQueuesRV);
            for (Map.Entry<Book, Long> entry : localQueue.entrySet()) {
                if(entry.getKey().getBookId().equals(object.getString("bookId"))){
                    mQueuesRV.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Ack ids have the form action-rest; only chat acks are handled. Example: id "chat-17" splits
     * to "chat". The message is marked delivered and posted only when checkExistedPacketForChat()
     * reports the first ack for a still-waiting packet.
     */
    private void onAck(Object arg) {
        JSONObject object = (JSONObject) arg;
        try {
            String id = object.getString("id");
            String[] idParts = id.split("-");
            switch (idParts[0]) {
                case ACTION_SEND_MESSAGE: {
                    if(checkExistedPacketForChat(id) == 1){
                        BookDB.getInstance(this).updateMessageStatus(id, 1);
                        mBus.post(new Message(id, true,null,null,1));
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fused provider's last fix, which may be null when no fix is available yet.
     */
    public Location getCurrentLocation(){
        return  LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * BookDB receives only the new destination with no booking id; the bus event and a
     * notification follow the stored update.
     */
    private void onUpdateDestinationPsg(Object arg) {
        JSONObject object = (JSONObject) arg;
        try {
            BookingLocation destination = new Gson().fromJson(object.getJSONObject("destination").toString(), BookingLocation.class);
            BookDB.getInstance(this).updateDestination(destination);
            mBus.post(new TripEvent(destination, TripEvent.ACTION_UPDATE_DESTINATION));
            mNotificationManager.pushNotificationBook(getString(R.string.destination_changed_by_customer));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages for bookings not stored locally are ignored and not acked. A stored message gets
     * status 1 and is posted on the bus; a hidden app or dark screen gets a notification,
     * otherwise MessagesActivity is opened unless already in front. The ack sends the message id
     * with the booking's passenger details.
     */
    private void onMessageReceiver(Object arg) {
        JSONObject jsonObject = (JSONObject) arg;
        try {
            String bookId = jsonObject.getString("bookId");
            Book book = BookDB.getInstance(this).getBooking(bookId);
            if (book != null) {
                String message = jsonObject.getString("body");
                String id = jsonObject.getString("id");
                String date = DateUtil.formatDatePickUpTime(new Date());
                date = DateUtil.formatDate(date);
                Message model = new Message(id, false, message, date, 1);
                BookDB.getInstance(this).addMessageReceiver(model, bookId);
                mBus.post(model);
                if (!DeviceUtil.isAppVisible(this) || !DeviceUtil.isScreenOn(this)) {
                    mNotificationManager.pushNotificationMessage(message);
                } else {
                    DriverActivity activity = DriverActivity.getInstance();
                    if (!(activity instanceof MessagesActivity)) {
                        Intent intent = new Intent(this, MessagesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                JSONObject ackObject = ServiceUtil.getJSONSendMessage(book.getPsgFleetId(),book.getBookId(), book.getPsgPhone(), null, id);
                callSocketWithoutOn(ackObject, ACTION_ACK, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acks carry just the push id and no callback, so when not connected or not authenticated the
     * ack is silently skipped.
     */
    private void sendAckToServer(String id) {
        callSocketWithoutOn(id, ACTION_ACK, null);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        Log.d(TAG, "location 1: "  + location.getLatitude() + "," + location.getLongitude());
        Book requestBooking = BookDB.getInstance(this).getBooking();
        if ((previousLocation == null) || (previousLocation.distanceTo(location) > SMALLEST_DISPLACEMENT && age_ms(location) < SMALLEST_AGE_LOCATION)) {
            //fix bug when come crazy location : suddenly move really far from start place.
            if (previousLocation != null && previousLocation.distanceTo(location) > LARGEST_DISPLACEMENT) {
                numOfLargestLocation ++ ;
                if (numOfLargestLocation < 3) {
                    return;
                }
            }

            numOfLargestLocation = 0;
            previousLocation = location;

            // send location to server only after moving more than 7m to reduce network traffic
            try {
                // Sends only after more than 7 m from the last sent fix; the book id is appended
                // while the current booking is ENGAGED or BOOKED. The accepted fix is also posted
                // on the bus for screens tracking the driver.
                if (previousLocationSent == null || previousLocationSent.distanceTo(location) > 7) {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(location.getLatitude());
                        jsonArray.put(location.getLongitude());
                        if (requestBooking != null && (requestBooking.getStatus() == Book.ENGAGED
                        || requestBooking.getStatus() == Book.BOOKED)) {
                            jsonArray.put(requestBooking.getBookId());
                        }

                        callSocket(jsonArray,ACTION_UPDATE_LOCATION,null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    previousLocationSent = location;
                    // post the new location on the bus
                    mBus.post(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // store a tracking point every 20m while the trip is started and the location is accurate
            try {
                // Accuracy in metres must be under 30; the lower bound of -30 never excludes a
                // fix, and a fix reporting 0 for no accuracy passes.
                if ((previousLocationTracked == null || previousLocationTracked.distanceTo(location) > 20)
                        && requestBooking != null && requestBooking.getStatus() == Book.ENGAGED) {
                    if (location.getAccuracy() > -30 && location.getAccuracy() < 30) {
                        previousLocationTracked = location;
                        BookDB.getInstance(this).addTrackingLocation(location.getLatitude(), location.getLongitude());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }

    /**
     * Age of a fix in milliseconds: elapsed-realtime based on API 17 and later, which a wall-clock
     * change does not affect, wall-clock based before that.
     */
    public long age_ms(android.location.Location last) {
        return Build.VERSION.SDK_INT >= 17 ?  age_ms_api_17(last) : age_ms_api_pre_17(last);
    }

    @TargetApi(17)
    private long age_ms_api_17(android.location.Location last) {
        Log.e(TAG,last.getElapsedRealtimeNanos()+ " getElapsedRealtimeNanos");
        // Nanoseconds to milliseconds: a fix 3,200,000,000 ns old gives 3200 ms.
        return (SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1000000;
    }

    private long age_ms_api_pre_17(android.location.Location last) {
        return System.currentTimeMillis() - last.getTime();
    }

    /**
     * off() removes every listener, permanent handlers included; connect() rebuilds them on a new
     * socket, so calls fail until connect() runs again.
     */
    public void disconnect() {
        socket.off();
        socket.disconnect();
    }

    /**
     * Records the packet in requestChatStack as waiting (0) and schedules its timeout check on
     * chatTimer. startTime is taken just before, so the delay is about 8000 ms, clamped to 0 if
     * negative. Entries are never removed from the map.
     */
    public synchronized void saveWaitingAckForChat(String id){
        requestChatStack.put(id, 0);
        long startTime=System.currentTimeMillis();
        long delay = 8000 - (System.currentTimeMillis()-startTime);
        if(delay < 0)
            delay=0;
        Log.e(TAG, id + "--luuSaveAck");
        chatTimer.schedule(new RequestTimerTaskForChat(id),delay);
    }

    /**
     * Returns 1 and marks the packet acked (1) only for a packet still waiting; unknown, already
     * acked and timed-out (-1) packets give 0, so a duplicate or late ack changes nothing.
     */
    public synchronized int checkExistedPacketForChat(String packetID){
        try{
            Log.e(TAG, "checkExistedPacket start" + packetID);
            for (Map.Entry<String, Integer> entry : requestChatStack.entrySet()) {
                if(entry.getKey().equals(packetID)){
                    if(entry.getValue() == 0){
                        entry.setValue(1);
                        return 1;
                    }
                    return 0;
                }
            }
            Log.e(TAG, "checkExistedPacket end");
        }
        catch(Exception e){
            Log.e(TAG, "checkExistedPacket error");
        }
        return 0;
    }

    /**
     * Returns true and marks the packet timed out (-1) only while it is still waiting, so after an
     * ack the timeout task does nothing, and after a timeout a late ack is ignored.
     */
    public synchronized boolean checkPacketTimeoutForChat(String packetID){
        try{
            Log.e(TAG, "checkPacketTimeout start" + packetID);
            for (Map.Entry<String, Integer> entry : requestChatStack.entrySet()) {
                if(entry.getKey().equals(packetID)){
                    if(entry.getValue() == 0){
                        entry.setValue(-1);
                        return true;
                    }
                }
            }
            Log.e(TAG, "checkPacketTimeout end");
        }
        catch(Exception e){
            Log.e(TAG, "checkPacketTimeout error");
        }
        return false;
    }

    /**
     * Dagger module added on top of ActivityModule and naming QUPService as an injection target,
     * which lets inject(this) in onCreate() fill mBus and mNotificationManager.
     */
    @dagger.Module(addsTo = ActivityModule.class, injects = QUPService.class)
    public static class QUpServiceModule {}
}
