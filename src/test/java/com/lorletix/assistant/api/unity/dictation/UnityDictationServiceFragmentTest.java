/*
 * Checks the Unity dictation fragment through Robolectric's record of bound and unbound
 * connections. The fragment must bind the dictation service when attached, swap in a newly bound
 * service when attached again under the same tag, and release every binding once the activity is
 * destroyed.
 */
package com.lorletix.assistant.api.unity.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UnityDictationServiceFragmentTest
{
    private ActivityController<Activity> controller;
    private Activity activity;
    private ShadowApplication app;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        app = shadowOf(activity.getApplication());
        // A plain Binder suffices, because PlatformDictationSDK offers no way to send a request,
        // so nothing is ever written to it.
        app.setComponentNameAndServiceForBindService(new ComponentName("com.lorletix.assistant",
                "com.lorletix.assistant.service.voicesdk.dictation.DictationService"), new Binder());
    }

    private static void idle()
    {
        // Fragment transactions and service-connection callbacks run only when the main looper is
        // drained, so each step is followed by this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createAndAttachAddsFragmentThatBindsDictationService()
    {
        // Uses the overload without a tag; the later tests pass "t" so they can reattach under a
        // known tag.
        UnityDictationServiceFragment fragment = UnityDictationServiceFragment.createAndAttach(activity, "57.0");
        idle();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getService());
        assertEquals(1, app.getBoundServiceConnections().size());
        assertTrue(app.getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void reattachWithSameTagReplacesServiceWithConnectedOne()
    {
        UnityDictationServiceFragment fragment = UnityDictationServiceFragment.createAndAttach(activity, "t", "57.0");
        idle();
        PlatformDictationSDK old = fragment.getService();
        assertSame(fragment, UnityDictationServiceFragment.createAndAttach(activity, "t", "57.0"));
        idle();
        assertSame(fragment, activity.getFragmentManager().findFragmentByTag("t"));
        assertNotSame(old, fragment.getService());
        // The old service is unbound, the new one bound.
        assertEquals(1, app.getUnboundServiceConnections().size());
        // The bound count stays 1 because Robolectric drops a connection from the bound list when
        // it is unbound.
        assertEquals(1, app.getBoundServiceConnections().size());
    }

    @Test
    public void detachThenOnDetachUnbindsAndClearsService()
    {
        UnityDictationServiceFragment fragment = UnityDictationServiceFragment.createAndAttach(activity, "t", "57.0");
        idle();
        fragment.detach();
        idle();
        assertTrue(fragment.isDetached());
        // Attached again from Unity, then the activity goes away.
        UnityDictationServiceFragment.createAndAttach(activity, "t", "57.0");
        idle();
        assertTrue(fragment.isAdded() && !fragment.isDetached());
        assertEquals(1, app.getBoundServiceConnections().size());
        // Destroying the activity tears down the fragment, which by now has been bound twice: at
        // first attach and on reattach after detach.
        controller.pause().stop().destroy();
        assertNull(fragment.getService());
        // Two unbinds in all, one for each binding, and none left bound.
        assertEquals(2, app.getUnboundServiceConnections().size());
        assertTrue(app.getBoundServiceConnections().isEmpty());
    }
}
