/*
 * Process-wide event bus: post pushes any object into one serialized PublishSubject, and observe
 * filters that stream by class, so subscribers get only events posted after they subscribe.
 * postSticky also stores the latest event per exact runtime class, and observeSticky merges that
 * stored event into the live stream for late subscribers.
 */
package com.calnefen.rydrawing.event;

import io.reactivex.Observable;

import java.util.concurrent.ConcurrentHashMap;

public final class RxBus {

  /**
   * Double-checked locking; volatile makes the fully built instance visible to threads that skip
   * the synchronized block.
   */
  private static volatile RxBus instance;
  private final io.reactivex.subjects.Subject<Object> subject = io.reactivex.subjects.PublishSubject.create().toSerialized();
  private final ConcurrentHashMap<Object, Object> stickyEvents = new ConcurrentHashMap<>();

  public static RxBus getInstance() {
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

  public <T> Observable<T> observe(Class<T> eventType) {
    return subject.ofType(eventType);
  }

  public <T> Observable<T> observeSticky(Class<T> eventType) {
    synchronized (stickyEvents) {
      Observable<T> observable = subject.ofType(eventType);
      final Object event = stickyEvents.get(eventType);

      if (event != null) {
        // The stored event is keyed by exact class, so a subclass posted sticky is not replayed to
        // observeSticky of its superclass, though ofType still delivers it live.
        return observable.mergeWith(Observable.just(eventType.cast(event)));
      } else {
        return observable;
      }
    }
  }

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
