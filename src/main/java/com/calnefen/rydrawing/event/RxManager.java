package com.calnefen.rydrawing.event;

import d.a.b0;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a list of subjects per key. A dispatch to a key reaches every subject registered under it.
 */
@Deprecated
public final class RxManager {

  private static volatile RxManager instance;
  private ConcurrentHashMap<Object, List<d.a.f1.i_2>> subscribers = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<Object, Object> stickyEvents = new ConcurrentHashMap<>();
  private final d.a.f1.i_2<Object> subject = d.a.f1.e_2.g().f();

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

  public <T> b0<T> createSubject() {
    return d.a.f1.e_2.<T>g().f();
  }

  /**
   * Keys the stream by the event's simple class name string. Only dispatches using that same
   * string reach it.
   */
  public <T> b0<T> observe(@d.a.t0.f_2 Object event) {
    return observeTag(event.getClass().getSimpleName());
  }

  /**
   * Drops the whole list for the key. The subjects in it are removed from the map without being
   * completed.
   */
  public void removeAllSubjects(@d.a.t0.f_2 Object event) {
    List<d.a.f1.i_2> subjects = subscribers.get(event);
    if (subjects != null) {
      subscribers.remove(event);
    }
  }

  /**
   * Adds a subject at most once per key. Passing anything that is not an i_2 throws at the cast.
   */
  public void addSubject(@d.a.t0.f_2 Object event, @d.a.t0.f_2 b0 subject) {
    List<d.a.f1.i_2> subjects = subscribers.get(event);
    if (subjects == null) {
      subjects = new ArrayList<>();
      subscribers.put(event, subjects);
    }
    d.a.f1.i_2 s = (d.a.f1.i_2) subject;
    if (!subjects.contains(s)) {
      subjects.add(s);
    }
  }

  /**
   * Each call registers a new subject, so two calls give two streams that both receive every
   * dispatch to the key.
   */
  public <T> b0<T> observeTag(@d.a.t0.f_2 Object event) {
    List<d.a.f1.i_2> subjects = subscribers.get(event);
    if (subjects == null) {
      subjects = new ArrayList<>();
      subscribers.put(event, subjects);
    }

    d.a.f1.i_2 subject = d.a.f1.e_2.g().f();
    subjects.add(subject);
    return subject;
  }

  public void post(@d.a.t0.f_2 Object event) {
    dispatch(event.getClass(), event);
  }

  /**
   * Synchronized, so only one dispatch runs at a time. An unknown key or empty list is a silent
   * no-op.
   */
  public synchronized void dispatch(@d.a.t0.f_2 Object event, @d.a.t0.f_2 Object value) {
    List<d.a.f1.i_2> subjects = subscribers.get(event);
    if (subjects == null || subjects.isEmpty()) {
      return;
    }
    for (d.a.f1.i_2 subject : subjects) {
      subject.onNext(value);
    }
  }

  /**
   * Empty lists are removed so the map keeps only keys that still have subjects.
   */
  public void removeSubject(@d.a.t0.f_2 Object event, @d.a.t0.f_2 b0 subject) {
    List<d.a.f1.i_2> subjects = subscribers.get(event);
    if (subjects != null) {
      subjects.remove(subject);
      if (subjects.isEmpty()) {
        subscribers.remove(event);
      }
    }
  }

}
