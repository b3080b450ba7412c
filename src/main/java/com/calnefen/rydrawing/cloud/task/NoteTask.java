/*
 * Syncs one note between the local database in CloudDbManager and the cloud service, run as a task
 * under a TaskExecutor. For a Note value, execute pushes local changes, or pulls when the status
 * is SYNC, through CloudConnectClient. It then branches on the server's result code to merge,
 * re-create, split on conflict or delete the local copy. For a NotesUpdate it pulls a note that
 * exists on the server and inserts it locally. onPreExecute and onPostExecute register and remove
 * the uuid in SyncingTracker around the work, while the updated, enabled and clearInvalidParent
 * flags decide what execute does after the sync step.
 */
package com.calnefen.rydrawing.cloud.task;

import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.cloud.NoteCosManager;
import com.calnefen.rydrawing.cloud.SyncingTracker;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto.NoteResp;
import com.calnefen.rydrawing.cloud.sync.CloudDbManager;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.event.TextEvent;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.store.StampListInfoManager;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;
import app.login.LoginService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * T is handled when it is a Note or a NotesUpdate; for any other value execute only runs the
 * shared tail, which finds no uuid, deletes nothing and reports code 0 to the owner.
 */
public class NoteTask<T> extends BaseTask<T> {
    private static final boolean DEBUG = true;
    /**
     * Sent as the proto label when the memo is empty, and mapped back to an empty memo by
     * copyRemoteFields, so an empty memo survives the round trip.
     */
    public static final String EMPTY_LABEL_MARK = "@#";
    /**
     * All reads and writes go through this store; after a batch of writes the code calls the
     * detach methods for the entity kinds it touched.
     */
    protected final CloudDbManager store;

    /**
     * Set to true by every branch that changed local rows; execute then posts a TextEvent so
     * listeners refresh.
     */
    private boolean updated;
    /**
     * Set by the caller through setClearInvalidParent before the task runs; when true, execute
     * refreshes the parent category or clears a parent id that points at no category.
     */
    private boolean clearInvalidParent;
    /**
     * Captured before the work starts, because resolveConflict and copyRemoteFields can replace
     * the note's uuid, and onPostExecute must remove the same uuid that onPreExecute added.
     */
    private String syncingUuid;

    public NoteTask(TaskExecutor owner, T val, CloudDbManager store) {
        super(owner, val);
        this.store = store;
    }

    @Override
    protected void onPreExecute(T val) {
        // Registers the (uuid, parent uuid) pair so the rest of the app can tell this note is
        // being synced.
        if (val instanceof Note) {
            Note note = (Note) val;
            SyncingTracker.addSyncing(new Pair<>(note.getUuid(), note.getParentUuid()));
            syncingUuid = note.getUuid();
        } else if (val instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) val;
            SyncingTracker.addSyncing(new Pair<>(notesUpdate.getUuid(), notesUpdate.getParentUuid()));
        }
    }

    @Override
    protected void onPostExecute(T val) {
        if (val instanceof Note) {
            Note note = (Note) val;

            // Falls back to the current uuid only when no uuid was captured.
            SyncingTracker.removeSyncing(syncingUuid != null ? syncingUuid : note.getUuid());
        } else if (val instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) val;

            SyncingTracker.removeSyncing(notesUpdate.getUuid());
        }
    }

    @Override
    protected int execute(T val) {
        // The class-level DEBUG constant is true, so this log line and the other DEBUG blocks
        // always run.
        if (DEBUG) {
            Logger.debug("NoteTask", "note task");
        }

        String noteUuid = null;
        String parentUuid = null;
        int errorCode = 0;
        if (val instanceof Note) {
            Note note = (Note) val;
            noteUuid = note.getUuid();
            // A note whose uuid matches the pending background name is never pushed. Setting
            // enabled to false then keeps its NotesUpdate row from being deleted below.
            boolean pending = noteUuid.equals(NoteUtils.getPendingBgName());
            if (!pending) {
                errorCode = pushNote(note);
            }
            enabled = !pending;
            parentUuid = note.getParentUuid();
        } else if (val instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) val;
            noteUuid = notesUpdate.getUuid();
            errorCode = loadRemoteNote(notesUpdate);
            parentUuid = notesUpdate.getParentUuid();
        }

        // parentUuid was read from the value after the sync step, so it reflects any parent the
        // server assigned.
        if (clearInvalidParent && !TextUtils.isEmpty(parentUuid)) {
            // An existing parent gets its count and cover refreshed; a missing one makes the note
            // orphaned, and that is handled in the else branch.
            Category parent = store.getCategory(parentUuid);
            if (parent != null) {
                updateCategoryCount(parent);
            } else {
                // Clear the parent id when the category is not found
                Note note = store.getNote(noteUuid);
                if (note != null) {
                    note.setParentUuid("");
                    note.setModifiedDate(System.currentTimeMillis());
                    note.setStatus(Status.MODIFIED);
                    store.updateNote(note);
                }
            }
        }

        // The pending-update row keyed by the uuid captured before the sync is removed only on
        // success with the task still enabled. NOTE_LOCKED, NOTE_UPDATE_SUCCESS_PARENT_CHANGED and
        // pending notes set enabled to false, which keeps the row.
        if (noteUuid != null && errorCode == 0 && enabled) {
            store.deleteNotesUpdate(noteUuid);
        }
        if (updated) {
            TextEvent event = new TextEvent();
            // Only the NoteParentTask subclass fills the event text, and only with the server id
            // of a NotesUpdate; other tasks post an event with the default text.
            if (this instanceof NoteParentTask) {
                if (val instanceof NotesUpdate) {
                    event.text = ((NotesUpdate)val).getServerId();
                }
            }
            RxManager.getInstance().post(event);
        }
        // The error reaches the owner before the count can wake runAll, which returns the code.
        if (errorCode != 0) {
            owner.finish(errorCode);
        }
        owner.onTaskFinished();

        return errorCode;
    }

    public void setClearInvalidParent(boolean clearInvalidParent) {
        this.clearInvalidParent = clearInvalidParent;
    }

    @Override
    protected int getPriority() {
        return 1;
    }

    /**
     * Two paths return a result code: a note with status SYNC is pulled and overwritten from the
     * server, and any other status is built into a proto and pushed. A non-zero return goes
     * through execute to owner.finish.
     */
    private int pushNote(Note note) {
        String noteStr = note.getId() + "|" + note.getNoteName();
        Logger.debug("BaseTask", "updateNote: " + noteStr + ", status = " + note.getStatus() +
                ", curOprNo = " + note.getCurOprNo() + ", serverOprNo = " + note.getCurOprNo());
        if (note.getStatus() == Status.SYNC) {
            //pull note
            ResultData<NoteResp> getResult = CloudConnectClient.getInstance().pullNote(
                    note.getServerOprNo(), note.getServiceId());
            // 200 is the transport-level success; the response body carries its own service error
            // code, which is what a successful call returns.
            if (getResult.getErrorCode() == 200 && getResult.getData() != null) {
                Logger.debug("BaseTask", "updateNote: " + noteStr + ", result code = " + getResult.getData().getErrorCode());
                // A response without a note is handled by its code. NOTE_NOT_EXIST deletes the
                // local note, another non-zero code is returned, and code 0 falls through to the
                // default proto, whose empty uuid makes copyRemoteFields leave the note untouched.
                if (!getResult.getData().hasNote()) {
                    if (getResult.getData().getErrorCode() == CloudErrorCode.NOTE_NOT_EXIST) {
                        //deleted by other
                        removeNote(note);
                        return 0;
                    } else if (getResult.getData().getErrorCode() != 0) {
                        return getResult.getData().getErrorCode();
                    }
                }

                NoteProto.Note resultNote = getResult.getData().getNote();
                // The background is downloaded only when the server key differs from the local
                // custom background path, so an unchanged background is not fetched again.
                if (!TextUtils.isEmpty(resultNote.getBgImgKey()) &&
                        !resultNote.getBgImgKey().equals(NoteUtils.getCustomBgPath(note))) {
                    NoteCosManager.getInstance().downloadFile(resultNote.getBgImgKey(), MediaFiles.getRootDirPath());
                }

                copyRemoteFields(note, resultNote);

                List<DrawingPath> resultPaths = parseDrawPaths(note.getUuid(), resultNote);
                if (resultPaths.size() > 0) {
                    // preferPrevious is true here, so the renderer receives the existing image
                    // file name.
                    renderNoteImage(note, resultPaths, true);
                }

                // The note row is written before the pulled paths are inserted, and the stamp list
                // is merged after both.
                store.updateNote(note);
                if (resultPaths.size() > 0) {
                    store.insertDrawingPaths(resultPaths);
                }
                store.detachAllNotes();
                syncStampListInfo(note);
                updated = true;

                return getResult.getData().getErrorCode();
            }
            else {
                if (DEBUG) {
                    Logger.debug("BaseTask", "updateNote: " + noteStr + " error, exit1");
                }

                return getResult.getErrorCode();
            }
        }

        // Push path: fillNoteProto copies the metadata first, and may also fix and persist a size
        // or operation count that is still zero.
        NoteProto.Note.Builder noteBuilder = NoteProto.Note.newBuilder();
        fillNoteProto(note, noteBuilder);

        // For a deletion only the metadata with delFlag set is sent; no background upload happens
        // and no draws are attached.
        if (note.getStatus() != Status.DELETE) {
            if (note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                String path = MediaFiles.getRoWritePath(note.getBgFileName());
                // If the background upload fails, 0 is returned without contacting the server, so
                // the note keeps its local status and the owner is not stopped.
                if (!cosManager.uploadFile(cosManager.getBackgroundPath(note.getBgFileName()), path)) {
                    return 0;
                }
            }
            // appendDraws returns false only in release builds, when there are no unsent paths and
            // no service id; this push is then skipped and reported as 0.
            if (!appendDraws(note, noteBuilder)) {
                return 0;
            }
        }
        // Stamp images are attached for every status, including deletions, but only when the
        // background is marked modified.
        attachStampImages(note, noteBuilder);

        ResultData<NoteResp> resultData = CloudConnectClient.getInstance().updateNote(noteBuilder.build());
        if (resultData.getErrorCode() == 200 && resultData.getData() != null) {
            NoteProto.Note resultNote = resultData.getData().getNote();
            int resultCode = resultData.getData().getErrorCode();
            Logger.debug("BaseTask", "updateNote: " + noteStr + ", result code is " + resultCode);
            // Codes the task resolves locally return 0 so the owner keeps going. Codes that break
            // out of the switch are returned, so execute passes them to owner.finish; after case 0
            // that return is still 0.
            switch (resultCode) {
                case 0:
                    applyPulledNote(note, resultData);
                    break;

                case CloudErrorCode.NOTE_UPDATE_CONFLICT: //conflict
                    resolveConflict(note, resultData);
                    return 0;

                case CloudErrorCode.NOTE_SERVER_DELETED:
                    applyNoteResponse(note, resultData);
                    return 0;

                case CloudErrorCode.NOTE_SERVER_DELETED_COMPLETELY: // not exist
                    return recreateNote(note, noteBuilder, resultData);

                case CloudErrorCode.NOTE_DELETE_FAILED:
                    mergeRemoteNote(note, resultNote);
                    return 0;

                case CloudErrorCode.NOTE_UPDATE_BASIC_INFO_CONFLICT:
                    applyRemoteNote(note, resultData);
                    return 0;

                case CloudErrorCode.NOTE_DELETE_BASIC_INFO_CONFLICT: //deleted
                    removeNote(note);
                    return 0;
                // An authorization failure drops the pending background change and asks the login
                // service, found by its router path, to sign the user out; the code is still
                // returned.
                case CloudErrorCode.UNAUTHORIZED_GATEWAY:
                case CloudErrorCode.UNAUTHORIZED:
                    clearBackgroundChange(note);
                    LoginService loginService = (LoginService) ARouter.getInstance()
                            .build("/login/service")
                            .navigation();
                    if (loginService != null) {
                        loginService.kickUser(null);
                    }
                    break;
                case CloudErrorCode.NOTE_UPDATE_SERVER_MODIFY_NEW:
                    // With no local background, or equal background update times, the server's
                    // metadata is taken directly. Otherwise the backgrounds diverge, so the note
                    // is split the same way as an update conflict.
                    if (TextUtils.isEmpty(note.getBgFileName()) ||
                            note.getBgUpdateTime() == resultNote.getBgUpdateTime()) {
                        applyNoteProto(note, resultNote);
                    } else {
                        resolveConflict(note, resultData);
                    }
                    return 0;
                // enabled is set to false so execute keeps the NotesUpdate row, while the code is
                // still returned.
                case CloudErrorCode.NOTE_UPDATE_SUCCESS_PARENT_CHANGED:
                    clearBackgroundChange(note);
                    enabled = false;
                    break;
                case 1500:
                    clearBackgroundChange(note);
                    break;
                // The note is left as it is; the 0 return and the disabled task keep the pending
                // row and do not stop the owner.
                case CloudErrorCode.NOTE_LOCKED:
                    clearBackgroundChange(note);
                    enabled = false;
                    return 0;
                case CloudErrorCode.STORAGE_LOW:
                    clearBackgroundChange(note);
                    break;
                default:
                    clearBackgroundChange(note);
                    return 0;
            }

            return resultCode;
        } else {
            if (DEBUG) {
                Logger.debug("BaseTask", "updateNote: " + noteStr + " error, exit2");
            }

            return resultData.getErrorCode();
        }
    }

    /**
     * Handles a note the server has removed completely by sending it again as a new note. The
     * status becomes ADD, with no service id and operation number 0, so appendDraws sends every
     * stored path numbered above 0. Returns the server's code from the second push, or the
     * transport code.
     */
    private int recreateNote(Note note, NoteProto.Note.Builder noteBuilder, ResultData<NoteResp> resultData) {
        boolean success = true;
        note.setStatus(Status.ADD);
        note.setServiceId("");
        noteBuilder.setNoteId("");
        noteBuilder.setServerOprNo(0);
        note.setServerOprNo(0);
        // The draws from the first push are cleared so the resend does not carry each path twice.
        noteBuilder.clearDraws();
        // If no paths can be collected, the reset state is saved so a later run starts from ADD.
        if (!appendDraws(note, noteBuilder)) {
            store.updateNote(note);
            return 0;
        }

        // A background that was modified locally was already uploaded by pushNote, so only an
        // unmodified one is uploaded again here. A missing local file resets the note's background
        // type and name instead.
        if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            String bgPath = MediaFiles.getRoWritePath(note.getBgFileName());
            if (FileUtils.isFileExists(bgPath)) {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                success = cosManager.uploadFile(cosManager.getBackgroundPath(note.getBgFileName()), bgPath);
            } else {
                note.setBgImgType(5);
                note.setBgFileName("");
            }
        }

        ResultData<NoteResp> recreateResult = CloudConnectClient.getInstance().updateNote(noteBuilder.build());
        if (recreateResult.getErrorCode() == 200 && recreateResult.getData() != null) {
            if (recreateResult.getData().getErrorCode() == 0) {
                applyPulledNote(note, recreateResult);

                // applyPulledNote marked the note synced and cleared the background flags. A
                // failed background upload restores MODIFIED and the flag so a later push uploads
                // the background again.
                if (!success) {
                    note.setStatus(Status.MODIFIED);
                    note.setIsBgModified(true);
                    store.updateNote(note);
                    store.detachAllNotes();
                }
            } else {
                store.detachAllNotes();
            }

            return recreateResult.getData().getErrorCode();
        } else {
            store.updateNote(note);
            store.detachAllNotes();

            return recreateResult.getErrorCode();
        }
    }

    /**
     * Copies the note's fields into the builder, storing importance 0 as NOTE_IMPORTANCE_NONE and
     * an empty memo as EMPTY_LABEL_MARK.
     */
    private void fillNoteProto(Note note, NoteProto.Note.Builder noteBuilder) {
        String noteStr = note.getId() + "|" + note.getNoteName();
        if (note.getServiceId() != null) {
            noteBuilder.setNoteId(note.getServiceId());
        }
        noteBuilder.setUuid(note.getUuid());
        noteBuilder.setName(note.getNoteName());
        noteBuilder.setWidth(note.getWidth());
        noteBuilder.setHeight(note.getHeight());
        noteBuilder.setVersion(note.getVersionCode());
        int imptCode = note.getImportanceType();
        noteBuilder.setImportant(imptCode == 0 ? Note.NOTE_IMPORTANCE_NONE : imptCode);
        if (TextUtils.isEmpty(note.getMemo())) {
            noteBuilder.setLabel(EMPTY_LABEL_MARK);
        } else {
            noteBuilder.setLabel(note.getMemo());
        }
        noteBuilder.setSortTimestamp(note.getSortTimestamp());
        // A size of 0 is treated as not yet computed: it is calculated from the operations and
        // saved before it is sent.
        if (note.getSize() == 0) {
            note.setSize(NoteUtils.calculatePathsSize(note.getOperationArray()));
            store.updateNote(note);
            store.detachAllNotes();
        }
        noteBuilder.setSize(note.getSize());
        Logger.debug("BaseTask", "setNoteProto:note -> " + noteStr + ", note size ：" + note.getSize());
        // A zero operation count is replaced by the number of stored operations, for example 12
        // paths give curOprNo 12, and saved.
        if (note.getCurOprNo() == 0) {
            note.setCurOprNo(note.getOperationArray().size());
            store.updateNote(note);
            store.detachAllNotes();
        }
        Logger.debug("BaseTask", "setNoteProto:note -> " + noteStr
                + ", curOprNo = " + note.getCurOprNo()
                + ", serverOprNo = " + note.getCurOprNo());
        noteBuilder.setCurOprNo(note.getCurOprNo());
        noteBuilder.setServerOprNo(note.getServerOprNo());
        if (note.getParentUuid() != null) {
            noteBuilder.setParentUuid(note.getParentUuid());
        }
        if (note.getPenArray() != null) {
            noteBuilder.setPenArray(note.getPenArray());
        }
        noteBuilder.setCurrentPenType(note.getCurrentPenType());
        if (!TextUtils.isEmpty(note.getBgFileName())) {
            noteBuilder.setBgImgKey(NoteUtils.getCustomBgPath(note));
        }
        noteBuilder.setBgImgType(note.getBgImgType());
        if (note.getThumbnailFileName() != null) {
            noteBuilder.setThumbnailKey(note.getThumbnailFileName());
        }
        noteBuilder.setDelFlag(note.getStatus() == Status.DELETE);
        noteBuilder.setTopDate(note.getTopDate());
        noteBuilder.setCreateDate(note.getCreateDate());
        noteBuilder.setSyncDate(note.getSyncDate());
        noteBuilder.setModifyDate(note.getModifiedDate());
        noteBuilder.setBgUpdateTime(note.getBgUpdateTime());

        // The category id is set only when the parent resolves to a visible category that has a
        // service id; otherwise an empty SimpleCategory is sent.
        NoteProto.SimpleCategory.Builder categoryBuilder = NoteProto.SimpleCategory.newBuilder();
        Category category = store.getVisibleCategory(note.getParentUuid());
        if (category != null && !TextUtils.isEmpty(category.getServiceId())) {
            categoryBuilder.setCateId(category.getServiceId());
        }
        noteBuilder.setSc(categoryBuilder.build());
    }



    /**
     * Used when the server reports NOTE_SERVER_DELETED: the note adopts the server's note id, uuid
     * and parent, and each local path is moved to the server's uuid before the note and its paths
     * are saved.
     */
    private void applyNoteResponse(Note note, ResultData<NoteResp> resultData) {
        NoteProto.Note noteResp = resultData.getData().getNote();
        List<DrawingPath> operationArray = note.getOperationArray();
        for (DrawingPath path : operationArray) {
            path.setNoteUuid(noteResp.getUuid());
        }

        boolean result = true;
        // A background that was modified locally was already uploaded before the push, so only an
        // unmodified one is uploaded here.
        if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            NoteCosManager cosManager = NoteCosManager.getInstance();
            result = cosManager.uploadFile(cosManager.getBackgroundPath(note.getBgFileName()),
                    MediaFiles.getRoWritePath(note.getBgFileName()));
        }

        note.setServiceId(noteResp.getNoteId());
        note.setUuid(noteResp.getUuid());
        note.setParentUuid(noteResp.getParentUuid());
        markSynced(note, resultData);
        // markSynced cleared the background flags. An upload failure restores them so a later push
        // retries the background.
        if (!result) {
            note.setStatus(Status.MODIFIED);
            note.setIsBgModified(true);
        }
        store.updateNote(note);
        store.updateDrawingPaths(operationArray);
        store.detachAllNotes();
        store.detachAllDrawingPaths();
        updated = true;
    }

    /**
     * Cancels a pending background replacement. When the background was modified, the previous
     * background named by lastBgFileName is removed from the cloud and from local storage; then
     * both flags are cleared and saved.
     */
    private void clearBackgroundChange(Note note) {
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            NoteCosManager cosManager = NoteCosManager.getInstance();
            cosManager.deleteFileAsync(cosManager.getBackgroundPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getLastBgFileName()));
        }

        note.setIsBgModified(false);
        note.setLastBgFileName("");
        store.updateNote(note);
        store.detachAllNotes();
    }

    /**
     * Used when the server refuses a deletion (NOTE_DELETE_FAILED): the note takes the server's
     * fields, and its drawing history is rebuilt from the local operations the server still has
     * plus the server's draws.
     */
    private void mergeRemoteNote(Note note, NoteProto.Note resultNote) {
        String bgImgKey = resultNote.getBgImgKey();
        String bgFileName = NoteUtils.getFileName(bgImgKey);
        if (!TextUtils.isEmpty(bgImgKey)) {
            // The server's background equals the one this note replaced, so the local change is
            // dropped and the name is adopted; any other key is downloaded.
            if (bgFileName.equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setBgFileName(bgFileName);
                note.setLastBgFileName("");
            } else {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                cosManager.downloadFile(bgImgKey, MediaFiles.getRootDirPath());
            }
        } else if (resultNote.getBgImgType() != note.getBgImgType()) {
            note.updateBackground(resultNote.getBgImgType(), bgFileName);
        }
        copyRemoteFields(note, resultNote);

        // copyRemoteFields leaves isBgModified and lastBgFileName as they were, so a still-pending
        // replacement is removed here from the cloud and from local storage.
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            NoteCosManager cosManager = NoteCosManager.getInstance();
            cosManager.deleteFileAsync(cosManager.getBackgroundPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getLastBgFileName()));
        }

        List<DrawingPath> resultPaths = parseDrawPaths(note.getUuid(), resultNote);
        List<DrawingPath> operations = note.getOperationArray();
        List<DrawingPath> retainedPaths = new ArrayList<>();
        List<DrawingPath> removePaths = new ArrayList<>();
        int size = operations.size();
        // Local operations numbered below the first server draw's number are kept, and the rest
        // are replaced by the server draws. With 8 local operations and the first server draw
        // numbered 6, indices 0–4 are kept and 5–7 are deleted. With no server draws, all local
        // operations are kept.
        int exclude = operations.size();
        if (resultPaths.size() > 0) {
            exclude = resultPaths.get(0).getNumber() - 1;
        }
        for (int i = 0; i < size; i++) {
            if (i < exclude) {
                retainedPaths.add(operations.get(i));
            } else {
                removePaths.add(operations.get(i));
            }
        }
        // The image is rendered from the kept local operations followed by the server draws, which
        // is the same set the rows hold after the delete and insert below.
        retainedPaths.addAll(resultPaths);

        renderNoteImage(note, retainedPaths, false);
        store.updateNote(note);
        store.detachAllNotes();
        store.deleteDrawingPaths(removePaths);
        store.insertDrawingPaths(resultPaths);
        updated = true;
    }

    /**
     * The new image is rendered and its file name is stored on the note but not saved; every
     * caller writes the note afterwards. With preferPrevious the current image name is passed to
     * the renderer, otherwise null.
     */
    private void renderNoteImage(Note note, List<DrawingPath> paths, boolean preferPrevious) {
        long begin = System.currentTimeMillis();
        String result = NoteUtils.renderPathsToFile(paths,
                preferPrevious ? note.getImageFileName() : null);
        Logger.debug("BaseTask", "drawNote name = " + note.getNoteName()
                + "note path count = " + note.getCurOprNo()
                + " , cost \uff1a" + (System.currentTimeMillis() - begin));
        note.setImageFileName(result);
    }

    /**
     * Deletes the note row and its paths. A background uploaded with a pending change is also
     * removed from the cloud, but the local file is kept.
     */
    private void removeNote(Note note) {
        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
            NoteCosManager cosManager = NoteCosManager.getInstance();
            cosManager.deleteFileAsync(cosManager.getBackgroundPath(note.getBgFileName()));
        }

        store.deleteDrawingPaths(note.getOperationArray());
        store.deleteNote(note);
        updated = true;
    }

    /**
     * Applies a successful push. deleted is read first because markSynced changes the status to
     * SYNC. A new note, or one without a service id, takes the server id and new parent id; a
     * modified note is only marked synced. A deleted note then has its rows removed.
     */
    private void applyPulledNote(Note note, ResultData<NoteResp> resultData) {
        boolean deleted = note.getStatus() == Status.DELETE;
        if (note.getStatus() == Status.ADD || note.getStatus() == Status.DEFAULT ||
                TextUtils.isEmpty(note.getServiceId())) {
            NoteProto.Note resultNote = resultData.getData().getNote();
            note.setServiceId(resultNote.getNoteId());
            note.setParentUuid(resultNote.getSc().getNewPid());
            markSynced(note, resultData);
        } else if (note.getStatus() == Status.MODIFIED) {
            markSynced(note, resultData);
        }

        if (deleted) {
            store.deleteDrawingPaths(note.getOperationArray());
            store.deleteNote(note);
        } else {
            store.updateNote(note);
        }
        store.detachAllNotes();
    }

    /**
     * Used for NOTE_UPDATE_BASIC_INFO_CONFLICT: the local note is overwritten with the server's
     * metadata and draws, and the background follows the same rules as mergeRemoteNote.
     */
    private void applyRemoteNote(Note note, ResultData<NoteResp> resultData) {
        NoteProto.Note resultNote = resultData.getData().getNote();
        String bgImgKey = resultNote.getBgImgKey();
        String bgFileName = NoteUtils.getFileName(bgImgKey);
        if (!TextUtils.isEmpty(bgImgKey)) {
            if (bgFileName.equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setBgFileName(bgFileName);
                note.setLastBgFileName("");
            } else {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                cosManager.downloadFile(bgImgKey, MediaFiles.getRootDirPath());
            }
        } else if (resultNote.getBgImgType() != note.getBgImgType()) {
            note.updateBackground(resultNote.getBgImgType(), bgFileName);
        }
        copyRemoteFields(note, resultNote);

        List<DrawingPath> resultPaths = parseDrawPaths(note.getUuid(), resultNote);
        // markSynced runs after copyRemoteFields, so serverOprNo ends equal to the server's
        // curOprNo.
        markSynced(note, resultData);
        renderNoteImage(note, resultPaths, true);

        store.updateNote(note);
        store.insertDrawingPaths(resultPaths);
        store.detachAllNotes();

        updated = true;
    }

    /**
     * Takes the server's metadata without draws when the server has a newer version and the
     * backgrounds do not diverge. It ends by dropping any pending background change.
     */
    private void applyNoteProto(Note note, NoteProto.Note resultNote) {
        String bgImgKey = resultNote.getBgImgKey();
        String bgFileName = NoteUtils.getFileName(bgImgKey);
        // A background is fetched or matched only when both sides have one and their update times
        // differ.
        if (!TextUtils.isEmpty(bgImgKey) && !TextUtils.isEmpty(note.getBgFileName())
                && note.getBgUpdateTime() != resultNote.getBgUpdateTime()) {
            if (bgFileName.equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setBgFileName(bgFileName);
                note.setLastBgFileName("");
            } else {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                cosManager.downloadFile(bgImgKey, MediaFiles.getRootDirPath());
            }
        }
        if (resultNote.getBgImgType() != note.getBgImgType()) {
            note.updateBackgroundType(resultNote.getBgImgType());
        }
        copyRemoteFields(note, resultNote);

        if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
            NoteCosManager cosManager = NoteCosManager.getInstance();
            cosManager.deleteFileAsync(cosManager.getBackgroundPath(note.getLastBgFileName()));
            FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getLastBgFileName()));
        }
        note.setIsBgModified(false);
        note.setLastBgFileName("");
        store.updateNote(note);
        store.detachAllNotes();
        updated = true;
    }

    /**
     * Adds to the builder every stored path numbered above serverOprNo, meaning the operations the
     * server does not have yet. Returns false only in release builds when there is nothing to send
     * and no service id.
     */
    private boolean appendDraws(Note note, NoteProto.Note.Builder noteBuilder) {
        List<DrawingPath> paths = store.getDrawingPathDao().queryBuilder()
                .where(DrawingPathDao.Properties.NoteUuid.eq(note.getUuid()), DrawingPathDao.Properties.Number.gt(note.getServerOprNo()))
                .build().list();

        Pen pen = new Pen();
        // Unsent paths must continue from the server count. With serverOprNo 5 the first must be
        // 6; if it is 8, all paths are renumbered 6, 7, 8 and so on and saved.
        int numberBegin = note.getServerOprNo() + 1;
        boolean fixNumber = false;
        if (paths.size() == 0 && note.getServiceId() == null) {
            //should not run into this branch
            if (AppConfig.isDebugMode()) {
                throw new RuntimeException("paths = 0! note uuid -> " + note.getUuid() +
                        "  serviceId -> " + note.getServiceId() +
                        " size -> " + note.getSize() + " curOprNo -> " + note.getCurOprNo());
            } else {
                return false;
            }
        }
        if (paths.size() > 0 && paths.get(0).getNumber() != numberBegin) {
            fixNumber = true;
        }
        for (DrawingPath path : paths) {
            if (fixNumber) {
                // Renumber the paths to follow the server operation number
                path.setNumber(numberBegin);
                numberBegin++;
            }

            NoteProto.Draw.Builder drawBuilder = NoteProto.Draw.newBuilder();
            drawBuilder.setNumber(path.getNumber());
            drawBuilder.setType(path.getOperationType());
            pen.setAlpha(path.getPaintAlpha());
            pen.setLineColor(path.getPaintColor());
            pen.setLineWidth(path.getPaintWidth());
            pen.setType(path.getPaintType());

            // One Pen object is reused and serialized to JSON for each draw; parseDrawPaths reads
            // this JSON back into the paint fields.
            drawBuilder.setPen(new Gson().toJson(pen));
            if (path.getTransform() != null) {
                drawBuilder.setTransform(path.getTransform());
            }
            if (path.getImgPath() != null) {
                drawBuilder.setImageKey(path.getImgPath());
            }
            byte[] bytes = path.getEncodedBytes();
            drawBuilder.setPointsData(ByteString.copyFrom(bytes));
            noteBuilder.addDraws(drawBuilder.build());
        }
        if (fixNumber) {
            store.updateDrawingPaths(paths);
            store.detachAllDrawingPaths();
        }
        return true;
    }

    /**
     * Overwrites the local fields with the server note and sets the status to SYNC. The parent
     * comes from the category's newPid, and the background name is taken from the key.
     * isBgModified and lastBgFileName are not touched.
     */
    private void copyRemoteFields(Note note, NoteProto.Note resultNote) {
        if (DEBUG) {
            Logger.debug("NoteTask setNote", "result note : " +
                    "uuid = " + resultNote.getUuid() +
                    ", pUuid = " + resultNote.getParentUuid() + ", newPid = " + resultNote.getSc().getNewPid());
        }

        // A default proto with an empty uuid, such as a response without a note, leaves the note
        // unchanged.
        if (TextUtils.isEmpty(resultNote.getUuid())) {
            return;
        }
        note.setServiceId(resultNote.getNoteId());
        note.setUuid(resultNote.getUuid());
        note.setNoteName(resultNote.getName());
        note.setWidth(resultNote.getWidth());
        note.setHeight(resultNote.getHeight());
        note.setVersionCode(resultNote.getVersion());
        note.setSize(resultNote.getSize());
        note.setCurOprNo(resultNote.getCurOprNo());
        note.setServerOprNo(resultNote.getServerOprNo());
        note.setParentUuid(resultNote.getSc().getNewPid());
        note.setPenArray(resultNote.getPenArray());
        note.setCurrentPenType(resultNote.getCurrentPenType());
        note.setBgFileName(NoteUtils.getFileName(resultNote.getBgImgKey()));
        note.setBgImgType(resultNote.getBgImgType());
        note.setThumbnailFileName(resultNote.getThumbnailKey());
        note.setTopDate(resultNote.getTopDate());
        note.setCreateDate(resultNote.getCreateDate());
        note.setModifiedDate(resultNote.getModifyDate());
        note.setSyncDate(resultNote.getSyncDate());
        note.setStatus(Status.SYNC);
        note.setBgUpdateTime(resultNote.getBgUpdateTime());

        if (EMPTY_LABEL_MARK.equals(resultNote.getLabel())) {
            note.setMemo("");
        } else {
            note.setMemo(resultNote.getLabel());
        }
        note.setSortTimestamp(resultNote.getSortTimestamp());
        note.setStampListInfo(resultNote.getMountedImages());
        int impt = resultNote.getImportant();
        note.setImportanceType(impt != 0 ? impt : Note.NOTE_IMPORTANCE_NONE);
    }

    /**
     * Marks every local operation as sent: with curOprNo 12, serverOprNo becomes 12, so the next
     * appendDraws only picks paths numbered 13 and up. With resetBgChange the replaced background
     * is deleted and the flags are cleared.
     */
    private void updateSyncState(Note note, ResultData<NoteResp> resultData, boolean resetBgChange) {
        note.setServerOprNo(note.getCurOprNo());
        note.setSyncDate(resultData.getData().getTimestamp());
        note.setStatus(Status.SYNC);

        if (resetBgChange) {
            if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                cosManager.deleteFileAsync(cosManager.getBackgroundPath(note.getLastBgFileName()));
                FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getLastBgFileName()));
            }
            note.setIsBgModified(false);
            note.setLastBgFileName("");
        }
    }

    private void markSynced(Note note, ResultData<NoteResp> resultData) {
        updateSyncState(note, resultData, true);
    }

    /**
     * Runs only when the background is modified. It uploads each stamp image, then sends the stamp
     * list JSON and its background time and copies that time onto the note. Without stored info,
     * an empty list stamped with the current time is sent.
     */
    private void attachStampImages(Note note, NoteProto.Note.Builder noteBuilder) {
        if (note.getIsBgModified()) {
            StampListInfo stampListInfo = store.getStampListInfo(note);
            if (stampListInfo != null) {
                note.setBgUpdateTime(stampListInfo.getBgUpdateTime());
                List<Stamp> stamps = stampListInfo.getStamps();
                for (int i = 0; i < stamps.size(); i++) {
                    Stamp stamp = stamps.get(i);
                    NoteCosManager cosManager = NoteCosManager.getInstance();
                    cosManager.uploadFile(stamp.getImgPath(), stamp.getAbsoluteImgPath(AppHolder.getAppContext()));
                }
            } else {
                stampListInfo = new StampListInfo(null, note.getUuid(), "", System.currentTimeMillis());
            }

            Logger.logInfo("BaseTask", "uploadStampImages: uuid = " + note.getUuid() +
                    ", " + note.getNoteName());
            noteBuilder.setMountedImages(stampListInfo.toJsonObject().toString());
            noteBuilder.setBgUpdateTime(stampListInfo.getBgUpdateTime());
            note.setBgUpdateTime(stampListInfo.getBgUpdateTime());
        }
    }

    /**
     * Creates a local note from the server. A NotesUpdate without a server id does nothing and
     * returns 0, so execute deletes its row. The pull passes operation number 0.
     */
    private int loadRemoteNote(NotesUpdate notesUpdate) {
        if (TextUtils.isEmpty(notesUpdate.getServerId())) {
            return 0;
        }
        ResultData<NoteResp> resultData = CloudConnectClient.getInstance().pullNote(
                0, notesUpdate.getServerId());

        if (resultData.getErrorCode() != 200) {
            Logger.error("BaseTask", "updateNote: notesUpdate " + notesUpdate.getServerId() +
                    ",  error " + resultData.getErrorCode());
            return resultData.getErrorCode();
        }

        if (DEBUG) {
            Logger.debug("BaseTask", "updateNote: notesUpdate " + notesUpdate.getServerId() +
                    ", resultCode = " + resultData.getData().getErrorCode());
        }

        // A note already deleted on the server counts as handled: 0 is returned, and updated is
        // set so listeners refresh.
        if (!resultData.getData().hasNote()) {
            if (resultData.getData().getErrorCode() == CloudErrorCode.NOTE_NOT_EXIST) {
                //deleted
                updated = true;
                return 0;
            } else {
                return resultData.getData().getErrorCode();
            }
        }

        NoteProto.Note resultNote = resultData.getData().getNote();
        Note note = new Note();
        copyRemoteFields(note, resultNote);
        if (!TextUtils.isEmpty(note.getBgFileName())) {
            NoteCosManager cosManager = NoteCosManager.getInstance();
            cosManager.downloadFile(cosManager.getBackgroundPath(note.getBgFileName()), MediaFiles.getRootDirPath());
        }
        List<DrawingPath> resultPaths = parseDrawPaths(note.getUuid(), resultNote);

        renderNoteImage(note, resultPaths, false);
        // If a note with this uuid already exists, nothing is inserted. The duplicate is reported,
        // and the server's code is returned, so execute treats a 0 code as done.
        if (store.getNote(note.getUuid()) != null) {
            DatabaseHelper.getInstance().reportDbError("NoteTask", "load new note duplicate");
            return resultData.getData().getErrorCode();
        }
        store.insertNote(note);
        store.insertDrawingPaths(resultPaths);
        syncStampListInfo(note);
        updated = true;

        return resultData.getData().getErrorCode();
    }

    /**
     * Parses the note's stamp JSON and downloads each stamp image into the folder of its local
     * path. A parse failure is logged and leaves the result null. The stored info is merged when
     * it is missing, or older than the remote list or the note's background time.
     */
    private StampListInfo syncStampListInfo(Note note) {
        String jsonStr = note.getStampListInfo();
        StampListInfo stampListInfo = null;
        try {
            stampListInfo = StampListInfo.newInstance(note.getUuid(), jsonStr);
        } catch (JSONException e) {
            Logger.error("BaseTask", "updateStampListInfo: error = " + e.getMessage());
        }
        Logger.logInfo("BaseTask", "updateStampListInfo:" + note.getNoteName() + ", " + jsonStr);
        if (stampListInfo != null) {
            Logger.logInfo("BaseTask", "updateStampListInfo: uuid = " + note.getUuid());
            List<Stamp> stamps = stampListInfo.getStamps();
            Logger.logInfo("BaseTask", "updateStampListInfo: stampList.size() = " + stamps.size());
            for (int i = 0; i < stamps.size(); i++) {
                Stamp stamp = stamps.get(i);
                File stampFile = new File(stamp.getAbsoluteImgPath(AppHolder.getAppContext()));
                NoteCosManager cosManager = NoteCosManager.getInstance();
                cosManager.downloadFile(stamp.getImgPath(), stampFile.getParent());
            }
            StampListInfo storeInfo = store.getStampListInfo(note);
            if (storeInfo == null || storeInfo.getBgUpdateTime() < stampListInfo.getBgUpdateTime()
                || storeInfo.getBgUpdateTime() < note.getBgUpdateTime()) {
                note.setStampListInfo(stampListInfo.toJsonObject().toString());
                store.mergeStampListInfo(storeInfo, stampListInfo);
            }
        }
        return stampListInfo;
    }

    /**
     * Turns the server draws into DrawingPath rows for the given note uuid, reading paint settings
     * from each draw's pen JSON.
     */
    private List<DrawingPath> parseDrawPaths(String noteUuid, NoteProto.Note resultNote) {
        Pen pen = null;
        List<DrawingPath> paths = new ArrayList<>();
        for (NoteProto.Draw draw : resultNote.getDrawsList()) {
            DrawingPath path = new DrawingPath();
            path.setNoteUuid(noteUuid);
            path.setNumber(draw.getNumber());
            path.setOperationType(draw.getType());
            path.setEncodedBytes(draw.getPointsData().toByteArray());
            path.setTransform(draw.getTransform());
            path.setImgPath(draw.getImageKey());


            String penJson = draw.getPen();
            // pen is declared outside the loop, so when parsing throws, the previous draw's pen is
            // used. The default pen applies only when no pen has been read yet or Gson returns
            // null.
            try {
                pen = new Gson().fromJson(penJson, new TypeToken<Pen>(){}.getType());
            } catch (Exception e) {
                Logger.error("BaseTask", "setDrawingPaths: penJson = " + penJson +
                        ", error = " + e.getMessage());
            }
            if (pen == null) {
                pen = DefaultPenUtils.getDefaultPen();
            }

            path.setPaintAlpha(pen.getAlpha());
            path.setPaintColor(pen.getLineColor());
            path.setPaintWidth(pen.getLineWidth());
            path.setPaintType(pen.getType());
            paths.add(path);


            // This block runs only with DEBUG on, and the path is already in the list, so an empty
            // path is logged but still returned.
            if (DEBUG) {
                if (path.isEmpty()) {
                    Logger.error("BaseTask", "setDrawingPaths: path is empty!!!");
                    continue;
                }
                if (path.getFirstPoint().p == 60000) {
                    path.getLastPoint().p = 60000;
                }
            }
        }
        return paths;
    }

    /**
     * Refreshes the category's note count and cover from its notes.
     */
    private void updateCategoryCount(Category parent) {
        // The count comes from the store, and the cover fields from the note that getLastNote
        // returns; with no such note only the count changes before the category is marked
        // modified.
        parent.setCount(store.countNotesByCategory(parent.getUuid()));
        Note lastNote = store.getLastNote(parent.getUuid());
        if (lastNote != null) {
            parent.setCoverImageFileName(lastNote.getImageFileName());
            parent.setBgImgType(lastNote.getBgImgType());
            parent.setBgFileName(lastNote.getBgFileName());
        }

        store.markCategoryModified(parent);
        store.detachAllCategories();
    }

    /**
     * Splits a conflicting note in two. remoteNote receives the server's content under the local
     * service id, uuid and parent. The local note moves to the server's uuid and id when they
     * differ, or otherwise to a random uuid with no service id and is reset to be uploaded as a
     * new note.
     */
    private void resolveConflict(Note note, ResultData<NoteResp> resultData) {
        Note remoteNote = new Note();
        NoteProto.Note resultNote = resultData.getData().getNote();
        String serviceId = null;
        boolean changeUuid = !resultNote.getUuid().equals(note.getUuid());
        if (changeUuid) {
            serviceId = resultNote.getNoteId();
        }
        String uuid = changeUuid ? resultNote.getUuid() : UUID.randomUUID().toString();
        String localPid = resultNote.getSc().getNewPid();
        copyRemoteFields(remoteNote, resultNote);
        remoteNote.setServiceId(note.getServiceId());
        remoteNote.setUuid(note.getUuid());
        remoteNote.setParentUuid(note.getParentUuid());
        boolean updateBgSuccess = true;
        if (!TextUtils.isEmpty(remoteNote.getBgFileName())) {
            if (remoteNote.getBgFileName().equals(note.getBgFileName())) {
                // Both notes would otherwise point at one background file. The local note gets a
                // copy under a random name with the same extension, e.g. "bg.png" becomes
                // "<random-uuid>.png". It is left marked as modified with status 3, and
                // updateBgSuccess stays false so those flags are kept after updateSyncState.
                String newBgName = UUID.randomUUID() + note.getBgFileName().substring(note.getBgFileName().lastIndexOf("."));
                FileUtils.copyFile(MediaFiles.getRoWritePath(note.getBgFileName()), MediaFiles.getRoWritePath(newBgName));
                note.updateCustomBackground(newBgName);
                note.setIsBgModified(true);
                note.setLastBgFileName("");
                note.setStatus(Status.MODIFIED);
                note.setModifiedDate(System.currentTimeMillis());
                updateBgSuccess = false;
            } else if (remoteNote.getBgFileName().equals(note.getLastBgFileName())) {
                note.setIsBgModified(false);
                note.setLastBgFileName("");
            } else {
                NoteCosManager cosManager = NoteCosManager.getInstance();
                cosManager.downloadFile(cosManager.getBackgroundPath(remoteNote.getBgFileName()), MediaFiles.getRootDirPath());
            }
        }

        //copy to local note:
        List<DrawingPath> operationArray = note.getOperationArray();
        List<DrawingPath> localPaths = new ArrayList<>();
        int size = operationArray.size();
        // The first serverOprNo local operations are already on the server and are copied to
        // remoteNote. Every local path is moved to the new uuid, so with serverOprNo 5 and 9
        // operations, copies of 0–4 join the server draws and all 9 stay with the local note.
        int end = note.getServerOprNo();
        for (int i = 0; i < size; i++) {
            DrawingPath path = operationArray.get(i);
            if (i < end) {
                localPaths.add(NoteUtils.copyPathForNote(path, remoteNote.getUuid(), true));
            }
            path.setNoteUuid(uuid);
        }
        note.setServiceId(serviceId);

        // Stamp info is moved while the note still has its old uuid, which the call needs as its
        // source.
        StampListInfoManager.changeUuid(note.getUuid(), uuid);

        note.setUuid(uuid);
        note.setParentUuid(localPid);

        List<DrawingPath> resultPaths = parseDrawPaths(remoteNote.getUuid(), resultNote);
        localPaths.addAll(resultPaths);

        if (DEBUG) {
            Logger.debug("BaseTask", "noteUpdateConflict: note name" + note.getNoteName() + " size " + localPaths.size() +
                    "localPid ->" + localPid);
        }
        renderNoteImage(remoteNote, localPaths, false);

        // Equal names get a suffix so the two copies can be told apart, e.g. "Plan" becomes
        // "Plan(1)".
        if (note.getNoteName().equals(remoteNote.getNoteName())) {
            note.setNoteName(note.getNoteName() + "(1)");
        }

        // updateSyncState sets SYNC, and MODIFIED is restored afterwards when the background was
        // copied, so the copy is pushed later.
        updateSyncState(note, resultData, updateBgSuccess);
        if (!updateBgSuccess) {
            note.setStatus(Status.MODIFIED);
        }

        if (!changeUuid) {
            //RESET TO AS NEW NOTE
            note.setStatus(Status.ADD);
            note.setServerOprNo(0);
        }

        // The local note is updated and the remote copy inserted before the paths are written, so
        // both notes exist when their paths land.
        store.updateNote(note);
        store.insertNote(remoteNote);
        store.updateDrawingPaths(operationArray);
        store.insertDrawingPaths(localPaths);

        store.detachAllNotes();
        store.detachAllDrawingPaths();

        updated = true;
    }
}
