/*
 * Wraps one VoiceSDKConnection to the dictation service: connect binds it and records that a
 * binding exists, and shutdown unbinds it. Replies are only logged, and no method sends a request.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binds to the platform dictation service for the Unity dictation fragment.
 */
public class PlatformDictationSDK {
  private static final String TAG = "VoiceSDK:Dictation";
  private static final String SERVICE_DICTATION =
      "com.lorletix.assistant.service.voicesdk.dictation.DictationService";

  private String mClientSDKVersion = "";
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);
  private final VoiceSDKConnection mVoiceSDKConnection;
  /**
   * Reads mClientSDKVersion on each send, so requests carry the version given to the constructor.
   */
  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        @Override
        public String getCoreBridgeSDKVersion() {
          return "platformDictation_v0.0.1";
        }

        @Override
        public String getClientSDKVersion() {
          return mClientSDKVersion;
        }
      };

  public PlatformDictationSDK(Context context, String clientSDKVersion) {
    mClientSDKVersion = clientSDKVersion;
    mVoiceSDKConnection =
        new VoiceSDKConnection(context, SERVICE_DICTATION, mIVoiceSDKMetadataProvider) {
          @Override
          public void onHandleMessage(Message msg) {
            Log.d(TAG, "Dictation service sent message " + msg.what);
          }
        };
  }

  public void connect(Context context) {
    mVoiceSDKConnection.bind(context);
    // Set even when bindService returns false, since bind only logs that case; shutdown then still
    // unbinds.
    mIsBoundToService.set(true);
  }

  /**
   * Before any connect the flag is false, so shutdown does nothing.
   */
  public void shutdown() {
    // Repeated calls unbind only once.
    if (mIsBoundToService.getAndSet(false)) {
      mVoiceSDKConnection.unbind();
    }
  }
}
