/*
 * Runs the Unity client flow once on a Robolectric activity. It registers the service binder for
 * both service names, attaches the dictation fragment, then connects an IVCSDK whose listener
 * prints every callback. It sends a text activation, a voice activation and an aborting
 * deactivation, printing isActive, isRequestActive and isMicActive after each, and finally shuts
 * down and detaches. Every step that posts work is followed by idle(), because binding callbacks
 * and the service's replies are only handled when the main looper is drained.
 */
package com.lorletix.assistant.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.service.voicesdk.PlatformVoiceServices;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity app's part, under Robolectric and against the stand-in services; run by the
 * README's start command, with -Dtext="..." for the text activation.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  private static final String VERSION = "57.0";

  @Test
  public void run() {
    String text = System.getProperty("text", "turn on the lights");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Must come before createAndAttach and connect, so that bindService finds a binder for both
    // component names.
    PlatformVoiceServices.register(activity.getApplication());

    UnityDictationServiceFragment fragment =
        UnityDictationServiceFragment.createAndAttach(activity, VERSION);
    idle();
    System.out.println("dictation service held: " + (fragment.getService() != null) + ", bindings: "
        + shadowOf(activity.getApplication()).getBoundServiceConnections().size());

    IVCSDK ivc = new IVCSDK(activity, VERSION);
    // A dynamic proxy answers every overload of IVCEventsListener; all of them are void, so
    // returning null is enough, and args is null for the no-argument ones, printed as [].
    ivc.setListener((IVCEventsListener) Proxy.newProxyInstance(
        IVCEventsListener.class.getClassLoader(), new Class<?>[] {IVCEventsListener.class},
        (proxy, method, args) -> {
          System.out.println("  " + method.getName() + (args == null ? "[]" : Arrays.toString(args)));
          return null;
        }));
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    // IVCSDKTest shows that a wit-unity client drops partial responses below client version 44.0;
    // at 57.0 they still reach the listener.
    config.clientName = "wit-unity";
    ivc.setRuntimeConfig(config);
    System.out.println("connect: " + ivc.connect());

    System.out.println("activate(\"" + text + "\", \"{}\")");
    ivc.activate(text, "{}");
    idle();
    printState(ivc);
    System.out.println("activate()");
    ivc.activate();
    idle();
    printState(ivc);
    System.out.println("deactivateAndAbortRequest()");
    ivc.deactivateAndAbortRequest();
    idle();
    printState(ivc);

    ivc.shutdown();
    fragment.detach();
    idle();
    System.out.println("shut down; fragment detached: " + fragment.isDetached() + ", unbound: "
        + shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
  }

  private static void printState(IVCSDK ivc) {
    System.out.println("isActive=" + ivc.isActive() + " isRequestActive=" + ivc.isRequestActive()
        + " isMicActive=" + ivc.isMicActive());
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
