/*
 * Base activity for the driver screens. In onCreate it sets up the layout and toolbar, builds the
 * per-activity Dagger graph, and registers itself on the Otto bus. Except on splash and sign-in,
 * it also registers a booking-event subscriber, and it listens for location-provider changes so it
 * can ask for GPS. onStart binds to QUPService. callSocket sends each request straight to the
 * bound service, or queues it while none is bound; onServiceConnected replays the queue. Socket
 * status events show a coloured connection banner over the window, and trip events show dialogs
 * that can finish request screens or return to the main activity. onDestroy undoes the bus
 * registrations, the receiver and the binding.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.util.DeviceUtil;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DriverActivity extends AppCompatActivity implements QUpListener, ServiceConnection {

	protected final String TAG = getClass().getSimpleName();
	/**
	 * Static reference to the activity that resumed last, written in onResume. The booking
	 * handlers cast it to tell which screen is in front, and startServiceNotRunning treats null as
	 * no screen resumed yet.
	 */
	protected static DriverActivity instance = null;
	/**
	 * Set true in onServiceConnected and false on disconnect or unbind; checked so unbindService
	 * is only called while bound.
	 */
	protected boolean mBound = false;
	@Inject protected Bus mBus;
	protected Toolbar mToolbar;
	/**
	 * Null until onServiceConnected; callSocket and getCurrentLocation queue work instead of
	 * calling the service while it is null.
	 */
	private QUPService mService;
    /**
     * Banner created lazily by addConnectionView and dropped by removeConnectionView.
     */
    private TextView mConnectionView;
	/**
	 * Requests that arrived with no service; a HashSet, so an event equal to one already queued is
	 * stored once.
	 */
	private Set<RequestEvent> mQueueRequest = new HashSet<>();
    /**
     * Fragment events collected by bookEventResponse and posted later by callQueueFragmentEvent.
     */
    private Set<FragmentEvent> mQueueFragmentEvent = new HashSet<>();
    /**
     * Built on the first inject call and reset in onDestroy, so a later inject rebuilds it.
     */
    private ObjectGraph mActivityGraph;
	/**
	 * Holds one of the ACTIVITY_STATE constants below; 0 until onStart first runs.
	 */
	private int state;
	
	public static final int ACTIVITY_STATE_START = 1;
	public static final int ACTIVITY_STATE_STOP = 2;
	public static final int ACTIVITY_STATE_DESTROY = 3;
	
	public static synchronized DriverActivity getInstance(){
		return instance;
	}
	
    /**
     * Runs when the provider receiver sees GPS turned back on; it closes the GPS prompt, and
     * subclasses may extend it.
     */
    protected void onGPSEnable(){
    	Messages.closeMessage();
    }
	
	public int getState(){
		return state;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before ButterKnife and findViewById run, or they find no views.
		setContentView(getLayoutResource());
		
		ButterKnife.inject(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            //set Home button
            if (!(this instanceof QUpMainActivity)) {
                ActionBar ab = getSupportActionBar();
                assert ab != null;
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

		// Fills the @Inject fields, mBus among them, so it must precede the first bus use below.
		inject(this);
		// Splash and sign-in never receive booking or socket events; unregisterSession tolerates
		// the missing registration at destroy.
		if (!(this instanceof SplashActivity) && !(this instanceof SignInActivity)) {
			mBus.register(bookEvent);
		}

		// The system sends PROVIDERS_CHANGED when a location provider is toggled, which lets
		// mReceiverGPS re-check GPS while the screen is alive.
		registerReceiver(mReceiverGPS, new IntentFilter("android.location.PROVIDERS_CHANGED"));
		mBus.register(this);

		Log.d(TAG, "onCreate");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button. Use NavUtils to
	            // navigate up one level in the application structure.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		state = DriverActivity.ACTIVITY_STATE_START;
		Intent intent = new Intent(this, QUPService.class);
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then replays queued
		// requests.
		bindService(intent, this, Context.BIND_AUTO_CREATE);

		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Marks this screen as the foreground one for getInstance and the dialog handlers.
		instance = this;
		Log.d(TAG, "onResume");


		// The GPS prompt appears again on each resume for as long as GPS stays off.
		if (!isGPSProvider()) {
			Messages.showGPSRequire(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();

		state = DriverActivity.ACTIVITY_STATE_STOP;
		Log.d(TAG, "onStop");
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Booking subscriptions are dropped before this activity's own bus registration.
        unregisterSession();
		mBus.unregister(this);

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch only logs it.
			unregisterReceiver(mReceiverGPS);
		} catch (Exception e) {
			Log.e(TAG, "Class was not registered mReceiverGPS !!!");
		}

        mActivityGraph = null;
		if (mBound) {
			unbindService(this);
			mBound = false;
		}

		Log.d(TAG, "onDestroy");
		state = DriverActivity.ACTIVITY_STATE_DESTROY;
    }

    /**
     * Otto's unregister throws IllegalArgumentException for an object not registered, as on splash
     * and sign-in, or after a subclass already called this; the catch absorbs it.
     */
    protected void unregisterSession() {
        try {
            mBus.unregister(bookEvent);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Class was not registered !!!");
        }
    }

	/**
	 * Starts QUPService as a started service (extra startByUser=true), but only before any screen
	 * has resumed and only when DeviceUtil reports it not running.
	 */
	protected void startServiceNotRunning(){
		Log.d(TAG, "startServiceNotRunning");
		if(instance == null){
		 	Log.d(TAG, "instance==null");
			if (!DeviceUtil.isMyServiceRunning(this, QUPService.class)) {
				Log.d(TAG, "! isMyServiceRunning");
				Intent intent = new Intent(this, QUPService.class);
				intent.putExtra("startByUser", true);
				startService(intent);
			}
		}
	}

	/**
	 * Modules layered over the application graph; subclasses can override to add their own.
	 */
	protected List<Object> getModules() {
		return Arrays.<Object>asList(new ActivityModule(this), new FragmentModule());
	}

	/**
	 * The graph is shared by the activity and its fragments, since DriverFragment injects through
	 * this method.
	 */
	public void inject(Object object) {
		if (mActivityGraph == null) {
			mActivityGraph = ((DriverApplication) getApplication()).getAppGraph().plus(getModules().toArray());
		}
		mActivityGraph.inject(object);
	}

	protected abstract int getLayoutResource();

	/**
	 * ===============================================================================
	 * =========================================== QUp Events ========================================
	 * ===============================================================================
	 */
	Object bookEvent = new Object() {
        @Subscribe
        public void onCancelEvent(TripEvent event) {
            bookEventResponse(event);
        }

        @Subscribe
        public void onReceiveLoginEvent(SocketEvent event) {
            socketEventResponse(event);
        }

		@Subscribe
		public void onReceiveFinishEvent(FinishEvent event) {
			socketEventFinish(event);
		}

		@Subscribe
		public void onCancelResponse(UpdateBookEvent cancelEvent) {
			onCancelEventResponse(cancelEvent);
		}
    };
	
	private void onCancelEventResponse(final UpdateBookEvent event){
		switch (event.isContinue()) {
			// On the request screen, the open message is closed unless the job was accepted, and
			// the book goes to HandleServerAction.onContinue. Elsewhere the driver may call the
			// fleet or continue the ride.
			case UpdateBookEvent.CONTINUE:
				if (DriverActivity.instance instanceof RequestActivity) {
					if (!((RequestActivity) DriverActivity.instance).isIsAccepted()) {
						Messages.closeMessage();
					}
					HandleServerAction.onContinue(DriverActivity.instance, event.getBook());
				} else {
					Messages.showMessageConfirm(this,
							R.string.inform_job_cannot_cancel,
							R.string.call, R.string.continue_ride,
							new Messages.Listener() {
								@Override
								public void onClick() {
									try {
										// ACTION_CALL dials at once and needs the CALL_PHONE
										// permission; any failure, a refused permission included,
										// is caught and printed.
										FleetInfoDB fleetInfoDB = FleetInfoDB.getInstance(DriverActivity.instance);
										String phoneNumber = fleetInfoDB.getPhone();
										String uri = "tel: " + phoneNumber;
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
										startActivity(intent);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}, new Messages.Listener() {
								@Override
								public void onClick() {
									// Opens the main activity with FragmentEvent(3, book) on top
									// of a cleared stack.
									goToTrip(event.getBook());
								}
							});
				}
				break;
			case UpdateBookEvent.ACCEPTED:
				// On the request screen the job is marked accepted. Dismissing the message
				// finishes this activity only if it is a MessagesActivity or RequestActivity, via
				// socketEventFinish.
				if (DriverActivity.instance instanceof RequestActivity) {
					((RequestActivity) DriverActivity.instance).setIsAccepted(true);
					Messages.showMessage(
							this,
							R.string.inform_job_accepted_as_other_driver,
							new Messages.Listener() {
								@Override
								public void onClick() {
									List<Class<? extends DriverActivity>> classList = new ArrayList<>();
									classList.add(MessagesActivity.class);
									classList.add(RequestActivity.class);
									socketEventFinish(new FinishEvent(classList));
								}
							});
				} else {
					Messages.showMessage(
							this,
							R.string.inform_job_cancel_as_other_driver_accepted,
							new Messages.Listener() {
								@Override
								public void onClick() {
									// The driver is sent back to the main screen only when the
									// cancelled booking had already started.
									if(event.getBook().isStartTrip()){
										Intent intent = new Intent(DriverActivity.instance, QUpMainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("event", new FragmentEvent(1));
										startActivity(intent);
									}
								}
							});
				}
				break;
			case UpdateBookEvent.ASSIGN_OTHER:
				// Formats the message with the booking id and pickup address; dismissing it
				// returns to the main screen with FragmentEvent(1).
				String message = getString(R.string.inform_cc_assign_other_driver, event.getBook().getBookId(), event.getBook().getPickup().getAddress());
				Messages.showMessage(this, message, new Messages.Listener() {
					@Override
					public void onClick() {
						Intent intent = new Intent(DriverActivity.instance, QUpMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("event", new FragmentEvent(1));
						startActivity(intent);
					}
				});
				break;
			default:
				break;
		}
	}

	private void cancelNotification(){
		// Clears every notification this app posted before the sign-in screen is shown.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	private BroadcastReceiver mReceiverGPS = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	 // Shows the GPS prompt while GPS is off, and calls onGPSEnable once it is on.
        	 if(!isGPSProvider()){
        		 Messages.showGPSRequire(DriverActivity.this);
        	 }else{
        		 onGPSEnable();
        	 }
        }
    };

    private void goToTrip(Book book) {
        Intent intent = new Intent(DriverActivity.this, QUpMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("event", new FragmentEvent(3, book));
        startActivity(intent);
    }

    /**
     * Finishes this activity only when its exact class (equals, not subclass) is listed. For
     * example, the list [MessagesActivity, RequestActivity] finishes a RequestActivity but leaves
     * the main activity running. Each activity registered through bookEvent makes this check for
     * itself.
     */
    public void socketEventFinish(FinishEvent event) {
        for (Class<? extends DriverActivity> cla : event.getClassList()) {
            if (this.getClass().equals(cla)) {
                finish();
            }
        }
    }
    
    private void socketEventResponse(SocketEvent event) {
    	Log.d("Tag", "SocketEvent : "+event.status);

        switch (event.status) {
            // Cancels any pending hide so the "connecting" banner stays until the next status
            // arrives.
            case "reconnecting":
                if (mConnectionView != null) {
                    mConnectionView.removeCallbacks(mRemoveView);
                }
                addConnectionView(R.string.connecting, R.color.yellow);
                break;
            case "disconnect":
                if (mConnectionView != null) {
                    mConnectionView.removeCallbacks(mRemoveView);
                }
                addConnectionView(R.string.no_connection, R.color.red);
                break;
            case "reconnect":
                // A forced update opens UpdateActivity instead of the green banner; in both cases
                // a shown banner is hidden after 4000 ms.
                if (event.isForceUpdateApp) {
                    startActivity(UpdateActivity.class);
                } else {
                    addConnectionView(R.string.connected, R.color.green);
                }
                if (mConnectionView != null) {
                    mConnectionView.postDelayed(mRemoveView, 4000);
                }
                break;
            // All three sign-out statuses clear notifications and go to sign-in; doAnything does
            // so at once, the others after the message is dismissed. Other statuses are ignored.
            case "duplicatedAccount":
                Messages.showMessage(this.getInstance(), R.string.duplicated_account, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        cancelNotification();
                        startActivity(SignInActivity.class);
                        finish();
                    }
                });
                break;
            case "doAnything":
                cancelNotification();
                startActivity(SignInActivity.class);
                finish();
                break;
            case "serverMsg":
                Messages.showMessage(this.getInstance(), event.data, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        cancelNotification();
                        startActivity(SignInActivity.class);
                        finish();
                    }
                });
                break;
        }
    }
    
    private void bookEventResponse(TripEvent event) {
    	String message = null;
    	// Closing the screen is the default everywhere except when the request screen resumed
    	// last.
    	boolean finish = true;
        if (this.getInstance() instanceof RequestActivity) {
            finish = false;
        }
    	switch (event.getAction()) {
	    	case TripEvent.ACTION_CANCEL:
			case TripEvent.ACTION_CANCEL_CC:
	    		try {
	    			JSONObject msgObj = (JSONObject) event.getObject();
	    			message = msgObj.getString("message");
	    			// Reduces to finish = finish OR the "finish" flag. On the request screen
	    			// (false) a flag of true gives true; on other screens it stays true whatever
	    			// the flag says. A missing key throws JSONException, which leaves finish
	    			// unchanged and skips isStarted.
	    			if ((!finish && msgObj.getBoolean("finish")) || finish) {
                        finish = true;
                    } else {
                        finish = false;
                    }

	    			boolean isStarted = msgObj.getBoolean("isStarted");
	    			// A started trip queues FragmentEvent(1) for callQueueFragmentEvent to post
	    			// later.
	    			if (isStarted) {
                        mQueueFragmentEvent.add(new FragmentEvent(1));
                    }
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	    		break;
    		case TripEvent.ACTION_INCIDENT:
    			message = getString(R.string.receipt_complete_without_payment);
    			break;
    		case TripEvent.ACTION_UPDATE_BOOK:
    			// An edited booking never closes the screen.
    			finish = false;
    			message = getString(R.string.edit_booking_by_cc);
    			break;
			default:
				break;
    	}
    	
    	// With no message, for example when the JSON lacked "message" or the action was unknown,
    	// no dialog is shown and nothing is finished.
    	if (!TextUtils.isEmpty(message)) {
            final boolean finalFinish = finish;
            Messages.showMessage(this, message, new Messages.Listener() {
				@Override
				public void onClick() {
					if (finalFinish) {
                        // Opens the main activity without CLEAR_TOP, then finishes this activity
                        // if it is a MessagesActivity or RequestActivity.
                        Intent intent = new Intent(DriverActivity.instance, QUpMainActivity.class);
                        intent.putExtra("event", new FragmentEvent(1));
                        startActivity(intent);
                        List<Class<? extends DriverActivity>> classList = new ArrayList<>();
                        classList.add(MessagesActivity.class);
                        classList.add(RequestActivity.class);
                        socketEventFinish(new FinishEvent(classList));
					}
				}
			});
    	}
	}

    /**
     * Empty by default; subclasses override it to receive socket replies.
     */
    @Override
    public void onSocketResponse(String action, Object data) {

    }

    @Override
    public void onRequestNetworkError() {
        Messages.showToast(this, getString(R.string.error_connection), false);
    }

    protected final void startActivity(Class<? extends DriverActivity> mClass) {
        Intent intent = new Intent(this, mClass);
        // CLEAR_TOP finishes the activities above the target when the target is already in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Posted 4000 ms after a reconnect to hide the banner.
     */
    private Runnable mRemoveView = new Runnable() {
        @Override
        public void run() {
            removeConnectionView();
        }
    };

    /**
     * The TextView is created once and laid over the existing content with addContentView; later
     * calls only change its text and background. Both arguments are resource ids.
     */
    public void addConnectionView(int message, int color) {
        if (mConnectionView == null) {
            ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            mConnectionView = new TextView(this);
            mConnectionView.setLayoutParams(params);
            mConnectionView.setPadding(0, 1, 0, 1);
            mConnectionView.setGravity(Gravity.CENTER);
            mConnectionView.setTextColor(Color.WHITE);
            mConnectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            getWindow().addContentView(mConnectionView, params);
        }
        mConnectionView.setBackgroundResource(color);
        mConnectionView.setText(message);
        mConnectionView.setVisibility(View.VISIBLE);
    }

    public void removeConnectionView() {
        Log.d(TAG, "removeConnectionView");
        // Acts only on a visible banner. It hides the banner and drops the reference, so the next
        // addConnectionView adds a new TextView while the old one stays in the window, gone.
        if (mConnectionView != null && mConnectionView.getVisibility() == View.VISIBLE) {
            mConnectionView.setVisibility(View.GONE);
            mConnectionView = null;
        }
    }

    protected boolean isGPSProvider(){
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Checks only the GPS provider; network location being on does not count.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

    /**
     * ===============================================================================
     * =========================================== Service ===========================================
     * ===============================================================================
     */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		mBound = true;

		// The binder is cast to QUPService.LocalService, so binding only works with that
		// in-process service.
		QUPService.LocalService binder = (QUPService.LocalService) service;
		mService = binder.getService();
        // Queued requests are replayed before the subclass hook runs, so the hook sees an empty
        // queue.
        callQueueRequest();
        onQUpServiceConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		mBound = false;
	}
	
	protected void onQUpServiceConnected(){//will be override if need
		
	}
	
	/**
	 * Iterates a copy so that removing events, or callSocket adding to the set, does not disturb
	 * the loop; each event is removed before it is sent.
	 */
	private synchronized void callQueueRequest() {
		if (!mQueueRequest.isEmpty()) {
			Set<RequestEvent> localEvent = new HashSet<>(mQueueRequest);
			for (RequestEvent event : localEvent) {
				mQueueRequest.remove(event);
				callSocket(event);
				Log.d(TAG, "Call Queue Request: " + event.getAction());
			}
		}
	}


	public synchronized void callSocket(RequestEvent event) {
		if (mService != null) {
			switch (event.getMode()) {
				case RequestEvent.WITH_OUT_ON:
					// in case of chat
					if (event.getAction().equals("chat")) {
						try {
							String id = ((JSONObject) event.getObject()).getString("id");
							mService.saveWaitingAckForChat(id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mService.callSocketWithoutOn(event.getObject(), event.getAction(), event.getListener());
					break;

				case RequestEvent.WITH_OUT_AUTHOR:
					mService.callSocketWithOutAuthenticate(event.getObject(), event.getAction(), event.getListener());
					break;

				case RequestEvent.WITH_OUT_ERROR:
					mService.callSocketWithoutError(event.getObject(), event.getAction(), event.getListener());
					break;

				// call connection
				case RequestEvent.CONNECT:
					mService.connect(event.getObject(), event.getListener(),
							true);
					break;

				case RequestEvent.DISCONNECT:
					mService.disconnect();
					break;

				case RequestEvent.REGISTRATION:
					mService.registration(event.getObject(), event.getAction(),
							event.getListener());
					break;

				case RequestEvent.LOG_OUT:
					mService.logOut(event.getListener());
					break;

				case RequestEvent.PICK_UP:
					mService.onPickUp();
					break;

				case RequestEvent.AGREEMENT:
					mService.acceptLicence(event.getListener());
					break;

				case RequestEvent.LOCATION:
					// Does not touch the service; it tells the listener "location" so the caller
					// can ask again now that the service is bound.
					event.getListener().onSocketResponse("location", null);
					break;

				case RequestEvent.CALL_QUEUE_BOOK:
					// Does nothing unless the payload is a Book.
					if (event.getObject() instanceof Book) {
						mService.callRemoveQueue((Book) event.getObject());
					}
					break;

				default:
					// Any other mode becomes a plain socket call with the event's action.
					mService.callSocket(event.getObject(), event.getAction(),
							event.getListener());
					break;
			}
		} else {
			// With no service, any existing binding is dropped, the event is queued and a fresh
			// bind is made; onServiceConnected then replays the queue.
			if (mBound) {
				unbindService(this);
			}
			mQueueRequest.add(event);
			Log.d(TAG, "Add Queue Request: " + event.getAction());
			Intent intent = new Intent(this, QUPService.class);
			bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
	}

    /**
     * Posts each event bookEventResponse queued to the bus; subclasses call it once their
     * fragments can receive.
     */
    protected synchronized void callQueueFragmentEvent() {
		if (!mQueueFragmentEvent.isEmpty()) {
			Set<FragmentEvent> localEvent = new HashSet<>(mQueueFragmentEvent);
			for (FragmentEvent event : localEvent) {
				mBus.post(event);
                mQueueFragmentEvent.remove(event);
			}
		}
	}

    protected Location getCurrentLocation(QUpListener listener){
        Location location = null;
        // Without a service this returns null and queues a LOCATION request, whose listener is
        // told "location" once the service connects.
        if (mService != null) {
            return mService.getCurrentLocation();
        } else {
            if (mBound) {
                unbindService(this);
            }
            mQueueRequest.add(new RequestEvent(RequestEvent.LOCATION, listener));
            Intent intent = new Intent(this, QUPService.class);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        return location;
    }

    protected Location getCurrentLocation(){
        // Without a service it falls back to the last location stored in DeviceDB.
        return mService != null ? mService.getCurrentLocation() : DeviceDB.getInstance(this).getLastKnowLocation();
    }
}
