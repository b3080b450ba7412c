package com.calnefen.rydrawing.event;

import d.a.b0;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide bus with a single instance, created lazily on the first getInstance call.
 */
public final class RxBus {

  private static volatile RxBus instance;
  private final d.a.f1.i_2<Object> subject = d.a.f1.e_2.g().f();
  private final ConcurrentHashMap<Object, Object> stickyEvents = new ConcurrentHashMap<>();

  public static RxBus getInstance() {
    // Double-checked locking. volatile makes the second check see a fully built instance.
    if (instance == null) {
      synchronized (RxBus.class) {
        if (instance == null) {
          instance = new RxBus();
        }
      }
    }
    return instance;
  }

  private RxBus() {

  }

  public void post(Object event) {
    subject.onNext(event);
  }

  public <T> b0<T> observe(Class<T> eventType) {
    return subject.ofType(eventType);
  }

  /**
   * New subscribers also get the stored sticky event of exactly this class, if any. The lock keeps
   * the lookup in step with postSticky.
   */
  public <T> b0<T> observeSticky(Class<T> eventType) {
    synchronized (stickyEvents) {
      b0<T> observable = subject.ofType(eventType);
      final Object event = stickyEvents.get(eventType);

      if (event != null) {
        return observable.mergeWith(b0.just(eventType.cast(event)));
      } else {
        return observable;
      }
    }
  }

  /**
   * Returns null when nothing is stored for the class.
   */
  public <T> T getSticky(Class<T> eventType) {
    synchronized (stickyEvents) {
      return eventType.cast(stickyEvents.get(eventType));
    }
  }

  public void removeAllSticky() {
    synchronized (stickyEvents) {
      stickyEvents.clear();
    }
  }

  /**
   * Keyed by the exact runtime class, so a newer event replaces an older one of the same class. A
   * null event throws at getClass.
   */
  public void postSticky(Object event) {
    synchronized (stickyEvents) {
      stickyEvents.put(event.getClass(), event);
    }
    subject.onNext(event);
  }

  public <T> T removeSticky(Class<T> eventType) {
    synchronized (stickyEvents) {
      return eventType.cast(stickyEvents.remove(eventType));
    }
  }

}
