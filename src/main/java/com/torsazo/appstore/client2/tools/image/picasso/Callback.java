package com.torsazo.appstore.client2.tools.image.picasso;

/**
 * Allows you to be notified the progress of a {@code fetch} or {@code into}
 * request.
 */
public interface Callback {
  /** A callback indicating the image could be successfully loaded. */
  void onSuccess();

  /** A callback indicating the image could not be successfully loaded. */
  void onError();

  /**
   * No-op implementation for callers that need a non-null Callback but ignore the outcome.
   */
  static class EmptyCallback implements Callback {
    @Override public void onSuccess() {
    }

    @Override public void onError() {
    }
  }
}
