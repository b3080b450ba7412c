package com.evtatec.iink;

import java.util.ArrayList;

/**
 * A simple list of listeners.
 */
class ListenerList<T>
{

  private ArrayList<T> listeners;

  /**
   * Create an empty list of listeners.
   */
  public ListenerList()
  {
    this.listeners = new ArrayList<T>();
  }

  /**
   * Add a listener.
   */
  public final synchronized void add(T listener)
  {
    this.listeners.add(listener);
  }

  /**
   * Calls the given consumer on all listeners.
   */
  public final void forEach(Consumer<T> consumer)
  {
    // Iterates a snapshot taken under the lock, so callbacks run without holding it and may add or
    // remove listeners.
    for (T listener : this.toArray())
    {
      consumer.accept(listener);
    }
  }

  /**
   * Remove a listener.
   */
  public final synchronized void remove(T listener)
  {
    int count = this.listeners.size();
    for (int i = 0; i < count; ++i)
    {
      // Comparison is by identity, and only the first occurrence is removed.
      if (this.listeners.get(i) == listener)
      {
        this.listeners.remove(i);
        break;
      }
    }
  }

  /**
   * Convert the list of listeners to an array.
   */
  @SuppressWarnings("unchecked")
  public final synchronized T[] toArray()
  {
    return (T[])this.listeners.toArray();
  }

  interface Consumer<T>
  {
    /**
     * Performs this operation on this element.
     *
     * @param t the input element
     */
    void accept(T t);
  }

}
