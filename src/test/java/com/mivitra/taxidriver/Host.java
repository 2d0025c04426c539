package com.mivitra.taxidriver;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.notification.NotificationService;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part around the app in Robolectric: starts the activities and services the
 * app asks for, keeps the activity stack, runs the main looper as time passes, gives the device a
 * position, and reaches the stand-in server's control API.
 */
public class Host {

    public static final int PORT = Integer.getInteger("stub.port", 8089);
    /** Fake time that passes on the main looper for each step. */
    private static final long STEP_MS = 100;

    private static final Class<?>[] STATIC_STATE = {
            com.mivitra.taxidriver.client.core.database.DeviceDB.class,
            com.mivitra.taxidriver.client.core.database.UserInfoDB.class,
            com.mivitra.taxidriver.client.core.database.RVSSettingDB.class,
            com.mivitra.taxidriver.client.core.database.FleetFareDB.class,
            com.mivitra.taxidriver.client.core.database.FleetInfoDB.class,
            com.mivitra.taxidriver.client.core.database.BookDB.class,
            com.mivitra.taxidriver.client.core.database.OperationDB.class,
            com.mivitra.taxidriver.client.core.database.ReceiptDB.class,
            DriverActivity.class, QUPService.class,
            com.mivitra.taxidriver.client.core.utils.SoundUtil.class,
            com.mivitra.taxidriver.client.core.utils.Messages.class,
            com.google.android.gms.gcm.GoogleCloudMessaging.class,
    };

    /** An activity the host runs, with the request that started it. */
    public static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen requester;
        final int requestCode;
        boolean paused;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen requester, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
        }
    }

    /**
     * The device's media store as the platform reaches it when a file is handed to a camera:
     * the file is scanned and stays where it is.
     */
    public static class MediaStandIn extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                             String[] args, String order) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public final Application app;
    public final List<Screen> stack = new ArrayList<>();
    /** Intents for components outside the app (dialer, store, chooser, camera…). */
    public final List<Intent> external = new ArrayList<>();
    private final ServiceController<QUPService> service;
    private int startId;
    private boolean serviceDestroyed;
    private Object shadowInstrumentation;

    public Host() {
        app = RuntimeEnvironment.getApplication();
        resetStaticState();
        control("POST", "/control/reset", "{}");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device knows where it is: downtown, among the stand-in's places.
        location(47.6097, -122.3331);
        // The device's calendar, where reservations get their reminders.
        Robolectric.setupContentProvider(CalendarStandIn.class, android.provider.CalendarContract.AUTHORITY);
        // An offer's sound (assets/request.mp3) is a short clip to its media player.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Its media store, which indexes the file a camera is asked to write.
        Robolectric.setupContentProvider(MediaStandIn.class, android.provider.MediaStore.AUTHORITY);
        // Binding auto-creates the service, as on a device.
        service = Robolectric.buildService(QUPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, QUPService.class), service.get().onBind(new Intent()));
    }

    public QUPService service() {
        return service.get();
    }

    /** Starts the launcher activity, as a tap on the app's icon. */
    public Activity launch() {
        return start(new Intent(app, SplashActivity.class));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        open(intent, null, -1);
        return (T) top();
    }

    /**
     * The system recreates the top screen, as on a rotation or after reclaiming it in the
     * background: its state is saved, and a new instance is made from it.
     */
    public Activity recreate() {
        Screen screen = stack.get(stack.size() - 1);
        screen.controller.recreate();
        appVisible(screen, true);
        step();
        return top();
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * From the app's start, signs a driver of the stand-in's data in through the sign-in screen
     * and waits for the screen the app goes on to (the main screen, or car selection).
     */
    public Activity signIn(String phone, String password) {
        launch();
        Activity signIn = waitFor(com.mivitra.taxidriver.client.feature.signin.SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.edtPhone)).setText(phone);
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        until("the screen after sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Activity top = top();
                return top instanceof com.mivitra.taxidriver.client.core.app.QUpMainActivity
                        || top instanceof com.mivitra.taxidriver.client.feature.home.SelectCarActivity
                        || top instanceof com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
            }
        }, 30000);
        return top();
    }

    /**
     * On the main screen, taps the drawer's entry at position and waits for the fragment of class
     * cls to fill the content frame.
     */
    @SuppressWarnings("unchecked")
    public <T extends android.support.v4.app.Fragment> T openDrawer(int position, final Class<T> cls) {
        final android.support.v4.app.FragmentActivity main = (android.support.v4.app.FragmentActivity) top();
        android.widget.ListView drawer = (android.widget.ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position,
                drawer.getItemIdAtPosition(position));
        until(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            }
        }, 30000);
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Runs the device for ms of fake time. */
    public void pump(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            step();
        }
    }

    /** Runs the device until the condition holds; fails after timeoutMs of real time. */
    public void until(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            step();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(final Class<T> cls) {
        until(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(top());
            }
        }, 30000);
        return (T) top();
    }

    /** One step: due main-thread work, then the components the app asked for. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        boolean changed = true;
        while (changed) {
            changed = startServices() | startActivities() | closeFinished();
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Gives the device a position fix now. */
    public void location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    /** Ends the run: closes the screens and the service's connection. */
    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            close(stack.get(i));
        }
        stack.clear();
        if (!serviceDestroyed) {
            service.get().disconnect();
            service.destroy();
        }
    }

    /** The system destroys the service, as when the app's task is removed. */
    public void destroyService() {
        service.destroy();
        serviceDestroyed = true;
    }

    // ---------------------------------------------------------------------------------------
    // What the host does for the app

    private boolean startServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(QUPService.class.getName())) {
            // Robolectric lists bound intents as started too; the app's binds carry no extras.
            if (intent.getExtras() != null) {
                service.get().onStartCommand(intent, 0, ++startId);
            }
        } else if (name.equals(NotificationService.class.getName())) {
            Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, ++startId);
        }
        return true;
    }

    private boolean startActivities() {
        Object next = instrumentation("getNextStartedActivityForResult");
        if (next == null) {
            return false;
        }
        instrumentation("getNextStartedActivity");
        ShadowActivity.IntentForResult started = (ShadowActivity.IntentForResult) next;
        Screen requester = null;
        for (int i = stack.size() - 1; i >= 0 && requester == null; i--) {
            if (!stack.get(i).controller.get().isFinishing()) {
                requester = stack.get(i);
            }
        }
        open(started.intent, requester, started.requestCode);
        return true;
    }

    private void open(Intent intent, Screen requester, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = null;
        // card.io's activity is the device's camera part; its classes are not even loaded.
        if (component != null && component.getPackageName().equals(app.getPackageName())
                && !component.getClassName().startsWith("io.card")) {
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null || cls.getName().startsWith("io.card")) {
            external.add(intent);
            return;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode(cls) == ActivityInfo.LAUNCH_SINGLE_TOP;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = 0; i < stack.size(); i++) {
                Activity activity = stack.get(i).controller.get();
                if (activity.getClass() == cls && !activity.isFinishing()) {
                    found = i;
                }
            }
            if (found >= 0) {
                for (int i = stack.size() - 1; i > found; i--) {
                    stack.get(i).controller.get().finish();
                }
                closeFinished();
                Screen target = stack.get(found);
                if (singleTop) {
                    target.controller.newIntent(intent);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                target.controller.get().finish();
                closeFinished();
            }
        }
        Screen previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (singleTop && previous != null && previous.controller.get().getClass() == cls
                && !previous.controller.get().isFinishing()) {
            previous.controller.newIntent(intent);
            return;
        }
        if (previous != null && !previous.paused) {
            previous.controller.pause();
            previous.paused = true;
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent), requester, requestCode);
        stack.add(screen);
        screen.controller.setup();
        appVisible(screen, true);
        if (previous != null && !previous.stopped && !previous.controller.get().isFinishing()) {
            previous.controller.stop();
            previous.stopped = true;
            appVisible(previous, false);
        }
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                close(screen);
                stack.remove(i);
                changed = true;
                if (screen.requester != null && screen.requestCode >= 0 && stack.contains(screen.requester)) {
                    ShadowActivity finished = shadowOf(screen.controller.get());
                    shadowOf(screen.requester.controller.get()).callOnActivityResult(
                            screen.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    Screen top = stack.get(stack.size() - 1);
                    if (top.stopped && !top.controller.get().isFinishing()) {
                        top.controller.restart().resume();
                        appVisible(top, true);
                        top.stopped = false;
                        top.paused = false;
                    }
                }
            }
        }
        return changed;
    }

    private void close(Screen screen) {
        try {
            if (!screen.paused) {
                screen.controller.pause();
                screen.paused = true;
            }
            if (!screen.stopped) {
                screen.controller.stop();
                screen.stopped = true;
            }
            screen.controller.destroy();
        } catch (RuntimeException e) {
            // already destroyed
        }
    }

    /**
     * Tells a screen's views that its window is shown or hidden, as the window manager does when
     * an activity starts or stops (Robolectric leaves every window hidden, so views that run only
     * while shown, such as a Chronometer, would stand still). Nothing is drawn.
     */
    private static void appVisible(Screen screen, boolean visible) {
        View decor = screen.controller.get().getWindow().getDecorView();
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(decor);
            if (info == null) {
                return;
            }
            Field windowVisibility = info.getClass().getDeclaredField("mWindowVisibility");
            windowVisibility.setAccessible(true);
            windowVisibility.setInt(info, visible ? View.VISIBLE : View.GONE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        decor.dispatchWindowVisibilityChanged(visible ? View.VISIBLE : View.GONE);
    }

    private int launchMode(Class<?> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (Exception e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private Object instrumentation(String method) {
        try {
            if (shadowInstrumentation == null) {
                shadowInstrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            }
            Method m = shadowInstrumentation.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(shadowInstrumentation);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app keeps singletons in statics; a new run starts without the last run's. */
    private static void resetStaticState() {
        // Butter Knife turns clicks off until its posted runnable runs; that may be lost with the
        // last run's looper.
        try {
            Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Class<?> cls : STATIC_STATE) {
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // What is on screen

    /** The top screen: its class, title, the texts it shows, and any dialog or toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity activity = top();
        if (activity == null) {
            return "(no screen)";
        }
        sb.append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            sb.append(" [").append(activity.getTitle()).append(']');
        }
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        sb.append(' ').append(texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            sb.append(" dialog ").append(dialogTexts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append(" toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
        }
        return sb.toString();
    }

    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (view instanceof EditText && textView.getHint() != null) {
                out.add("(" + textView.getHint() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    // ---------------------------------------------------------------------------------------
    // The stand-in server's control API

    /** Calls the stand-in server directly (not through the proxy); returns the reply's body. */
    public static String control(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path)
                    .openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server at port " + PORT + ": " + e, e);
        }
    }

    /** Makes the stand-in server push an event to the app, as a dispatcher or passenger would. */
    public static void push(String event, JSONObject data) {
        try {
            control("POST", "/control/push", new JSONObject().put("event", event).put("data", data).toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payloads the server received for an event, oldest first. */
    public static List<Object> received(String event) {
        try {
            JSONArray log = new JSONArray(control("GET", "/control/log", null));
            List<Object> payloads = new ArrayList<>();
            for (int i = 0; i < log.length(); i++) {
                JSONObject entry = log.getJSONObject(i);
                if (event.equals(entry.getString("event"))) {
                    payloads.add(entry.opt("payload"));
                }
            }
            return payloads;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
