/*
 * Uploads one locally changed note to the cloud service and reconciles the local record with the
 * server's answer. execute acts only on notes whose status is DEFAULT, ADD or MODIFIED, then
 * reports completion to the owning executor. uploadNote fills a protobuf from the note's fields,
 * uploads a changed background file, and appends the drawing paths numbered above serverOprNo, the
 * part not yet synced. It then sends the note, and the server's result code picks a branch: save
 * the server ids, clear background bookkeeping, log the user out, adopt the server's uuid, or
 * resend the whole note as new.
 */
package com.calnefen.rydrawing.cloud.task;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.calnefen.recokit.aidl.DrawingPath;
import app.login.LoginService;
import com.calnefen.rydrawing.cloud.NoteCosManager;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class NoteUploadTask<T> extends BaseTask<T> {

  public NoteUploadTask(TaskExecutor owner, T object) {
    super(owner, object);
  }

  @Override
  protected int execute(T item) {
    // Any item that is not a Note throws ClassCastException here.
    Note note = (Note) item;

    int status = note.getStatus();
    int errorCode = 0;

    // Any other status, such as DELETE, skips the upload and returns 0.
    if (status == Status.DEFAULT
        || status == Status.ADD
        || status == Status.MODIFIED) {
      errorCode = uploadNote(note);
    }
    // Counted for every item that reaches this line, uploaded or skipped, so the executor's runAll
    // wait can end.
    owner.onTaskFinished();

    return errorCode;
  }

  /**
   * When the background was replaced, the previous file is deleted from cloud storage
   * (asynchronously) and from local storage. The flags are then cleared in memory only; the note
   * is not saved here.
   */
  private void resetBackgroundState(Note note) {
    if (note.getIsBgModified() && !TextUtils.isEmpty(note.getLastBgFileName())) {
      NoteCosManager noteCloudHelper = NoteCosManager.getInstance();
      noteCloudHelper.deleteFileAsync(
          noteCloudHelper.getBackgroundPath(note.getLastBgFileName()));
      FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getLastBgFileName()));
    }

    note.setIsBgModified(false);
    note.setLastBgFileName("");
  }

  private int uploadNote(Note note) {
    String msg = note.getId() + "|" + note.getNoteName();

    NoteProto.Note.Builder noteProtoBuilder = NoteProto.Note.newBuilder();
    // fillNoteProto may also compute and save the note's size and curOprNo before they are sent.
    fillNoteProto(note, noteProtoBuilder);
    // Only a background flagged as modified is uploaded ahead of the note. A failed upload returns
    // UPLODD_BACKGROUND_FAIL with the note's status and flags left as they were.
    if (note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
      NoteCosManager noteCloudHelper = NoteCosManager.getInstance();
      String bgLocalPath = MediaFiles.getRoWritePath(note.getBgFileName());
      if (!noteCloudHelper.uploadFile(
          noteCloudHelper.getBackgroundPath(note.getBgFileName()), bgLocalPath)) {
        return CloudErrorCode.UPLODD_BACKGROUND_FAIL;
      }
    }

    // false means there are no new paths and the note has no service id, so there is nothing to
    // send.
    if (!appendDrawPaths(note, noteProtoBuilder)) {
      return CloudErrorCode.NOTE_NOT_EXIST;
    }

    ResultData<NoteProto.NoteResp> noteResp =
        CloudConnectClient.getInstance().updateNote(noteProtoBuilder.build());
    // A transport code other than 200, or a missing body, is returned as is, with no
    // reconciliation of the note.
    if (noteResp.getErrorCode() != 200 || noteResp.getData() == null) {
      Logger.debug("BaseTask", "upload: " + msg + " error");
      return noteResp.getErrorCode();
    }

    Logger.debug("BaseTask", "upload: " + msg + ", result code is " + noteResp.getData().getErrorCode());

    int ret = 0;
    // The server's own result code, inside a 200 response, decides how the local note is
    // reconciled.
    switch (noteResp.getData().getErrorCode()) {
      case 0:
        // Only a first upload (ADD) takes the server-assigned note id. Switching to MODIFIED means
        // later runs upload it as an existing note.
        if (note.getStatus() == Status.ADD) {
          String serviceId = noteResp.getData().getNote().getNoteId();
          note.setServiceId(serviceId);
          Logger.logInfo("BaseTask", "share note "+ note.getId() +" set status modified");
          note.setStatus(Status.MODIFIED);
        }
        // Recording curOprNo as serverOprNo marks every path up to it as synced. For example, with
        // curOprNo 12, the next appendDrawPaths query only loads paths numbered above 12.
        note.setServerOprNo(note.getCurOprNo());
        resetBackgroundState(note);

        NoteDbHelper.updateNote(note);
        NoteDbHelper.detachAllNotes();
        break;
      case CloudErrorCode.UNAUTHORIZED_GATEWAY:
      case CloudErrorCode.UNAUTHORIZED:
      // For auth failures, the note is saved with background flags cleared and the code is
      // returned. The user is then kicked through the login service resolved by ARouter, if one is
      // found.
      case 1500:
        //Token失效
        resetBackgroundState(note);

        NoteDbHelper.updateNote(note);
        NoteDbHelper.detachAllNotes();
        ret = noteResp.getData().getErrorCode();
        LoginService loginService = (LoginService) ARouter.getInstance()
            .build("/login/service")
            .navigation();
        if (loginService != null) {
          loginService.kickUser(null);
        }
        break;
      case CloudErrorCode.NOTE_DELETE_FAILED:
      case CloudErrorCode.NOTE_LOCKED:
      // These codes clear background bookkeeping and save the note without advancing serverOprNo,
      // and the task still returns 0.
      case CloudErrorCode.STORAGE_LOW:
        resetBackgroundState(note);

        NoteDbHelper.updateNote(note);
        NoteDbHelper.detachAllNotes();
        break;
      case CloudErrorCode.NOTE_UPDATE_CONFLICT:
        // On an update conflict, the local note takes over the uuid and id from the server's copy.
        applyNoteUpdate(note, noteResp);
        break;
      case CloudErrorCode.NOTE_SERVER_DELETED:
        // When the server reports the note deleted, the local note is rebound to the server's
        // returned identity.
        applyServerNote(note, noteResp);
        break;
      case CloudErrorCode.NOTE_SERVER_DELETED_COMPLETELY:
      case CloudErrorCode.NOTE_DELETE_BASIC_INFO_CONFLICT:
        // These codes resend the whole note as new, and the retry's code becomes the task's
        // result.
        ret = retryUpload(note, noteProtoBuilder, noteResp);
        break;
      case CloudErrorCode.NOTE_UPDATE_BASIC_INFO_CONFLICT:
      case CloudErrorCode.NOTE_UPDATE_SERVER_MODIFY_NEW:
      case CloudErrorCode.NOTE_UPDATE_SUCCESS_PARENT_CHANGED:
        // These codes count as accepted: the operation counter advances just as on success, and 0
        // is returned.
        note.setServerOprNo(note.getCurOprNo());
        resetBackgroundState(note);

        NoteDbHelper.updateNote(note);
        NoteDbHelper.detachAllNotes();
        break;
      default:
        // Unknown codes save the note with background flags cleared but leave serverOprNo as it
        // was, so the same paths are sent again next time.
        resetBackgroundState(note);
        NoteDbHelper.updateNote(note);
        NoteDbHelper.detachAllNotes();
        break;
    }
    return ret;
  }

  /**
   * Rebinds the note and its in-memory paths to the uuid and note id the server returned, advances
   * serverOprNo to curOprNo, then saves both the note and the paths.
   */
  private void applyServerNote(Note note, ResultData<NoteProto.NoteResp> noteResp) {
    NoteProto.Note serverNote = noteResp.getData().getNote();

    List<DrawingPath> paths = note.getOperationArray();
    for (DrawingPath path : paths) {
      path.setNoteUuid(serverNote.getUuid());
    }

    boolean bgUploadSuccessfully = true;
    // A background not flagged as modified was not uploaded by uploadNote, so it is uploaded here.
    if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
      NoteCosManager noteCloudHelper = NoteCosManager.getInstance();
      bgUploadSuccessfully =
          noteCloudHelper.uploadFile(
              noteCloudHelper.getBackgroundPath(note.getBgFileName()),
              MediaFiles.getRoWritePath(note.getBgFileName()));
    }

    note.setServiceId(serverNote.getNoteId());
    note.setUuid(serverNote.getUuid());
    note.setServerOprNo(note.getCurOprNo());
    // The reset must run before the re-flag below, otherwise isBgModified would be cleared again.
    resetBackgroundState(note);
    if (!bgUploadSuccessfully) {
      // 背景上传没有成功，下次需要重新上传
      note.setStatus(Status.MODIFIED);
      note.setIsBgModified(true);
    }

    NoteDbHelper.updateNote(note);
    DrawingPathDBHelper.updateAll(paths);
    NoteDbHelper.detachAllNotes();
  }

  /**
   * Returns 0 without sending when there are no paths, the transport code on a failed call, and
   * otherwise the server's code. Only a server code of 0 records the new id and advances
   * serverOprNo.
   */
  private int retryUpload(
      Note note,
      NoteProto.Note.Builder noteProtoBuilder,
      ResultData<NoteProto.NoteResp> noteResp) {

    // 注意，serverOprNo 为0时，所有的，笔记操作路径都会重新上传
    note.setStatus(Status.ADD);
    note.setServiceId("");
    noteProtoBuilder.setNoteId("");
    note.setServerOprNo(0);
    noteProtoBuilder.setServerOprNo(0);
    // Draws appended by the first attempt are removed so the full set is not added after them.
    noteProtoBuilder.clearDraws();
    // With no paths, the note is saved as ADD with no service id and 0 is returned. In debug
    // builds, appendDrawPaths throws instead.
    if (!appendDrawPaths(note, noteProtoBuilder)) {
      NoteDbHelper.updateNote(note);
      return 0;
    }
    boolean bgUploadSuccessfully = true;
    if (!note.getIsBgModified() && !TextUtils.isEmpty(note.getBgFileName())) {
      // 这里判断一下本地是否存在 如果不存在 就改用预设背景
      String bgLocalPath = MediaFiles.getRoWritePath(note.getBgFileName());
      // Only a background file present on the device is uploaded; a missing one makes the note
      // fall back to a built-in background.
      if (FileUtils.isFileExists(bgLocalPath)) {
        NoteCosManager noteCloudHelper = NoteCosManager.getInstance();
        bgUploadSuccessfully =
            noteCloudHelper.uploadFile(
                noteCloudHelper.getBackgroundPath(note.getBgFileName()),
                bgLocalPath);
      } else {
        // 这里要把背景改为预设
        note.updateBackgroundType(5);
        note.updateCustomBackground("");
      }
    }
    resetBackgroundState(note);

    ResultData<NoteProto.NoteResp> retryResp =
        CloudConnectClient.getInstance().updateNote(noteProtoBuilder.build());
    // The note is saved in its reset state, with status ADD, no service id and serverOprNo 0.
    if (retryResp.getErrorCode() != 200 || retryResp.getData() == null) {
      NoteDbHelper.updateNote(note);
      NoteDbHelper.detachAllNotes();
      return retryResp.getErrorCode();
    }
    if (retryResp.getData().getErrorCode() == 0) {
      // A failed background upload keeps the note MODIFIED with the flag set, so the background
      // goes out on a later run.
      if (!bgUploadSuccessfully) {
        note.setStatus(Status.MODIFIED);
        note.setIsBgModified(true);
      }

      note.setServiceId(retryResp.getData().getNote().getNoteId());
      note.setServerOprNo(note.getCurOprNo());
      NoteDbHelper.updateNote(note);
      NoteDbHelper.detachAllNotes();
    }
    return retryResp.getData().getErrorCode();
  }

  /**
   * Adopts the server's uuid and note id on a conflict and rebinds the in-memory paths to that
   * uuid. It advances serverOprNo and clears the background flags directly, without the file
   * deletions resetBackgroundState performs.
   */
  private void applyNoteUpdate(Note note, ResultData<NoteProto.NoteResp> noteResp) {
    NoteProto.Note serverNote = noteResp.getData().getNote();

    List<DrawingPath> paths = note.getOperationArray();
    int pathSize = paths.size();
    for (int index = 0; index < pathSize; index++) {
      DrawingPath drawingPath = paths.get(index);
      drawingPath.setNoteUuid(serverNote.getUuid());
    }

    note.setUuid(serverNote.getUuid());
    note.setServiceId(serverNote.getNoteId());
    note.setServerOprNo(note.getCurOprNo());
    note.setIsBgModified(false);
    note.setLastBgFileName("");

    NoteDbHelper.updateNote(note);
    DrawingPathDBHelper.updateAll(paths);
    NoteDbHelper.detachAllNotes();
    DrawingPathDBHelper.clear();
  }

  /**
   * Loads this note's paths numbered above serverOprNo, renumbers them to follow on without a gap
   * when needed, and adds each as a Draw. Returns false only when nothing was loaded and the note
   * has no service id; a missing DAO also leaves the list empty.
   */
  private boolean appendDrawPaths(Note note, NoteProto.Note.Builder noteProtoBuilder) {

    boolean needUpdate = false;
    List<DrawingPath> paths = new ArrayList<>();
    AbstractDao<DrawingPath, ?> drawingPathDao = DrawingPathDBHelper.getDrawingPathDao();
    if (drawingPathDao != null) {
      QueryBuilder<DrawingPath> queryBuilder = drawingPathDao.queryBuilder();
      queryBuilder.where(DrawingPathDao.Properties.NoteUuid.eq(note.getUuid()),
              DrawingPathDao.Properties.Number.gt(note.getServerOprNo()));
      paths = queryBuilder.build().list();
    }

    // Example: serverOprNo 7 gives startValue 8. If the first loaded path is numbered 10,
    // needUpdate is set and the paths are numbered 8, 9, 10 and onward in list order.
    int startValue = note.getServerOprNo() + 1;
    // One Pen is reused for all paths; each path's values are set and serialized to JSON before
    // the next path overwrites them.
    Pen pen = new Pen();
    if (paths.size() == 0 && TextUtils.isEmpty(note.getServiceId())) {
      //    NOTE未同步至服务,增量笔迹为空,需要去查询原因
      if (AppConfig.isDebugMode()) {
        throw new RuntimeException(
            "paths = 0! note uuid -> "
                + note.getUuid()
                + "  serviceId -> "
                + note.getServiceId()
                + "size -> "
                + note.getSize()
                + " curOprNo -> "
                + note.getCurOprNo());
      }
      return false;
    } else {
      // Only the first path's number is compared; once renumbering starts, every loaded path is
      // renumbered in sequence.
      if (paths.size() > 0 && paths.get(0).getNumber() != startValue) {
        needUpdate = true;
      }
      for (DrawingPath path : paths) {
        if (needUpdate) {
          path.setNumber(startValue);
          startValue++;
        }
        NoteProto.Draw.Builder drawBuilder = NoteProto.Draw.newBuilder();
        drawBuilder.setNumber(path.getNumber());
        drawBuilder.setType(path.getOperationType());
        pen.setAlpha(path.getPaintAlpha());
        pen.setLineColor(path.getPaintColor());
        pen.setLineWidth(path.getPaintWidth());
        pen.setType(path.getPaintType());
        drawBuilder.setPen(new Gson().toJson(pen));
        if (path.getTransform() != null) {
          drawBuilder.setTransform(path.getTransform());
        }
        if (path.getImgPath() != null) {
          drawBuilder.setImageKey(path.getImgPath());
        }
        // The path's encoded point bytes are copied into the protobuf as points data.
        drawBuilder.setPointsData(ByteString.copyFrom(path.getEncodedBytes()));

        noteProtoBuilder.addDraws(drawBuilder.build());
      }

      // Renumbered paths are written back, so local numbers match what was sent.
      if (needUpdate) {
        DrawingPathDBHelper.updateAll(paths);
        DrawingPathDBHelper.clear();
      }
      return true;
    }
  }

  /**
   * Copies the note's fields into the builder and, when size or curOprNo is 0, computes and saves
   * that value first.
   */
  private void fillNoteProto(Note note, NoteProto.Note.Builder noteProtoBuilder) {
    String msg = note.getId() + "|" + note.getNoteName();
    // A null service id leaves the note id unset; a first upload is sent without one.
    if (note.getServiceId() != null) {
      noteProtoBuilder.setNoteId(note.getServiceId());
    }
    noteProtoBuilder.setUuid(note.getUuid());
    noteProtoBuilder.setName(note.getNoteName());
    noteProtoBuilder.setWidth(note.getWidth());
    noteProtoBuilder.setHeight(note.getHeight());
    noteProtoBuilder.setVersion(note.getVersionCode());
    // 重要性为0时按2上传
    int importantType = note.getImportanceType();
    noteProtoBuilder.setImportant(importantType == 0 ? Note.NOTE_IMPORTANCE_NONE : importantType);
    // An empty memo is sent as the fixed label "@#".
    if (TextUtils.isEmpty(note.getMemo())) {
      noteProtoBuilder.setLabel("@#");
    } else {
      noteProtoBuilder.setLabel(note.getMemo());
    }
    noteProtoBuilder.setSortTimestamp(note.getSortTimestamp());

    // A size of 0 is taken as not yet computed, so it is derived from the operation array and
    // saved before being sent.
    if (note.getSize() == 0) {
      note.setSize(NoteUtils.calculatePathsSize(note.getOperationArray()));
      NoteDbHelper.updateNote(note);
      NoteDbHelper.detachAllNotes();
    }
    noteProtoBuilder.setSize(note.getSize());
    Logger.debug("BaseTask", "setNoteProto:note -> " + msg + ", note size ：" + note.getSize());

    // A curOprNo of 0 is replaced by the operation count; for example, 15 paths give curOprNo 15,
    // which is saved.
    if (note.getCurOprNo() == 0) {
      note.setCurOprNo(note.getOperationArray().size());
      NoteDbHelper.updateNote(note);
      NoteDbHelper.detachAllNotes();
    }
    Logger.debug(
        "BaseTask",
        "setNoteProto:note -> "
            + msg
            + ", curOprNo = "
            + note.getCurOprNo()
            + ", serverOprNo = "
            + note.getServerOprNo());
    noteProtoBuilder.setCurOprNo(note.getCurOprNo());
    noteProtoBuilder.setServerOprNo(note.getServerOprNo());

    if (note.getParentUuid() != null) {
      noteProtoBuilder.setParentUuid(note.getParentUuid());
    }

    if (note.getPenArray() != null) {
      noteProtoBuilder.setPenArray(note.getPenArray());
    }
    noteProtoBuilder.setCurrentPenType(note.getCurrentPenType());

    if (!TextUtils.isEmpty(note.getBgFileName())) {
      noteProtoBuilder.setBgImgKey(NoteUtils.getCustomBgPath(note));
    }
    noteProtoBuilder.setBgImgType(note.getBgImgType());
    if (note.getThumbnailFileName() != null) {
      noteProtoBuilder.setThumbnailKey(note.getThumbnailFileName());
    }
    // Only a DELETE status sets the delete flag.
    noteProtoBuilder.setDelFlag(note.getStatus() == Status.DELETE);
    noteProtoBuilder.setTopDate(note.getTopDate());
    noteProtoBuilder.setCreateDate(note.getCreateDate());
    noteProtoBuilder.setSyncDate(note.getSyncDate());
    noteProtoBuilder.setModifyDate(note.getModifiedDate());
    noteProtoBuilder.setBgUpdateTime(note.getBgUpdateTime());

    NoteProto.SimpleCategory.Builder builder = NoteProto.SimpleCategory.newBuilder();
    // The category id is set only when the parent uuid resolves to a category that has a service
    // id; otherwise an empty SimpleCategory is sent.
    Category category = CategoryDBHelper.getByUuid(note.getParentUuid());
    if (null != category && null != category.getServiceId()) {
      builder.setCateId(category.getServiceId());
    }
    noteProtoBuilder.setSc(builder.build());
  }
}
