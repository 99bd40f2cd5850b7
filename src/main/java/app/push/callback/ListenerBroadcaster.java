/*
 * Fans each ServerCallback event out to every listener registered on the owning BaseServerProxy.
 * Each method takes the owner's lock, walks its listenerHandlers map and posts a notifier runnable
 * to the Handler stored for each listener. The notifier carries the event's arguments, so
 * listeners are called later on their handler's thread rather than on the caller's thread.
 * addListener takes the same lock, so registration cannot change the map in the middle of a walk.
 * If no listener is registered, an event is simply dropped.
 */
package app.push.callback;

import android.os.Handler;

import io.boxcar.push.model.BXCRegistration;
import io.boxcar.push.model.BXCTrackNotification;
import io.boxcar.push.rest.ServerProxy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards every callback to all registered listeners, each on its own handler.
 */
public class ListenerBroadcaster
  implements ServerProxy.ServerCallback
{
  /**
   * The owner supplies both the lock and the listener map, so listeners added after this
   * broadcaster is built still receive later events.
   */
  public final BaseServerProxy owner;

  /**
   * Built by BaseServerProxy's field initializer with the proxy itself as the owner.
   */
  public ListenerBroadcaster(BaseServerProxy owner)
  {
    this.owner = owner;
  }

  @Override
  public void onCancelled()
  {
    // The lock is held only while posting. Handler.post queues the notifier without running it, so
    // listener code runs after this lock is released.
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        // WeakHashMap has no defined iteration order, so listeners are notified in no fixed order.
        // Entries whose listener has been collected are not visited.
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          // The boolean returned by post is not checked, so a handler whose looper has quit loses
          // the event without any report.
          handler.post(new CancelledNotifier(this, callback));
        }
      }
    }
  }

  /**
   * BaseServerProxy.broadcastFailure routes here; the one Throwable instance is handed to every
   * listener's notifier.
   */
  @Override
  public void onCreateFailed(Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new CreateFailedNotifier(this, callback, error));
        }
      }
    }
  }

  /**
   * Each listener gets its own DeliveryFailedNotifier carrying the same error object.
   */
  @Override
  public void onDeliveryFailed(Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new DeliveryFailedNotifier(this, callback, error));
        }
      }
    }
  }

  /**
   * Follows the same pattern: one FailureNotifier per listener, each carrying the same error
   * object.
   */
  @Override
  public void onFailure(Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new FailureNotifier(this, callback, error));
        }
      }
    }
  }

  /**
   * There are no event arguments, so each FinishNotifier needs only its target listener.
   */
  @Override
  public void onFinished()
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new FinishNotifier(this, callback));
        }
      }
    }
  }

  /**
   * Network errors are posted per listener in the same way as the other failures.
   */
  @Override
  public void onNetworkError(Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new NetworkErrorNotifier(this, callback, error));
        }
      }
    }
  }

  /**
   * Reached from deliverRegistrationFailure when no per-call callback was given; the registration
   * and error are passed on as received.
   */
  @Override
  public void onRegistrationFailed(BXCRegistration registration, Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new RegistrationFailureNotifier(this, callback, registration, error));
        }
      }
    }
  }

  /**
   * Reached from deliverRegistration when no per-call callback was given; the registration and the
   * response JSON are handed to each notifier.
   */
  @Override
  public void onRegistrationSucceeded(BXCRegistration registration, JSONObject response)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new RegistrationSuccessNotifier(this, callback, registration, response));
        }
      }
    }
  }

  /**
   * Carries no arguments; each listener only learns that the operation has started.
   */
  @Override
  public void onStarted()
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new StartedNotifier(this, callback));
        }
      }
    }
  }

  /**
   * code is copied into each StatusCodeNotifier, so listeners see the value given here.
   */
  @Override
  public void onStatusCode(int code)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new StatusCodeNotifier(this, callback, code));
        }
      }
    }
  }

  /**
   * Carries no arguments; each listener gets a SuccessNotifier bound only to itself.
   */
  @Override
  public void onSuccess()
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new SuccessNotifier(this, callback));
        }
      }
    }
  }

  /**
   * BaseServerProxy.broadcastError routes here.
   */
  @Override
  public void onSyncFailed(Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new SyncFailedNotifier(this, callback, error));
        }
      }
    }
  }

  /**
   * The loop does not look at the tags, so an empty list is still delivered to each listener.
   */
  @Override
  public void onTagsReceived(List<String> tags)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new TagsReceivedNotifier(this, callback, tags));
        }
      }
    }
  }

  /**
   * Each listener receives the notification and the error together in one TrackFailureNotifier.
   */
  @Override
  public void onTrackFailed(BXCTrackNotification notification, Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new TrackFailureNotifier(this, callback, notification, error));
        }
      }
    }
  }

  /**
   * Each listener receives the tracked notification through its own TrackSuccessNotifier.
   */
  @Override
  public void onTrackSucceeded(BXCTrackNotification notification)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new TrackSuccessNotifier(this, callback, notification));
        }
      }
    }
  }

  /**
   * An unregister failure is broadcast the same way, one UnregisterFailedNotifier per listener.
   */
  @Override
  public void onUnregisterFailed(Throwable error)
  {
    synchronized (this.owner.lock)
    {
      if (this.owner.listenerHandlers != null)
      {
        for (Map.Entry<ServerProxy.ServerCallback, Handler> entry : this.owner.listenerHandlers.entrySet())
        {
          ServerProxy.ServerCallback callback = entry.getKey();
          Handler handler = entry.getValue();
          handler.post(new UnregisterFailedNotifier(this, callback, error));
        }
      }
    }
  }
}
