/*
 * Sends numbered requests to a bound service through a Messenger and routes the service's replies
 * to the subclass. bind starts the binding; send builds a Bundle holding both SDK versions plus
 * the caller's extras. While no service Messenger exists, send queues the message in mPending, and
 * onServiceConnected flushes that queue in order. send, unbind and both connection callbacks
 * synchronize on the instance, so a request is never both queued and flushed, nor lost between the
 * two.
 */
package com.lorletix.assistant.api.voicesdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The binding to one platform voice service: requests go out as numbered messages carrying the
 * SDK versions, and the service's replies come back to onHandleMessage on the main thread.
 */
public abstract class VoiceSDKConnection {
  private static final String TAG = "VoiceSDK:Connection";
  private static final String SERVICE_PACKAGE = "com.lorletix.assistant";

  public interface ISending {
    void onSend(Bundle msg);
  }

  private final String mServiceName;
  private final IVoiceSDKMetadataProvider mMetadataProvider;
  /**
   * One Messenger is shared by every request, so all replies of this connection reach the same
   * handler.
   */
  private final Messenger mReplyTo =
      new Messenger(
          new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
              onHandleMessage(msg);
            }
          });
  /** Requests sent after bind but before the service has connected. */
  private final List<Message> mPending = new ArrayList<>();
  private Messenger mService;
  private Context mBoundContext;

  private final ServiceConnection mServiceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
          Log.d(TAG, "Connected to " + name);
          synchronized (VoiceSDKConnection.this) {
            mService = new Messenger(binder);
            for (Message msg : mPending) {
              deliver(msg);
            }
            mPending.clear();
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          Log.w(TAG, "Disconnected from " + name);
          synchronized (VoiceSDKConnection.this) {
            mService = null;
          }
        }
      };

  public VoiceSDKConnection(
      Context context, String serviceName, IVoiceSDKMetadataProvider metadataProvider) {
    mServiceName = serviceName;
    mMetadataProvider = metadataProvider;
  }

  public abstract void onHandleMessage(Message msg);

  public void bind(Context context) {
    Intent intent = new Intent().setComponent(new ComponentName(SERVICE_PACKAGE, mServiceName));
    if (!context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
      Log.w(TAG, "Could not bind " + mServiceName);
    }
    mBoundContext = context;
  }

  /**
   * Must follow bind: before it, mBoundContext is null and unbindService throws
   * NullPointerException. Queued requests that never reached the service are dropped.
   */
  public synchronized void unbind() {
    mBoundContext.unbindService(mServiceConnection);
    mBoundContext = null;
    mService = null;
    mPending.clear();
  }

  public synchronized void send(int msgId, ISending sending) {
    Bundle data = new Bundle();
    data.putString("coreBridgeSDKVersion", mMetadataProvider.getCoreBridgeSDKVersion());
    data.putString("clientSDKVersion", mMetadataProvider.getClientSDKVersion());
    if (sending != null) {
      // Runs after the versions are put, so an extra under coreBridgeSDKVersion or
      // clientSDKVersion would replace them.
      sending.onSend(data);
    }
    Message msg = Message.obtain(null, msgId);
    msg.setData(data);
    msg.replyTo = mReplyTo;
    if (mService == null) {
      mPending.add(msg);
    } else {
      deliver(msg);
    }
  }

  /**
   * Callers hold the instance lock. A RemoteException is only logged; the message is not requeued
   * or retried.
   */
  private void deliver(Message msg) {
    try {
      mService.send(msg);
    } catch (RemoteException e) {
      Log.e(TAG, "Could not send message " + msg.what + " to " + mServiceName, e);
    }
  }
}
