package com.talvevik.jorammq.mqtt.codec;

/**
 * Completion of an asynchronous operation.
 *
 * @param <T> the type of the result
 */
public interface Callback<T> {
  void onSuccess(T value);

  void onFailure(Throwable value);
}
