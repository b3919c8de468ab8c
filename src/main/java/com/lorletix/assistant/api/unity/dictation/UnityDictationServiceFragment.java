/*
 * Keeps a dictation service object inside a fragment that has no view, so that its connection
 * follows the activity's fragment lifecycle. createAndAttach finds the fragment by tag and either
 * adds a new one, which onAttach then connects, or re-attaches the existing one with a freshly
 * connected service. onDetach shuts the service down and clears it.
 */
package com.lorletix.assistant.api.unity.dictation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

public class UnityDictationServiceFragment extends Fragment
{
    private static final String TAG = "Assistant:UDSF";

    /**
     * Built once when the class initializes, so every lookup with this default tag in the same
     * process uses the same string.
     */
    private static final String FRAGMENT_TAG = TAG + ":" + SystemClock.elapsedRealtime();

    public static UnityDictationServiceFragment createAndAttach(Activity activity, String clientSDKVersion)
    {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

    public static UnityDictationServiceFragment createAndAttach(Activity activity, String tag, String clientSDKVersion)
    {
        UnityDictationServiceFragment fragment = (UnityDictationServiceFragment)activity.getFragmentManager().findFragmentByTag(tag);
        // Kept for onAttach, which has no version parameter and uses the latest value to build a
        // service when none exists.
        sClientSDKVersion = clientSDKVersion;
        if (fragment == null)
        {
            Log.d(TAG, "Creating and adding service fragment.");
            fragment = new UnityDictationServiceFragment();
            // Assigned before the add commits, so onAttach finds it and only connects it instead
            // of building a second one.
            fragment.mDictationService = new PlatformDictationSDK(activity, clientSDKVersion);
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        }
        else
        {
            Log.d(TAG, "Re-attaching service fragment");
            // The old service's binding is released before it is replaced; attach does not call
            // onAttach, so the new instance is connected here.
            if (fragment.mDictationService != null)
            {
                fragment.mDictationService.shutdown();
                fragment.mDictationService = null;
            }
            fragment.mDictationService = new PlatformDictationSDK(activity, clientSDKVersion);
            fragment.mDictationService.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (mDictationService != null)
        {
            Log.d(TAG, "Assistant Dictation Fragment is attached.");
            mDictationService.connect(getActivity());
        }
        else
        {
            Log.d(TAG, "onAttach: Instantiating");
            mDictationService = new PlatformDictationSDK(getActivity(), sClientSDKVersion);
            mDictationService.connect(getActivity());
        }

    }

    @Override
    public void onDetach()
    {
        Log.d(TAG, "Assistant Dictation Fragment is deattached.");
        // Clearing the field makes getService return null and lets a later onAttach build a new
        // service.
        if (mDictationService != null)
        {
            mDictationService.shutdown();
            mDictationService = null;
        }

        super.onDetach();
    }

    public void detach()
    {
        FragmentManager mgr = getFragmentManager();
        // Null when the fragment is not added to an activity, in which case nothing is committed.
        if (mgr != null)
        {
            mgr.beginTransaction().detach(this).commit();
        }
    }

    public PlatformDictationSDK getService()
    {
        return mDictationService;
    }

    private PlatformDictationSDK mDictationService;
    private static String sClientSDKVersion = "";

}
