/*
 * toBundle builds a new Bundle on each call holding only clientName, so later field changes leave
 * earlier bundles unchanged.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.os.Bundle;

/**
 * The runtime configuration that goes with every request as "config".
 */
public class WitRuntimeConfiguration {
  public String clientName = "";

  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("clientName", clientName);
    return bundle;
  }
}
