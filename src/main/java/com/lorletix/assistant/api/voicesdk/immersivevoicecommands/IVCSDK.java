/*
 * Binds to an Android voice-command service through a VoiceSDKConnection and exchanges numbered
 * messages with it. Commands from activate and deactivate go out through send, which attaches the
 * runtime configuration bundle to each message, so setRuntimeConfig must be called before any of
 * them. Replies arrive in onHandleMessage, which updates the mic flag and the state code read by
 * isActive and isRequestActive, and forwards the rest to the listener. Clients whose major version
 * is 57 or higher get request ids on most callbacks when the service sends one; others get the
 * overloads without ids.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

public class IVCSDK {
  private static final String TAG = "VoiceSDK:IVCSDK";
  private static final String SERVICE_IVC =
      "com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService";
  private static final int WAITING_TIMEOUT_MS = 8000;

  /**
   * Starts true and turns false only when binding throws a SecurityException in connect(Context).
   */
  private boolean mIsSupported = true;
  private boolean mIsMicActive;
  private IVCEventsListener mListener;
  /**
   * Written only by message 1018 and zero until then; isActive and isRequestActive compare against
   * it.
   */
  private int mCurrentState;
  private WitRuntimeConfiguration mConfig;
  private String mClientSDKVersion = "";
  private Context mContext;
  /**
   * Set only by setRuntimeConfig; while false, partial-response messages (1007) are dropped rather
   * than forwarded.
   */
  private boolean shouldSendPartialResponses = false;

  /**
   * Tracks whether bind succeeded, so shutdown unbinds at most once per successful bind.
   */
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);
  private final VoiceSDKConnection mVoiceSDKConnection;
  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        @Override
        public String getCoreBridgeSDKVersion() {
          return "platformVoiceCommands_v0.0.1";
        }

        @Override
        public String getClientSDKVersion() {
          // Reads the field at call time, so the connection reports the version passed to the
          // constructor.
          return mClientSDKVersion;
        }
      };

  public IVCSDK(Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;
    // The anonymous subclass routes every message the connection receives into this object's
    // dispatcher.
    mVoiceSDKConnection =
        new VoiceSDKConnection(context, SERVICE_IVC, mIVoiceSDKMetadataProvider) {
          @Override
          public void onHandleMessage(Message msg) {
            IVCSDK.this.onHandleMessage(msg);
          }
        };
  }

  private void onHandleMessage(Message msg) {
    // Without a listener each incoming message is only logged and dropped, including state (1018)
    // and mic start and stop messages, so isActive and isMicActive stay unchanged.
    if (mListener == null) {
      Log.w(TAG, "No listener added to receive responses from system service.");
    } else {
      // A missing id reads as empty, which sends the message down the branch without ids even for
      // newer clients.
      String requestId = msg.getData().getString("requestId", "");
      // Clients from major version 57 on receive the request id with every callback
      if (!requestId.isEmpty() && clientVersionIsAtLeast(57)) {
        switch (msg.what) {
          case 1:
            {
              String error = msg.getData().getString("error", "");
              String errorMessage = msg.getData().getString("errorMessage", "");
              String json = msg.getData().getString("json", "");
              mListener.onError(error, errorMessage, json, requestId);
              Log.e(TAG, "Platform returned an error: " + error + " - " + errorMessage + "\n" + json);
              break;
            }
          case 2:
            {
              // Both branches fill in these defaults when the service omits the fields, and
              // neither passes the request id here.
              String error = msg.getData().getString("error", "ServiceAccessDenied");
              String errorMessage = msg.getData().getString("errorMessage", "Unknown Reason");
              mListener.onServiceNotAvailable(error, errorMessage);
              break;
            }
          case 1006:
            {
              mListener.onAborted(requestId);
              break;
            }
          case 1008:
            {
              String json = msg.getData().getString("json", "{}");
              mListener.onResponse(json, requestId);
              break;
            }
          case 1009:
            {
              mListener.onRequestCompleted(requestId);
              break;
            }
          case 1010:
            {
              // Bundle.getFloat yields 0.0 when the key is absent.
              float level = msg.getData().getFloat("level");
              mListener.onMicLevelChanged(level, requestId);
              break;
            }
          case 1011:
            {
              mListener.onRequestCreated(requestId);
              break;
            }
          case 1012:
            {
              // The mic flag follows start (1012) and stop (1013) messages only; nothing else
              // changes it.
              mIsMicActive = true;
              mListener.onStartListening(requestId);
              break;
            }
          case 1013:
            {
              // A missing stop reason is reported as 0.
              int stopReason = msg.getData().getInt("stopReason", 0);
              mIsMicActive = false;
              mListener.onStoppedListening(stopReason, requestId);
              break;
            }
          case 1014:
            {
              mListener.onMicDataSent(requestId);
              break;
            }
          case 1015:
            {
              mListener.onMinimumWakeThresholdHit(requestId);
              break;
            }
          case 1007:
            {
              // Depends on setRuntimeConfig; before it is called the flag is false and these
              // messages are ignored.
              if (shouldSendPartialResponses) {
                String json = msg.getData().getString("json", "{}");
                mListener.onPartialResponse(json, requestId);
              }
              break;
            }
          case 1016:
            {
              String text = msg.getData().getString("text", "");
              mListener.onPartialTranscription(text, requestId);
              break;
            }
          case 1017:
            {
              String text = msg.getData().getString("text", "");
              mListener.onFullTranscription(text, requestId);
              break;
            }
          case 1018:
            {
              // Only stores the state, with no callback; a missing value resets it to 0, which
              // isActive treats as inactive.
              mCurrentState = msg.getData().getInt("state", 0);
              break;
            }
          case 1019:
            {
              // Handled the same in both branches; this callback never takes a request id.
              long finishTimestamp = msg.getData().getLong("finishTimestamp", 0);
              double duration = msg.getData().getDouble("duration", 0.0);
              mListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
              break;
            }
        }
      } else {
        // Same message codes as above, mapped onto the listener overloads that take no request id.
        switch (msg.what) {
          case 1:
            {
              String error = msg.getData().getString("error", "");
              String errorMessage = msg.getData().getString("errorMessage", "");
              String json = msg.getData().getString("json", "");
              mListener.onError(error, errorMessage, json);
              Log.e(TAG, "Platform returned an error: " + error + " - " + errorMessage + "\n" + json);
              break;
            }
          case 2:
            {
              String error = msg.getData().getString("error", "ServiceAccessDenied");
              String errorMessage = msg.getData().getString("errorMessage", "Unknown Reason");
              mListener.onServiceNotAvailable(error, errorMessage);
              break;
            }
          case 1006:
            {
              mListener.onAborted();
              break;
            }
          case 1008:
            {
              String json = msg.getData().getString("json", "{}");
              mListener.onResponse(json);
              break;
            }
          case 1009:
            {
              mListener.onRequestCompleted();
              break;
            }
          case 1010:
            {
              float level = msg.getData().getFloat("level");
              mListener.onMicLevelChanged(level);
              break;
            }
          case 1011:
            {
              mListener.onRequestCreated();
              break;
            }
          case 1012:
            {
              mIsMicActive = true;
              mListener.onStartListening();
              break;
            }
          case 1013:
            {
              int stopReason = msg.getData().getInt("stopReason", 0);
              mIsMicActive = false;
              mListener.onStoppedListening(stopReason);
              break;
            }
          case 1014:
            {
              mListener.onMicDataSent();
              break;
            }
          case 1015:
            {
              mListener.onMinimumWakeThresholdHit();
              break;
            }
          case 1007:
            {
              if (shouldSendPartialResponses) {
                String json = msg.getData().getString("json", "{}");
                mListener.onPartialResponse(json);
              }
              break;
            }
          case 1016:
            {
              String text = msg.getData().getString("text", "");
              mListener.onPartialTranscription(text);
              break;
            }
          case 1017:
            {
              String text = msg.getData().getString("text", "");
              mListener.onFullTranscription(text);
              break;
            }
          case 1018:
            {
              mCurrentState = msg.getData().getInt("state", 0);
              break;
            }
          case 1019:
            {
              long finishTimestamp = msg.getData().getLong("finishTimestamp", 0);
              double duration = msg.getData().getDouble("duration", 0.0);
              mListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
              break;
            }
        }
      }
    }
  }

  /**
   * Uses the constructor's context; returns false without binding if that context was null.
   */
  public boolean connect() {
    if (mContext != null) {
      connect(mContext);
      return true;
    } else {
      return false;
    }
  }

  public void connect(Context context) {
    try {
      // The bound flag is set only after bind returns; any exception other than SecurityException
      // propagates and leaves it false.
      mVoiceSDKConnection.bind(context);
      mIsBoundToService.set(true);
    } catch (SecurityException e) {
      // A listener must already be set to hear about this failure; otherwise only isSupported
      // reveals it.
      mIsSupported = false;
      if (mListener != null) {
        mListener.onServiceNotAvailable("SecurityException", e.getMessage());
      }
    }
  }

  public void shutdown() {
    // Calling shutdown again, or before any successful connect, does nothing.
    if (mIsBoundToService.get()) {
      mVoiceSDKConnection.unbind();
      mIsBoundToService.set(false);
    }
  }

  public void setListener(IVCEventsListener listener) {
    mListener = listener;
  }

  public boolean isActive() {
    // State codes compare numerically: 0 is inactive, any positive value is active, and 3 or above
    // is a live request, so state 2 counts as active without a request.
    return mCurrentState > 0;
  }

  public boolean isRequestActive() {
    return mCurrentState >= 3;
  }

  public boolean isMicActive() {
    return mIsMicActive;
  }

  public boolean isSupported() {
    return mIsSupported;
  }

  public void setRuntimeConfig(WitRuntimeConfiguration config) {
    Log.d(TAG, "Runtime configuration has been set.");
    mConfig = config;
    // The config and its clientName must be non-null. Example: clientName "wit-unity" with version
    // "43.2" parses to 43, so partial responses stay off; any other client name always gets them.
    if (mConfig.clientName.equals("wit-unity")) {
      shouldSendPartialResponses = clientVersionIsAtLeast(44);
    } else {
      shouldSendPartialResponses = true;
    }
  }

  // Whether the major part of the client SDK version is at least the given version
  private boolean clientVersionIsAtLeast(int version) {
    int parsedVersion;
    try {
      // Takes the digits before the first dot, so "57.0.3" gives 57; with no dot indexOf returns
      // -1, substring throws, and the check fails below.
      parsedVersion =
          Integer.parseInt(mClientSDKVersion.substring(0, mClientSDKVersion.indexOf('.')));
    } catch (IndexOutOfBoundsException e) {
      Log.w(TAG, "Invalid clientSDKVersion format.", e);
      return false;
    } catch (NumberFormatException e) {
      Log.w(TAG, "Invalid clientSDKVersion format.", e);
      return false;
    }
    return parsedVersion >= version;
  }



  private void send(int msgId) {
    send(msgId, null);
  }

  private void send(int msgId, VoiceSDKConnection.ISending sending) {
    mVoiceSDKConnection.send(
        msgId,
        msg -> {
          // mConfig must be set, since every outgoing message carries its bundle under "config";
          // the caller's fields are added after it.
          msg.putBundle("config", mConfig.toBundle());
          if (sending != null) {
            sending.onSend(msg);
          }
        });
  }

  /**
   * Message 1001 is shared by the four activate overloads that take no text; they differ only in
   * adding "options" and an "immediately" flag.
   */
  public void activate() {
    send(1001);
  }

  public void activate(String options) {
    send(1001, msg -> msg.putString("options", options));
  }

  public void activateImmediately() {
    send(1001, msg -> msg.putBoolean("immediately", true));
  }

  public void activateImmediately(String options) {
    send(
        1001,
        msg -> {
          msg.putString("options", options);
          msg.putBoolean("immediately", true);
        });
  }

  /**
   * Unlike the other activate overloads this sends message 1003, carrying the given text along
   * with the options.
   */
  public void activate(String text, String options) {
    send(
        1003,
        msg -> {
          msg.putString("text", text);
          msg.putString("options", options);
        });
  }

  /**
   * Every deactivate overload sends message 1002; the variants add an "abort" flag, a "requestId",
   * or both.
   */
  public void deactivate() {
    send(1002);
  }

  public void deactivateAndAbortRequest() {
    send(1002, msg -> msg.putBoolean("abort", true));
  }

  public void deactivate(String requestId) {
    send(1002, msg -> msg.putString("requestId", requestId));
  }

  public void deactivateAndAbortRequest(String requestId) {
    send(
        1002,
        msg -> {
          msg.putBoolean("abort", true);
          msg.putString("requestId", requestId);
        });
  }
}
