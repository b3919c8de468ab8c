/*
 * Callbacks for the immersive voice commands service's replies, one per reply number. Each comes
 * in a plain form and, where one exists, a form with the request id. IVCSDKTest shows the id forms
 * also need a reply that carries a request id, and a version written as "57", without a minor
 * part, gets the plain forms.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

/**
 * Receives the immersive voice commands service's replies. Clients from major version 57 on get
 * the forms with a request id.
 */
public interface IVCEventsListener {
  void onError(String error, String errorMessage, String json);

  void onError(String error, String errorMessage, String json, String requestId);

  /**
   * Has no request-id form. IVCSDKTest also sees it when bindService throws SecurityException,
   * with the exception's simple class name and its message.
   */
  void onServiceNotAvailable(String error, String errorMessage);

  void onAborted();

  void onAborted(String requestId);

  void onResponse(String json);

  void onResponse(String json, String requestId);

  void onPartialResponse(String json);

  void onPartialResponse(String json, String requestId);

  void onRequestCompleted();

  void onRequestCompleted(String requestId);

  void onMicLevelChanged(float level);

  void onMicLevelChanged(float level, String requestId);

  void onRequestCreated();

  void onRequestCreated(String requestId);

  void onStartListening();

  void onStartListening(String requestId);

  void onStoppedListening(int stopReason);

  void onStoppedListening(int stopReason, String requestId);

  void onMicDataSent();

  void onMicDataSent(String requestId);

  void onMinimumWakeThresholdHit();

  void onMinimumWakeThresholdHit(String requestId);

  void onPartialTranscription(String text);

  void onPartialTranscription(String text, String requestId);

  void onFullTranscription(String text);

  void onFullTranscription(String text, String requestId);

  /**
   * Always a single form: the timestamp and duration arrive whatever the client version or request
   * id.
   */
  void onAudioDurationTrackerFinished(long finishTimestamp, double duration);
}
