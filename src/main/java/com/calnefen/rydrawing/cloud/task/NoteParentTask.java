/*
 * Moves a note under a new parent once the inherited task step has run. The note is looked up by
 * the uuid of the Note or NotesUpdate item, then given the parent uuid and the current time, and
 * marked MODIFIED so it qualifies for upload. setParentUuid must be called before execution. For
 * NotesUpdate items, the server id is posted on the event bus afterwards.
 */
package com.calnefen.rydrawing.cloud.task;

import com.calnefen.rydrawing.cloud.sync.CloudDbManager;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.StringValue;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.Status;

public class NoteParentTask<T> extends NoteTask<T> {

  private String parentUuid;

  public NoteParentTask(TaskExecutor owner, T object, CloudDbManager cloudDbManager) {
    super(owner, object, cloudDbManager);
  }

  /**
   * Any other item type yields null, so the store lookup is given a null uuid.
   */
  private String extractUuid(T object) {
    String uuid = null;
    if (object instanceof Note) {
      uuid = ((Note) object).getUuid();
    } else if (object instanceof NotesUpdate) {
      uuid = ((NotesUpdate) object).getUuid();
    }
    return uuid;
  }

  public void setParentUuid(String parentUuid) {
    this.parentUuid = parentUuid;
  }

  @Override
  protected int execute(T item) {
    // The inherited step's code is returned unchanged, and the parent change below is applied
    // locally whatever that code is.
    int errorCode = super.execute(item);

    String uuid = extractUuid(item);
    Note note = store.getNote(uuid);
    if (note != null) {
      note.setParentUuid(parentUuid);
      note.setModifiedDate(System.currentTimeMillis());
      // 标记为已修改
      note.setStatus(Status.MODIFIED);
      store.updateNote(note);
    }

    return errorCode;
  }

  @Override
  protected void onPostExecute(T item) {
    super.onPostExecute(item);
    if (item instanceof NotesUpdate) {
      RxBus.getInstance().post(new StringValue(((NotesUpdate) item).getServerId()));
    }
  }
}
