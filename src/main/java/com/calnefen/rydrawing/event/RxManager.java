/*
 * Deprecated event router keeping, for each key, a list of serialized PublishSubjects. observeTag
 * creates and registers a fresh subject under a key on each call; post and dispatch push a value
 * to every subject listed under its key, and do nothing when none exist. post and observe key by
 * the value's runtime class, while observeTag and dispatch accept any key object. Subjects stay
 * registered until removeSubject or removeAllSubjects drops them.
 */
package com.calnefen.rydrawing.event;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public final class RxManager {

  private static volatile RxManager instance;
  private ConcurrentHashMap<Object, List<io.reactivex.subjects.Subject>> subscribers = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<Object, Object> stickyEvents = new ConcurrentHashMap<>();
  private final io.reactivex.subjects.Subject<Object> subject = io.reactivex.subjects.PublishSubject.create().toSerialized();

  public static RxManager getInstance() {
    if (instance == null) {
      synchronized (RxManager.class) {
        if (instance == null) {
          instance = new RxManager();
        }
      }
    }
    return instance;
  }

  private RxManager() {

  }

  /**
   * Returns a new serialized subject that is not registered under any key; it receives dispatched
   * values only after addSubject lists it.
   */
  public <T> Observable<T> createSubject() {
    return io.reactivex.subjects.PublishSubject.<T>create().toSerialized();
  }

  /**
   * Keys the stream by the event's class, the same key post uses.
   */
  public <T> Observable<T> observe(@io.reactivex.annotations.NonNull Object event) {
    return observeTag(event.getClass());
  }

  /**
   * Drops the key's whole list without completing its subjects, so existing subscribers simply
   * stop receiving values.
   */
  public synchronized void removeAllSubjects(@io.reactivex.annotations.NonNull Object event) {
    List<io.reactivex.subjects.Subject> subjects = subscribers.get(event);
    if (subjects != null) {
      subscribers.remove(event);
    }
  }

  /**
   * Adds a subject at most once per key. Passing anything that is not a Subject throws at the cast.
   */
  public synchronized void addSubject(@io.reactivex.annotations.NonNull Object event, @io.reactivex.annotations.NonNull Observable subject) {
    List<io.reactivex.subjects.Subject> subjects = subscribers.get(event);
    if (subjects == null) {
      subjects = new ArrayList<>();
      subscribers.put(event, subjects);
    }
    io.reactivex.subjects.Subject s = (io.reactivex.subjects.Subject) subject;
    if (!subjects.contains(s)) {
      subjects.add(s);
    }
  }

  /**
   * Each call adds another subject, so observing one key twice makes every later dispatch reach
   * both; passing the returned observable to removeSubject unregisters it.
   */
  public synchronized <T> Observable<T> observeTag(@io.reactivex.annotations.NonNull Object event) {
    List<io.reactivex.subjects.Subject> subjects = subscribers.get(event);
    if (subjects == null) {
      subjects = new ArrayList<>();
      subscribers.put(event, subjects);
    }

    io.reactivex.subjects.Subject subject = io.reactivex.subjects.PublishSubject.create().toSerialized();
    subjects.add(subject);
    return subject;
  }

  public void post(@io.reactivex.annotations.NonNull Object event) {
    dispatch(event.getClass(), event);
  }

  /**
   * Delivery runs under the manager's lock, one subject after another in registration order; a
   * missing or empty list returns at once.
   */
  public synchronized void dispatch(@io.reactivex.annotations.NonNull Object event, @io.reactivex.annotations.NonNull Object value) {
    List<io.reactivex.subjects.Subject> subjects = subscribers.get(event);
    if (subjects == null || subjects.isEmpty()) {
      return;
    }
    for (io.reactivex.subjects.Subject subject : subjects) {
      subject.onNext(value);
    }
  }

  /**
   * Removes by equality; when the last subject goes, the key itself is removed, so a later
   * observeTag starts a new list.
   */
  public synchronized void removeSubject(@io.reactivex.annotations.NonNull Object event, @io.reactivex.annotations.NonNull Observable subject) {
    List<io.reactivex.subjects.Subject> subjects = subscribers.get(event);
    if (subjects != null) {
      subjects.remove(subject);
      if (subjects.isEmpty()) {
        subscribers.remove(event);
      }
    }
  }

}
