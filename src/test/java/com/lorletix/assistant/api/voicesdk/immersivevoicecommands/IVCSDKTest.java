/*
 * Tests IVCSDK against a fake service: a main-looper Handler behind a Messenger, registered for
 * the IVCService component, that keeps a copy of every request. connected builds an SDK with a
 * proxy listener that logs each callback into calls, plus a runtime config. sent drains the main
 * looper so queued requests arrive. reply and replyAll answer through the replyTo of the first
 * request, so a test must send something before replying. Requests and replies both travel over
 * the main looper, so every assertion follows an idle.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IVCSDKTest {
  private static final ComponentName SERVICE =
      new ComponentName(
          "com.lorletix.assistant",
          "com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService");

  private final List<Message> requests = new ArrayList<>();
  private final List<String> calls = new ArrayList<>();
  private Application app;
  /**
   * Sent as "state" in every reply; 3 is the value that makes reply 1018 report an active request,
   * and stateAndMicFollowReplies lowers it to 1.
   */
  private int state = 3;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Handler service =
        new Handler(Looper.getMainLooper()) {
          @Override
          public void handleMessage(Message msg) {
            // Copied because the looper recycles msg once handleMessage returns.
            requests.add(Message.obtain(msg));
          }
        };
    shadowOf(app).setComponentNameAndServiceForBindService(
        SERVICE, new Messenger(service).getBinder());
  }

  private IVCSDK connected(String version, String clientName) {
    IVCSDK sdk = new IVCSDK(app, version);
    sdk.setListener(
        (IVCEventsListener)
            Proxy.newProxyInstance(
                IVCEventsListener.class.getClassLoader(),
                new Class<?>[] {IVCEventsListener.class},
                (proxy, method, args) -> {
                  calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                  return null;
                }));
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = clientName;
    sdk.setRuntimeConfig(config);
    // connect returns true even when binding throws SecurityException, which
    // securityExceptionMarksUnsupportedAndTellsListener relies on.
    assertTrue(sdk.connect());
    return sdk;
  }

  private List<Message> sent() {
    shadowOf(Looper.getMainLooper()).idle();
    return requests;
  }

  /** Sends the service's reply to the client behind the first request. */
  private void reply(int what, String requestId) throws RemoteException {
    // Carries every key any callback reads, so one bundle serves all reply numbers; each callback
    // ignores the keys it doesn't use.
    Bundle data = new Bundle();
    data.putString("error", "E");
    data.putString("errorMessage", "M");
    data.putString("json", "J");
    data.putString("text", "T");
    data.putFloat("level", 0.5f);
    data.putInt("stopReason", 2);
    data.putInt("state", state);
    data.putLong("finishTimestamp", 7);
    data.putDouble("duration", 1.5);
    if (requestId != null) {
      data.putString("requestId", requestId);
    }
    Message msg = Message.obtain(null, what);
    msg.setData(data);
    // Fails with IndexOutOfBoundsException when no request was sent. The closing sent() drains the
    // looper so the reply reaches the listener before the caller asserts.
    sent().get(0).replyTo.send(msg);
    sent();
  }

  private void replyAll(String requestId) throws RemoteException {
    // Reply numbers in the order of WITH_ID: 1 gives onError, 2 gives onServiceNotAvailable, and
    // 1006 to 1017 give onAborted through onFullTranscription. 1018 carries the state, and 1019
    // gives onAudioDurationTrackerFinished.
    for (int what : new int[] {1, 2, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014,
        1015, 1016, 1017, 1018, 1019}) {
      reply(what, requestId);
    }
  }

  @Test
  public void connectBindsAndShutdownUnbindsOnce() {
    IVCSDK sdk = connected("57.0", "unity");
    sent();
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    sdk.shutdown();
    // The second shutdown must not unbind again, so the unbound count stays 1; isSupported is
    // still true afterwards.
    sdk.shutdown();
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    assertTrue(sdk.isSupported());
  }

  @Test
  public void securityExceptionMarksUnsupportedAndTellsListener() {
    shadowOf(app).setThrowInBindService(new SecurityException("denied"));
    IVCSDK sdk = connected("57.0", "unity");
    assertFalse(sdk.isSupported());
    assertEquals(Arrays.asList("onServiceNotAvailable[SecurityException, denied]"), calls);
    sdk.shutdown();
    // No binding was made, so shutdown unbinds nothing.
    assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
  }

  /** Each request sent, as its number followed by the given extras. */
  private String sent(String... keys) {
    List<String> described = new ArrayList<>();
    for (Message msg : sent()) {
      assertEquals("unity", msg.getData().getBundle("config").getString("clientName"));
      assertEquals("57.0", msg.getData().getString("clientSDKVersion"));
      StringBuilder request = new StringBuilder().append(msg.what);
      for (String key : keys) {
        // A missing key prints as null, as in "1001 null null" for a plain activate.
        request.append(' ').append(msg.getData().get(key));
      }
      described.add(request.toString());
    }
    return described.toString();
  }

  @Test
  public void activationsSendRequest1001WithConfigAndExtras() {
    IVCSDK sdk = connected("57.0", "unity");
    // Sent before the service has connected: held until it does.
    sdk.activate();
    sdk.activate("o1");
    sdk.activateImmediately();
    sdk.activateImmediately("o2");
    // options is absent unless given, and immediately is true only for the activateImmediately
    // forms.
    assertEquals(
        "[1001 null null, 1001 o1 null, 1001 null true, 1001 o2 true]",
        sent("options", "immediately"));
  }

  @Test
  public void textActivationSendsRequest1003() {
    connected("57.0", "unity").activate("lights on", "o");
    assertEquals("[1003 lights on o]", sent("text", "options"));
  }

  @Test
  public void deactivationsSendRequest1002WithAbortAndRequestId() {
    IVCSDK sdk = connected("57.0", "unity");
    sdk.deactivate();
    sdk.deactivate("r1");
    sdk.deactivateAndAbortRequest();
    sdk.deactivateAndAbortRequest("r2");
    // requestId is sent only when given, and abort is true only for deactivateAndAbortRequest.
    assertEquals(
        "[1002 null null, 1002 r1 null, 1002 null true, 1002 r2 true]",
        sent("requestId", "abort"));
  }

  /** Every reply but 1018 as its callback, with the request id r1. */
  private static final String WITH_ID =
      "[onError[E, M, J, r1], onServiceNotAvailable[E, M], onAborted[r1], "
            + "onPartialResponse[J, r1], onResponse[J, r1], onRequestCompleted[r1], "
            + "onMicLevelChanged[0.5, r1], onRequestCreated[r1], onStartListening[r1], "
            + "onStoppedListening[2, r1], onMicDataSent[r1], onMinimumWakeThresholdHit[r1], "
            + "onPartialTranscription[T, r1], onFullTranscription[T, r1], "
            + "onAudioDurationTrackerFinished[7, 1.5]]";

  @Test
  public void repliesReachListenerWithRequestIdFromVersion57() throws RemoteException {
    connected("57.0", "unity").activate();
    replyAll("r1");
    assertEquals(WITH_ID, calls.toString());
  }

  @Test
  public void repliesTakePlainFormsBelow57WithoutIdOrWithMalformedVersion()
      throws RemoteException {
    // Strips the id from the expected calls: "onError[E, M, J, r1]" becomes "onError[E, M, J]" and
    // "onAborted[r1]" becomes "onAborted[]".
    String plain = WITH_ID.replace(", r1]", "]").replace("[r1]", "[]");
    // A version below 57, a reply with no request id, and a version of "57" without a minor part
    // each give the plain forms.
    String[][] cases = {{"56.9", "r1"}, {"57.0", null}, {"57", "r1"}};
    for (String[] c : cases) {
      calls.clear();
      requests.clear();
      connected(c[0], "unity").activate();
      replyAll(c[1]);
      assertEquals(c[0] + " " + c[1], plain, calls.toString());
    }
  }

  @Test
  public void partialResponsesDependOnClientNameAndVersion() throws RemoteException {
    String[][] cases = {
      {"wit-unity", "43.9", "false"}, {"wit-unity", "44.0", "true"}, {"other", "1.0", "true"}
    };
    for (String[] c : cases) {
      calls.clear();
      requests.clear();
      connected(c[1], c[0]).activate();
      reply(1007, "r1");
      assertEquals(c[0] + " " + c[1], Boolean.parseBoolean(c[2]), !calls.isEmpty());
    }
  }

  @Test
  public void stateAndMicFollowReplies() throws RemoteException {
    IVCSDK sdk = connected("57.0", "unity");
    sdk.activate();
    reply(1018, "r1");
    // State 3 marks both the session and the request active; state 1 keeps the session active and
    // ends the request.
    assertTrue(sdk.isActive() && sdk.isRequestActive());
    state = 1;
    reply(1018, "r1");
    assertTrue(sdk.isActive());
    assertFalse(sdk.isRequestActive());
    // 1012 (onStartListening) turns the mic on and 1013 (onStoppedListening) turns it off.
    reply(1012, "r1");
    assertTrue(sdk.isMicActive());
    reply(1013, "r1");
    assertFalse(sdk.isMicActive());
    // Without a request id the reply takes the older clients' path.
    reply(1012, null);
    assertTrue(sdk.isMicActive());
    reply(1013, null);
    assertFalse(sdk.isMicActive());
  }
}
