/*
 * Receives push-message intents on the IntentService worker thread and, when a user is stored,
 * turns each message's JSON payload into a server action. The first intent handled with stored
 * user data extends the application's object graph and injects the notification manager, which
 * every later HandleServerAction call receives. Intents that arrive while no user data is stored
 * are dropped without being read. Send-error and deleted message types are only logged.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.library.util.Log;

import javax.inject.Inject;

import dagger.Module;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends IntentService {

    /**
     * Set by the generated inject adapter during the first intent handled with stored user data;
     * until then it is null, so onHandleIntent(String) depends on that injection step having run
     * first.
     */
    @Inject
    QUpNotificationManager mNotificationManager;

    private static final String TAG = "GcmIntentService";

    /**
     * Lets the graph be extended and applied only once per service instance; IntentService keeps
     * one instance for all queued intents until it stops.
     */
    private boolean mInjected = false;

    public NotificationService() {
        // The name given to the IntentService worker thread.
        super("QUp");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        UserInfoDB userInfoDB = UserInfoDB.getInstance(this);
        if (userInfoDB.isHaveUserData()) {
            Log.i(TAG, "onHandleIntent haveUserData");
            if (!mInjected) {
                DriverApplication app = (DriverApplication) getApplicationContext();
                // plus builds a child graph from the application graph with
                // NotificationServiceModel, so QUpNotificationManager must already be bound in the
                // graph it extends.
                app.getAppGraph().plus(getModule()).inject(this);
                mInjected = true;
            }

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // An intent with no extras carries no payload and is ignored whatever its type.
            if (!extras.isEmpty()) {
                switch (messageType) {
                    case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                        Log.i(TAG, "MESSAGE_TYPE_SEND_ERROR:" + messageType);
                        break;
                    case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                        Log.i(TAG, "MESSAGE_TYPE_DELETED:" + messageType);
                        break;
                    case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                        // Only the "message" extra is read; for example a payload
                        // {"action":"cancel","data":{...}} arrives here as one string.
                        String data = extras.getString("message");
                        if (!TextUtils.isEmpty(data)) {
                            onHandleIntent(data);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Parses the string, reads "action" and hands its "data" object to the matching
     * HandleServerAction method together with this service as context and the injected manager.
     * Unknown actions are ignored. A missing "action" or "data" key, or malformed JSON, raises a
     * JSONException that is only printed, so that message is dropped.
     */
    protected void onHandleIntent(String data) {
        Log.d(TAG, "data :" + data);
        try {
            JSONObject jsonMessage = new JSONObject(data);
            String action = jsonMessage.getString("action");
            switch (action) {
                case "accepted":
                    HandleServerAction.onAccepted(jsonMessage.getJSONObject("data"), this, mNotificationManager);
                    break;
                case "cancel":
                    HandleServerAction.onCancelJob(jsonMessage.getJSONObject("data"), this, mNotificationManager);
                    break;
                case "incident":
                    HandleServerAction.onIncident(jsonMessage.getJSONObject("data"), this, mNotificationManager);
                    break;
                case "complete":
                    HandleServerAction.onCompleteCC(jsonMessage.getJSONObject("data"), this, mNotificationManager);
                    break;
                case "continue":
                    HandleServerAction.onContinueBook(jsonMessage.getJSONObject("data"), this, mNotificationManager);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the module that onHandleIntent adds to the graph; a subclass can override it to
     * inject from a different module.
     */
    protected Object getModule() {
        return new NotificationServiceModel();
    }

    /**
     * Adds no bindings of its own; it only registers NotificationService as an injection target on
     * top of ActivityModule.
     */
    @Module(
            addsTo = ActivityModule.class,
            injects = {
                    NotificationService.class
            }
    )
    public static class NotificationServiceModel {
    }
}
