/*
 * VoiceSDKConnection.send reads both values into every request, at send time.
 */
package com.lorletix.assistant.api.voicesdk.core;

/**
 * The versions that every request to a platform voice service carries.
 */
public interface IVoiceSDKMetadataProvider {
  String getCoreBridgeSDKVersion();

  String getClientSDKVersion();
}
