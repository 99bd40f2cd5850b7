/*
 * Static facade of the push framework. init stores the app delegate on a lazily built singleton,
 * and most entry points first call checkInitialized, which throws until that singleton exists and
 * is ready. The registrar, server proxy and notification database are static singletons built on
 * first use under Boxcar.lock. getRegistrar builds the other two through getStorage and
 * getServerProxy, and it reads the delegate, as getConfig does, so init must run first. Server
 * failures become events on the instance's EventBus, and each storage transaction opened here is
 * ended in a finally block.
 */
package io.boxcar.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import app.push.NotInitializedException;
import app.push.NotRegisteredException;
import app.push.PingTask;
import app.push.RegistrationForwarder;
import app.push.ServerCallbackForwarder;
import app.push.notification.NotificationParser;
import app.taskqueue.TaskQueue;
import app.push.state.RecoverableState;
import app.push.state.StateCallback;
import app.push.registration.PushRegistrationMachine;
import app.push.registration.RegistrationEvents;
import app.push.callback.ApiClient;
import app.push.callback.BaseServerProxy;
import app.push.callback.ListResponseListener;
import app.push.callback.ServerErrorListener;
import app.util.KnownServer;
import storage.StorageException;
import storage.Transactional;
import app.db.migration.NotificationDatabase;
import app.push2.CryptoUtil;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import de.greenrobot.event.EventBus;

import io.boxcar.push.dispatch.TaskQueueException;
import io.boxcar.push.eventbus.event.BadgeResetFailedEvent;
import io.boxcar.push.eventbus.event.GetBadgeFailedEvent;
import io.boxcar.push.eventbus.event.GetTagsFailedEvent;
import io.boxcar.push.eventbus.event.NotificationReceivedEvent;
import io.boxcar.push.eventbus.event.SetBadgeFailedEvent;
import io.boxcar.push.eventbus.event.TrackNotificationFailedEvent;
import io.boxcar.push.gateway.PushException;
import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.BXCServerException;
import io.boxcar.push.rest.ServerProxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Boxcar {

    /**
     * States reported by getState. requireRegistered treats registered and registering as usable,
     * and unregistered and unregistering as not registered.
     */
    public static enum PushState {
        registered, unregistered, registering, unregistering
    }

    /**
     * Result of the push provider's support check. The error field lives on the enum constant
     * itself, so a value set through setError is seen by every holder of that constant.
     */
    public static enum PushSupportStatus {
        supported,
		missingNativePushAccount,
		missingNativePushDependencies,
        missingNativePushManifest,
        recoverableError;
        /**
		 * @return the error
		 */
		public PushException getError() {
			return error;
		}

		/**
		 * @param error the error to set
		 */
		public void setError(PushException error) {
			this.error = error;
		}
		public PushException error=null;
    }

    /**
     * Known servers, keyed by name.
     */
    public static final Map<String, KnownServer> servers = new HashMap<String, KnownServer>();
    static {
            // Each server is stored under its lowerName field, so a later entry with the same
            // lowerName replaces an earlier one.
            KnownServer qaServer = new KnownServer("qa.example", "http", 8001);
            servers.put(qaServer.lowerName, qaServer);

            KnownServer consoleServer = new KnownServer("bbc-api.boxcar.io", "https", 443);
            servers.put(consoleServer.lowerName, consoleServer);

            consoleServer = new KnownServer("console.boxcar.io", "https", 443);
            servers.put(consoleServer.lowerName, consoleServer);

            KnownServer staging = new KnownServer("staging.example", "https", 443);
            servers.put(staging.lowerName, staging);

            staging = new KnownServer("staging.example/api/push", "https", 443);
            servers.put(staging.lowerName, staging);

            //From emulator
            qaServer = new KnownServer("10.0.2.2", "http", 8001);
            servers.put(qaServer.lowerName, qaServer);
    }
    /**
     * Message of the NotInitializedException thrown by checkInitialized. It is a mutable static,
     * so changing it affects every later error.
     */
    public static String notInitializedMessage = "Framework not initialized";

    /**
     * Proxy callback forwarding events to the EventBus
     */
    public static final ServerProxy.ServerCallback proxyCallback = new ServerCallbackForwarder();
    /**
     * State callback handed to the PushRegistrationMachine when getRegistrar builds it.
     */
    public static final StateCallback registrationCallback = new RegistrationForwarder();
    /**
     * Monitor for creating instance, registrar, serverProxy and storage, and for isInitialized.
     * The static synchronized methods lock Boxcar.class instead, which is a separate monitor.
     */
    public static final Object lock = new Object();
    public static Boxcar instance = null;
    public static Transactional storage = null;
    /**
     * Built once by getRegistrar and kept for the process. Callers cast it to
     * PushRegistrationMachine to reach tags, alias, token, UDID and state.
     */
    public static RecoverableState registrar = null;
    public static ServerProxy serverProxy = null;
    public TaskQueue taskQueue = null;
    public BoxcarAppDelegate appDelegate = null;
    /**
     * Set at the end of the constructor. isInitialized needs both a non-null instance and this
     * flag.
     */
    public boolean ready = false;
    public EventBus eventBus;

    /**
     * Creates the task queue that the registrar and appBecameActive use. If its construction
     * throws, the error is logged and taskQueue stays null.
     */
    public Boxcar() {
        if (this.taskQueue == null) {
            try {
                this.taskQueue = new TaskQueue();
            } catch (Throwable t) {
                Log.e("BXCF", "Error starting task queue", t);
            }
        } else {
            if (!this.taskQueue.isRunning()) {
                try {

                    this.taskQueue.ensureStarted();
                } catch (InterruptedException e) {
                    Log.e("BXCF", "Error restarting taskQueue", e);
                }
            }
        }
        // Each Boxcar has its own bus. registerSubscriber, postEvent and the failure events all go
        // through the singleton's bus.
        this.eventBus = new EventBus();
        this.ready = true;
    }

    /**
     * Static shortcut to ping on the given instance. It does not call checkInitialized.
     */
    public static void sendPing(final Boxcar box,
            final Context context, ServerProxy.SimpleCallback callback) {

        box.ping(context, callback);
    }

    /**
     * Queues a PingTask on the singleton's task queue instead of pinging on the caller's thread.
     */
    public static synchronized void appBecameActive(Context appContext) {
        checkInitialized();

        PingTask pingTask = new PingTask(appContext);
        Boxcar inst = instance;
        TaskQueue taskQueue = inst.taskQueue;
        try {
            taskQueue.enqueue(pingTask);
        } catch (TaskQueueException e) {

        }
    }
    
    /**
     * Creates the singleton on the first call. Because the constructor sets ready, isInitialized
     * reports true from then on, even before init has assigned a delegate.
     */
    public static Boxcar getInstance() {
        synchronized (Boxcar.lock) {
            if (Boxcar.instance == null) {
                Boxcar.instance = new Boxcar();
            }
            return Boxcar.instance;
        }

    }

    /**
     * Get a full url for the notification.
     * 
     * @param appContext
     * @param notification
     * @return
     */
    public static String buildUrl(Context appContext,
            BXCNotification notification) {
        checkInitialized();
        String url = null;

        // A rich push gets a page under the configured rich push base URL: id 42 gives base +
        // "/push-42.html". Any other notification returns its own URL unchanged.
        if (notification.isRichPush()) {
            StringBuffer buf = new StringBuffer();
            BXCConfig config = getConfig(appContext);
            buf.append(config.getRichPushBaseUrl());

            buf.append("/push-");
            buf.append(notification.getId());
            buf.append(".html");

            url = buf.toString();
        } else {
            url = notification.getUrl();
        }
        return url;
    }
    
    public static boolean isInitialized() {
        synchronized (Boxcar.lock) {
            return (instance != null && instance.ready);
        }
    }

    public static synchronized void cleanBadge(Context appContext) {
        checkInitialized();

        try {
            // The server reset runs only when requireRegistered passes. Otherwise the call is
            // logged and ignored, as in getBadge, setBadge and trackNotification.
            requireRegistered(appContext);
            instance.resetBadge(appContext);
        } catch (NotRegisteredException e) {
            Log.w("BXCF", "Ignoring operation, not registered.", e);
        }

    }

    /**
     * Only clean a single notification
     * 
     * @param appContext
     * @param notification
     */
    public static synchronized void cleanNotification(Context appContext,
            BXCNotification notification) {
        checkInitialized();

        instance.cancelNotification(appContext, notification);
    }

    /**
     * Clears displayed notifications and records the cleanup time.
     * 
     * @param appContext
     */
    public static synchronized void cleanNotifications(Context appContext) {
        checkInitialized();

        instance.clearNotifications(appContext);
    }

    public static synchronized void cleanNotificationsAndBadge(Context appContext) {
        checkInitialized();
        /* Clear notifications */
        instance.clearNotifications(appContext);

        /* If registered, also set badge to zero on server */
        try {
            requireRegistered(appContext);
            setBadge(appContext, 0);
        } catch (NotRegisteredException e) {
            Log.w("BXCF", "Ignoring operation, not registered.", e);
        }
    }

    public static RecoverableState getRegistrar(Context appContext) {
        synchronized (Boxcar.lock) {
            if (Boxcar.registrar == null) {
                // checkInitialized runs only when the registrar is first built. Later calls return
                // the cached registrar without it.
                checkInitialized();
                Transactional database = getStorage(appContext);

                BXCConfig config = getConfig(appContext);
                TaskQueue taskQueue = instance.taskQueue;
                // App version and device name come from the delegate, so appDelegate must be set
                // before the first call.
                String appVersion = instance.appDelegate
                        .getAppVersion(appContext.getApplicationContext());
                String osVersion = android.os.Build.VERSION.RELEASE;
                String deviceName = instance.appDelegate
                        .getDeviceName(appContext.getApplicationContext());
                // The push-enabled flag is read once here and fixed into the registrar when it is
                // built.
                boolean pushEnabled = Boxcar.isPushEnabled(appContext);
                ServerProxy proxy = getServerProxy(appContext);
                Boxcar.registrar = new PushRegistrationMachine(appContext,
                        database, config, taskQueue,
                        Boxcar.registrationCallback, proxy, osVersion,
                        appVersion, deviceName, pushEnabled);
            }
            return Boxcar.registrar;
        }

    }

    public static ServerProxy getServerProxy(Context appContext) {
        synchronized (Boxcar.lock) {
            if (Boxcar.serverProxy == null) {
                checkInitialized();
                BXCConfig config = getConfig(appContext);

                // Built from the config's scheme, host, port, key and secret at the first call.
                // Later config changes do not rebuild it. proxyCallback is added as a listener so
                // that server callbacks pass through ServerCallbackForwarder.
                Boxcar.serverProxy = new ApiClient(
                        config.getPushScheme(),
                        config.getPushHost(),
                        config.getPushPort(), config.getPushClientKey(),
                        config.getPushClientSecret(),
                        appContext.getApplicationContext());
                ((BaseServerProxy) Boxcar.serverProxy).addListener(Boxcar.proxyCallback);
            }
            return Boxcar.serverProxy;
        }

    }

    public static Transactional getStorage(Context appContext) {
        synchronized (Boxcar.lock) {
            // Opens the notification database on first use under the name "BXCF". Unlike the
            // registrar and proxy, it does not require init.
            if (Boxcar.storage == null) {
                Boxcar.storage = new NotificationDatabase(appContext, "BXCF");
            }
            return Boxcar.storage;
        }

    }

    /**
     * Tells what alias was used on last device registration
     * 
     * @param appContext
     * @return
     */
    public static synchronized String getAlias(Context appContext) {
        checkInitialized();
        return ((PushRegistrationMachine) getRegistrar(appContext))
                .loadLastAlias();
    }

    public static synchronized void getBadge(Context appContext) {
        checkInitialized();

        try {
            requireRegistered(appContext);
            instance.fetchBadge(appContext);
        } catch (NotRegisteredException e) {
            Log.w("BXCF", "Ignoring operation, not registered.", e);
        }

    }

    /**
     * Retrieves notifications received since the last cleanup, up to the given limit.
     * 
     * @param appContext
     * @return
     */
    public static synchronized List<BXCNotification> getLastEvents(
            Context appContext, int limit) {
        checkInitialized();
        List<BXCNotification> events = instance.loadEvents(appContext, limit);
        return events;
    }

    public static synchronized PushSupportStatus getPushSupportStatus(Context appContext) {
    	checkInitialized();
    	return ((PushRegistrationMachine) getRegistrar(appContext)).pushProvider.supportStatus(appContext);
    }
    public static synchronized PushState getState(Context appContext) {
        checkInitialized();

        RegistrationEvents externalFsm = ((PushRegistrationMachine) getRegistrar(appContext)).state;
        // A registrar without a state object is reported as unregistered.
        if (externalFsm == null) {
            return PushState.unregistered;
        } else {
            return externalFsm.getPushState();
        }
    }

    public static synchronized List<String> getSubscribedTags(Context appContext) {
        checkInitialized();

        return ((PushRegistrationMachine) getRegistrar(appContext)).loadTags();
    }

    public static synchronized void getTags(Context appContext) {
        checkInitialized();

        instance.fetchTags(appContext);
    }

    /**
     * Returns the stored registration token.
     * 
     * @param appContext
     * @return
     */
    public static synchronized String getToken(Context appContext) {
        checkInitialized();
        String token = ((PushRegistrationMachine) getRegistrar(appContext))
                .loadRegistrationId();
        return token;
    }

    /**
     * Returns the device identifier held by the registrar.
     * 
     * @param appContext
     * @return
     */
    public static synchronized String getUDID(Context appContext) {
        checkInitialized();

        return ((PushRegistrationMachine) getRegistrar(appContext)).deviceUdid;
    }

    /**
     * Retrieves all stored notifications that are not yet confirmed.
     * 
     * @param appContext
     * @return
     */
    public static synchronized List<BXCNotification> getUnconfirmedNotifications(
            Context appContext) {
        checkInitialized();
        List<BXCNotification> events = instance.loadNotifications(appContext,
                BXCNotification.STATE_UNREAD);
        return events;
    }

    /**
     * Initializes the framework with the given application delegate.
     * 
     * @param appContext
     * @param appDelegate
     */
    public static synchronized void init(Context appContext,
            BoxcarAppDelegate appDelegate) {

        // Holds a partial wake lock while initializing. On SDK levels above 10 it is acquired with
        // a 5000 ms timeout, otherwise with none, and the finally block releases it if it is still
        // held.
        PowerManager pm = (PowerManager) appContext
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "BXCFInit");
        if (android.os.Build.VERSION.SDK_INT > 10) {
            wakeLock.acquire(5000);
        } else {
            wakeLock.acquire();
        }

        try {
            // Once the singleton exists, init returns early, so only the first successful call
            // sets appDelegate and registers the tick receiver. An earlier getInstance call also
            // makes init return here.
            if (Boxcar.isInitialized()) {
                Log.i("BXCF", "BXCF already initialized");
                return;
            }

            Boxcar inst = Boxcar.getInstance();
            inst.appDelegate = appDelegate;
            // Each minute's tick has OnTickReceiver check the registration.
            appContext.getApplicationContext().registerReceiver(new OnTickReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Asks the application delegate whether push is enabled.
     * 
     * @param appContext
     * @return
     */
    public static boolean isPushEnabled(Context appContext) {

        // Delegates entirely to the app. getRegistrar reads this once, when it builds the
        // registrar.
        return instance.appDelegate.isPushEnabled(appContext);

    }

    /**
     * Handles an incoming push payload: lets the delegate inspect it, stores and displays the notification and posts a
     * NotificationReceivedEvent.
     * 
     * @param appContext
     * @param extras
     */
    public static synchronized void pushReceived(Context appContext,
            Bundle extras) {
        checkInitialized();
        String s = "Handle Messages receiver: " + extras;

        try {

            // The delegate sees every payload first. STOP posts a NotificationReceivedEvent with a
            // null notification and skips parsing, storage and display.
            BoxcarAppDelegate.NotificationChainFlag flag = instance.appDelegate
                    .onNotificationReceived(appContext, extras);
            if (flag.equals(BoxcarAppDelegate.NotificationChainFlag.STOP)) {
                postEvent(new NotificationReceivedEvent(null, extras));
                return;

            } else {
                // The notification is saved before the strategy displays it, so loadEvents and
                // getUnconfirmedNotifications can return it even if display throws.
                BXCNotification notification = NotificationParser.parse(
                        appContext, extras);
                instance.saveNotification(appContext, notification);

                BXCConfig config = getConfig(appContext);
                config.getNotificationStrategy().handleNotification(appContext,
                        notification, instance.appDelegate);
                postEvent(new NotificationReceivedEvent(notification, extras));
            }
        } catch (app.push.parcel.UnknownMessageFormatException ignored) {
        } catch (Exception e) {
            // Payloads rejected with UnknownMessageFormatException are dropped without a log. Any
            // other exception is logged, and no event is posted.
            Log.e("BXCF",
                    "Unexpected error handling incoming push", e);
        }

    }

    /**
     * Register the app for push notifications with the given tags and alias.
     * 
     * @param appContext
     * @param tags
     * @param alias
     * @throws BXCException
     */
    public static synchronized void register(Context appContext,
            List<String> tags, String alias) throws BXCException {
        // Passes tags and alias to the registrar's requestRegistration, building the registrar
        // first if it does not exist yet.
        checkInitialized();
        ((PushRegistrationMachine) getRegistrar(appContext)).requestRegistration(
                appContext, tags, alias);
    }

    /**
     * Register an subscriber to internal message bus to respond to framework events.
     * 
     * @param subscriber
     */
    public static synchronized void registerSubscriber(Object subscriber) {
        checkInitialized();
        // Subscribers receive NotificationReceivedEvent from pushReceived and the failure events
        // posted by the server helpers below.
        instance.eventBus.register(subscriber);
    }

    /**
     * Set the badge number to cloud service.
     * 
     * @param appContext
     * @param count
     */
    public static synchronized void setBadge(Context appContext, int count) {
        checkInitialized();

        try {
            requireRegistered(appContext);
            instance.setBadgeOnServer(appContext, count);
        } catch (NotRegisteredException e) {
            Log.w("BXCF", "Ignoring operation, not registered.", e);
        }
    }

    /**
     * @param appContext
     * @param notification
     * @param state
     */
    public static synchronized void trackNotification(Context appContext,
            BXCNotification notification, BXCTrackNotification.State state) {
        checkInitialized();
        try {
            requireRegistered(appContext);
            instance.trackNotificationOnServer(appContext, notification, state);
        } catch (NotRegisteredException e) {
            Log.w("BXCF", "Ignoring operation, not registered.", e);
        }

    }

    /**
     * Requests deregistration of the device from the BXC service.
     * 
     * @param appContext
     * @throws BXCException
     */
    public static synchronized void unregister(Context appContext)
            throws BXCException {
        // The log line comes before the init check, so it appears even when
        // NotInitializedException follows. The registrar is given the application context.
        Log.i("BXCF", "Unregistering device");
        checkInitialized();
        RecoverableState registrar = getRegistrar(appContext);
        Context applicationContext = appContext.getApplicationContext();
        ((PushRegistrationMachine) registrar)
                .requestDeregistration(applicationContext);
    }

    public static synchronized void unregisterSubscriber(Object subscriber) {
        checkInitialized();
        instance.eventBus.unregister(subscriber);
    }

    /**
     * The failures of these server helpers are posted on the event bus rather than thrown. The
     * cast in fetchTags holds because getServerProxy only creates ApiClient.
     */
    public final void resetBadge(Context appContext) {
        try {
            ServerProxy proxy = getServerProxy(appContext);
            proxy.resetBadge(
                    appContext.getApplicationContext());
        } catch (BXCServerException e) {
            eventBus.post(new BadgeResetFailedEvent(e));
        }

    }

    public final void clearNotifications(Context appContext) {
        NotificationDatabase notifications = (NotificationDatabase) getStorage(appContext);
        Transactional.Transaction transaction = notifications.beginTransaction(false);

        Date now = Calendar.getInstance().getTime();
        try {
            NotificationManager mNotificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification the app shows, not only the ones this framework
            // displayed.
            mNotificationManager.cancelAll();

            // Records now as the last cleanup, which loadEvents uses as its lower bound. It then
            // deletes stored notifications whose state is above STATE_UNREAD, in the same
            // transaction. The transaction is marked successful only if both steps succeed.
            notifications.setLastCleanup(transaction, now);
            notifications.deleteNotificationsAboveState(transaction, BXCNotification.STATE_UNREAD);

            transaction.markSuccessful();
        } catch (StorageException e) {
        } finally {
            notifications.endTransaction(transaction);
        }
    }

    public final void fetchTags(Context appContext) {
        try {
            ServerProxy proxy = getServerProxy(appContext);
            appContext.getApplicationContext();
            ApiClient client = (ApiClient) proxy;
            // Signs a GET of /api/tags, with an empty string as the fourth argument, using the
            // client's host and signing key, and turns it into a signed URL.
            String url = client.buildSignedUrl("/api/tags", CryptoUtil.sign(
                    "GET", client.host, "/api/tags", "", client.signingKey));
            // The request runs on the client's Volley queue, so the result arrives asynchronously
            // through ListResponseListener or ServerErrorListener. Only a BXCServerException
            // thrown before queuing becomes a GetTagsFailedEvent.
            Request<JSONObject> request = new JsonObjectRequest(
                    Request.Method.GET, url, (JSONObject) null,
                    new ListResponseListener(client),
                    new ServerErrorListener(client));
            request.setRetryPolicy(client.retryPolicy);
            client.requestQueue.add(request);

        } catch (BXCServerException e) {
            eventBus.post(new GetTagsFailedEvent(e));
        }

    }

    /**
     * Guard at the top of most entry points. It throws the unchecked NotInitializedException.
     */
    public static void checkInitialized() {
        if (!isInitialized()) {

            throw new NotInitializedException(notInitializedMessage);
        }
    }

    /**
     * Asks the delegate on every call rather than caching, so the delegate decides whether callers
     * share one config.
     */
    public static BXCConfig getConfig(Context appContext) {
        return instance.appDelegate.getConfig(appContext.getApplicationContext());
    }

    /**
     * @param appContext
     * @param badge
     */
    public final void setBadgeOnServer(Context appContext, int badge) {
        try {
            ServerProxy proxy = getServerProxy(appContext);
            proxy.updateBadge(appContext.getApplicationContext(), badge);
        } catch (BXCServerException e) {
            eventBus.post(new SetBadgeFailedEvent(e));
        }

    }

    public final void fetchBadge(Context appContext) {
        try {
            ServerProxy proxy = getServerProxy(appContext);
            proxy.fetchBadge(appContext.getApplicationContext());
        } catch (BXCServerException e) {

            eventBus.post(new GetBadgeFailedEvent(e));
        }

    }

    public static void postEvent(Object event) {

        instance.eventBus.post(event);
    }

    /**
     * @param appContext
     * @param notification
     */
    public final void cancelNotification(Context appContext,
            BXCNotification notification) {
        NotificationDatabase notifications = (NotificationDatabase) getStorage(appContext);
        Transactional.Transaction transaction = notifications.beginTransaction(false);

        Date now = Calendar.getInstance().getTime();
        try {
            NotificationManager mNotificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            BXCConfig config = getConfig(appContext);

            // The Android notification id comes from the configured strategy, so this cancel finds
            // the notification only if the strategy returns the id it used to display it.
            mNotificationManager.cancel(config.getNotificationStrategy()
                    .getNotificationIdFor(notification));

            // Then, like clearNotifications, it records a cleanup time and deletes stored
            // notifications above STATE_UNREAD in one transaction.
            notifications.setLastCleanup(transaction, now);
            notifications.deleteNotificationsAboveState(transaction, BXCNotification.STATE_UNREAD);

            transaction.markSuccessful();
        } catch (StorageException e) {
        } finally {
            notifications.endTransaction(transaction);
        }
    }

    public static void requireRegistered(Context appContext)
            throws NotRegisteredException {
        PushState state = Boxcar.getState(appContext);
        // registering passes this check, so calls made while registration is still in progress are
        // sent to the server.
        if (state.equals(PushState.unregistered)
                || state.equals(PushState.unregistering)) {
            throw new NotRegisteredException(
                    "Device not registered to Boxcar Push platform");
        }
    }

    /**
     * @param appContext
     * @param notification
     * @param state
     */
    public final void trackNotificationOnServer(Context appContext,
            BXCNotification notification, BXCTrackNotification.State state) {
        Date expiryTime = CryptoUtil.futureDate(30000L);
        BXCTrackNotification params = new BXCTrackNotification(
                notification, state, expiryTime);
        String notificationId = notification.getId();
        NotificationDatabase database = (NotificationDatabase) getStorage(appContext);
        Transactional.Transaction transaction = database.beginTransaction(false);

        try {
            // The local state becomes STATE_TRACKING in its own committed transaction before the
            // server call, and it stays so if that call fails. A failure is posted as a
            // TrackNotificationFailedEvent carrying the payload's target.
            database.updateNotificationState(transaction, notificationId, BXCNotification.STATE_TRACKING);
            transaction.markSuccessful();
        } catch (StorageException e) {

        } finally {
            database.endTransaction(transaction);
        }

        try {
            ServerProxy proxy = getServerProxy(appContext);
            proxy.trackNotification(appContext.getApplicationContext(), params);
        } catch (BXCServerException e) {
            postEvent(new TrackNotificationFailedEvent(params.getTarget(),
                    e));
        }

    }

    public final void ping(Context appContext,
            ServerProxy.SimpleCallback callback) {
        try {
            ServerProxy proxy = getServerProxy(appContext);

            proxy.ping(appContext.getApplicationContext(), callback);
        } catch (BXCServerException e) {

            // A ping failure goes to the caller's callback rather than to the EventBus.
            callback.failed(e);
        }

    }

    /**
     * Loads all notifications in the given state, reading them in chunks of 100.
     * 
     * @param appContext
     * @return
     */
    public final List<BXCNotification> loadNotifications(Context appContext, int state) {
        NotificationDatabase notifications = (NotificationDatabase) getStorage(appContext);
        Transactional.Transaction transaction = notifications.beginTransaction(true);

        int chunkOffset = 0;
        final int chunkSize = 100;
        List<BXCNotification> items = new ArrayList<BXCNotification>();

        try {
            List<BXCNotification> chunk;

            // Stops after the first chunk shorter than 100. For example, 250 rows take queries at
            // offsets 0, 100 and 200 (sizes 100, 100, 50), while exactly 200 rows need a third,
            // empty query.
            do {
                chunk = notifications.getNotificationsByState(transaction,
                        state, chunkOffset, chunkSize);
                items.addAll(chunk);
                chunkOffset += chunkSize;
            } while (chunk.size() == chunkSize);
            transaction.markSuccessful();
        } catch (StorageException e) {
        } finally {
            notifications.endTransaction(transaction);
        }

        return items;
    }

    /**
     * @param notification
     */
    public final void saveNotification(Context appContext,
            BXCNotification notification) {
        NotificationDatabase notifications = (NotificationDatabase) getStorage(appContext);
        Transactional.Transaction transaction = notifications.beginTransaction(false);

        try {
            notifications.insertNotification(transaction, notification);
            // Pruning runs in the same transaction as the insert, so the new row and the deletion
            // commit together.
            notifications.deleteOldNotifications(transaction);

            transaction.markSuccessful();
        } catch (StorageException e) {
        } finally {
            notifications.endTransaction(transaction);
        }
    }

    /**
     * @param appContext
     * @return
     */
    public final List<BXCNotification> loadEvents(Context appContext, int limit) {
        NotificationDatabase notifications = (NotificationDatabase) getStorage(appContext);
        Transactional.Transaction transaction = notifications.beginTransaction(true);

        List<BXCNotification> items = new ArrayList<BXCNotification>();

        try {
            String tag = notifications.tag;
            // When no cleanup time has been recorded, the epoch is used instead, so every unread
            // notification qualifies, up to limit.
            Date lastCleanup = notifications.getSettingDate("last_cleanup");

            if (lastCleanup == null) {
                lastCleanup = new Date(0l);
            }
            // Returns only STATE_UNREAD notifications after lastCleanup, starting at offset 0.
            items = notifications.getNotificationsByStateSince(transaction,
                    BXCNotification.STATE_UNREAD, 0, limit, lastCleanup);

            transaction.markSuccessful();
        } catch (StorageException e) {
        } finally {
            notifications.endTransaction(transaction);
        }

        return items;
    }

	/**
	 * check if activity of the app happened in the last hour.
	 * 
	 * @param currentTime
	 * @param lastActivityTime
	 * @return
	 */
	public static boolean isActiveRecently(Date currentTime, Date lastActivityTime) {
		// A null lastActivityTime counts as inactive. The gap must be strictly under 3600000 ms,
		// so activity exactly one hour ago returns false.
		if (lastActivityTime != null) {
			String s = "Last activity time: " + lastActivityTime;
			if (currentTime.getTime() - lastActivityTime.getTime() < 3600000) {
				return true;
			}
		}
		return false;
	}

    /**
     * It takes the class lock and does nothing else.
     */
    public static synchronized void appBecameInactive(Context appContext) {

    }

    /**
     * Registers again with the stored tags and alias.
     * 
     * @param appContext
     */
    public static synchronized void register(Context appContext)
            throws BXCException {
        checkInitialized();
        List<String> tags = ((PushRegistrationMachine) getRegistrar(appContext))
                .loadTags();

        // Missing stored tags become an empty list so that the three-argument register always
        // receives a list. The alias is whatever loadLastAlias returns.
        if (tags == null) {
            tags = new ArrayList<String>();
        }

        String alias = ((PushRegistrationMachine) getRegistrar(appContext))
                .loadLastAlias();
        register(appContext, tags, alias);

    }

    /**
     * Registers with the stored tags and the given alias.
     * 
     * @param appContext
     * @param alias
     * @throws BXCException
     */
    public static synchronized void register(Context appContext, String alias)
            throws BXCException {
        // Works like register(Context), except that the caller's alias replaces the stored one.
        checkInitialized();
        List<String> tags = ((PushRegistrationMachine) getRegistrar(appContext))
                .loadTags();
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        register(appContext, tags, alias);
    }

    /**
     * A named alias of ServerProxy.SimpleCallback with no added members.
     */
    public interface PingResultCallback extends ServerProxy.SimpleCallback {

    }

    
}
