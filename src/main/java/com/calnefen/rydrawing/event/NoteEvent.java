/*
 * Event carrying a Note in a public field that starts null.
 */
package com.calnefen.rydrawing.event;

import com.calnefen.rydrawing.model.Note;

public class NoteEvent extends EventBase {
  public Note note;
}
