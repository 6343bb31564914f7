package com.ibm.cic.common.core.utils;

/**
 * A mutable holder for a single value, for example to let a caller get a result back out of a
 * callback; it is not synchronized.
 */
public class Ref<T> {

  public static <T> Ref<T> create() {
    return new Ref<T>(null);
  }

  public static <T> Ref<T> create(T initialValue) {
    return new Ref<T>(initialValue);
  }

  private T value;

  /**
   * Create a reference with the given initial value or {@code null}.
   */
  public Ref(T initialValue) {
    value = initialValue;
  }

  public T get() {
    return value;
  }

  /**
   * Change the value and return the previous one or {@code null}.
   */
  public T set(T newValue) {
    T oldValue = value;
    value = newValue;
    return oldValue;
  }
}
