/*
 * Stand-in for the headset's platform voice services (immersive voice commands and dictation),
 * which these machines lack. Written from the request and reply numbers that IVCSDK uses: each
 * reply is computed from its request and carries the request's id. Robolectric hands it to
 * bindService for both service names that the project binds.
 */
package com.lorletix.assistant.service.voicesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.Collections;

public class PlatformVoiceServices extends Handler {
  private static final String PACKAGE = "com.lorletix.assistant";

  private int mRequestCount;
  private String mRequestId = "";

  private PlatformVoiceServices() {
    super(Looper.getMainLooper());
  }

  public static void register(Application application) {
    IBinder binder = new Messenger(new PlatformVoiceServices()).getBinder();
    for (String service : new String[] {"immersivevoicecommands.IVCService", "dictation.DictationService"}) {
      shadowOf(application).setComponentNameAndServiceForBindService(
          new ComponentName(PACKAGE, PACKAGE + ".service.voicesdk." + service), binder);
    }
  }

  @Override
  public void handleMessage(Message request) {
    Bundle data = request.getData();
    Messenger client = request.replyTo;
    switch (request.what) {
      case 1001: // voice: there is no microphone here, so listening starts and nothing is heard
        mRequestId = "request-" + ++mRequestCount;
        reply(client, mRequestId, 1011, null, null);
        reply(client, mRequestId, 1018, "state", 3);
        reply(client, mRequestId, 1012, null, null);
        break;
      case 1003: // text
        mRequestId = "request-" + ++mRequestCount;
        String text = data.getString("text", "");
        if (text.isEmpty()) {
          Bundle error = new Bundle();
          error.putString("error", "EmptyText");
          error.putString("errorMessage", "Text activation needs a text.");
          reply(client, mRequestId, 1, error);
          break;
        }
        String partial = text.split(" ")[0];
        reply(client, mRequestId, 1011, null, null);
        reply(client, mRequestId, 1018, "state", 3);
        reply(client, mRequestId, 1016, "text", partial);
        reply(client, mRequestId, 1017, "text", text);
        reply(client, mRequestId, 1007, "json", json(partial));
        reply(client, mRequestId, 1008, "json", json(text));
        reply(client, mRequestId, 1009, null, null);
        reply(client, mRequestId, 1018, "state", 0);
        break;
      case 1002: // deactivation, of the given request or else the latest
        String requestId = data.getString("requestId", mRequestId);
        reply(client, requestId, 1013, "stopReason", 1);
        reply(client, requestId, data.getBoolean("abort") ? 1006 : 1009, null, null);
        reply(client, requestId, 1018, "state", 0);
        break;
    }
  }

  private static String json(String text) {
    return new JSONObject(Collections.singletonMap("text", text)).toString();
  }

  private static void reply(Messenger client, String requestId, int what, String key, Object value) {
    Bundle data = new Bundle();
    if (value instanceof Integer) {
      data.putInt(key, (Integer) value);
    } else if (value != null) {
      data.putString(key, (String) value);
    }
    reply(client, requestId, what, data);
  }

  private static void reply(Messenger client, String requestId, int what, Bundle data) {
    data.putString("requestId", requestId);
    Message msg = Message.obtain(null, what);
    msg.setData(data);
    try {
      client.send(msg);
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    }
  }
}
