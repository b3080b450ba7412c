/*
 * Runs one unit of category sync for a TaskExecutor, where the task data is either a Category to
 * upload or a NotesUpdate naming a server category to download. BaseTask.run calls onPreExecute,
 * execute and onPostExecute in that order, so the uuid is registered with SyncingTracker only
 * while the network and database work runs. execute sends a Category through pushCategoryToCloud,
 * which falls back to pullCategory for already synced rows. Both paths write results through the
 * shared CloudDbManager. A nonzero return is later passed by run to owner.finish.
 */
package com.calnefen.rydrawing.cloud.task;

import android.text.TextUtils;
import android.util.Pair;

import com.calnefen.rydrawing.cloud.SyncingTracker;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.sync.CloudDbManager;
import com.calnefen.rydrawing.event.EmptyEvent;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.Logger;

/**
 * Syncs a single category with the cloud: pushes local categories and pulls the categories
 * referenced by note updates.
 * <p>
 * add a generic type with data container
 */
public class NoteSyncTask<T> extends BaseTask<T> {

    /**
     * For database operation encapsulation
     */
    private final CloudDbManager dbManager;

    public NoteSyncTask(TaskExecutor owner, T data, CloudDbManager dbManager) {
        super(owner, data);
        this.dbManager = dbManager;
    }

    @Override
    protected int execute(T data) {
        Logger.debug("CategoryTask", "note task");
        int error = 0;
        String uuid = null;
        boolean isCurrentBg = false;

        if (data instanceof Category) {
            Category category = (Category) data;
            uuid = category.getUuid();
            // A category whose uuid matches the current background name is not uploaded, so error
            // stays 0 but its pending entry is kept.
            isCurrentBg = uuid.equals(NoteUtils.getCurrentBgName());

            if (!isCurrentBg) {
                error = pushCategoryToCloud(category);
            }
        } else if (data instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) data;
            String serviceId = notesUpdate.getServerId();
            Category category = new Category();
            // Only the service id is set; pullCategory fills in the rest from the server
            // response.
            category.setServiceId(serviceId);

            // pullCategory returns 0 at once when the service id is null, so such an update counts
            // as synced and its pending entry is deleted.
            error = pullCategory(category);
            uuid = notesUpdate.getUuid();
        }

        // The pending entry is deleted only after a successful sync, and never for the current
        // background.
        if (uuid != null && error == 0 && !isCurrentBg) {
            dbManager.deleteNotesUpdate(uuid);
        }

        //always post a message to remind UI refreshes
        RxManager.getInstance().post(new EmptyEvent());

        // Reached on every path, before BaseTask.run sees the returned error and possibly calls
        // owner.finish.
        owner.onTaskFinished();
        return error;
    }

    /**
     * Returns the HTTP code only when the request fails or has no body. With HTTP 200, every
     * business code returns 0, including codes not handled by the switch.
     */
    private int pushCategoryToCloud(Category category) {
        // A SYNC row has no local change to upload, so the server copy is fetched instead.
        if (category.getStatus() == Status.SYNC) {
            // exchange new data
            return pullCategory(category);
        }

        CategoryProto.Category.Builder builder = CategoryProto.Category.newBuilder();
        fillCategoryBuilder(category, builder);

        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient.getInstance()
                .updateCategory(builder.build());

        if (result.getErrorCode() == 200 && result.getData() != null) {
            Logger.debug(TAG, "updateCategory error = " +
                    result.getData().getErrorCode());

            switch (result.getData().getErrorCode()) {
                case 0:
                    // A confirmed upload of a deleted category removes the local row instead of
                    // marking it synced.
                    if (category.getStatus() == Status.DELETE) {
                        //remove
                        dbManager.deleteCategory(category);
                    } else {
                        refreshCategoryStats(category);

                        // Stats are refreshed first, then status, sync date and service id come
                        // from the response, and only then is the row written and detached.
                        applySyncResult(category, result);
                        dbManager.updateCategory(category);
                        dbManager.detachCategory(category);
                    }
                    break;

                // The server reports the parent as deleted, so the local category is dropped as
                // well.
                case CloudErrorCode.NOTE_PARENT_DELETED:
                    Logger.logInfo(TAG, "updateCategory: CloudErrorCode.NOTE_PARENT_DELETED --> " +
                            category.getName());
                    dbManager.deleteCategory(category);
                    break;

                case CloudErrorCode.NOTE_CATEGORY_MODIFIY_FAIL:
                case CloudErrorCode.NOTE_CATEGORY_MODIFY_CONFLICT:
                    // On a failed or conflicting modify, the server's copy overwrites the local
                    // fields and the row is stored as SYNC.
                    applyCloudFields(category, result);
                    dbManager.updateCategory(category);
                    dbManager.detachCategory(category);

                    break;
            }

            return 0;
        } else {
            return result.getErrorCode();
        }

    }

    private int pullCategory(Category category) {
        if (category.getServiceId() == null) {
            return 0;
        }

        // Captured before applyCloudFields overwrites the type. For example, a local TYPE_NONE
        // category that comes back as TYPE_FAVORITE triggers trimFavorites, while one that was
        // already a favorite does not.
        int typeBefore = category.getCategoryType();
        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient.getInstance()
                .pullCategory(category.getServiceId());

        if (result.getErrorCode() == 200 && result.getData() != null) {
            if (result.getData().hasCategory()) {
                // The business error code is checked only when the response carries a category.
                if (result.getData().getErrorCode() != 0) {
                    return result.getData().getErrorCode();
                }

                if (applyCloudFields(category, result)) {
                    applySyncResult(category, result);

                    dbManager.saveCategory(category);
                    dbManager.detachAllCategories();
                }

                int typeAfter = category.getCategoryType();
                if (typeBefore != typeAfter && typeAfter == Category.TYPE_FAVORITE) {
                    dbManager.trimFavorites();
                }

                return result.getData().getErrorCode();
            } else {
                if (result.getData().getErrorCode() == CloudErrorCode.NOTE_CATEGORY_NOT_EXIST) {
                    Logger.logInfo(TAG, "pullCategory: category not exist");

                    // Only a row with a non-zero database id is deleted. Either way a missing
                    // server category counts as success.
                    if (category.getId().longValue() != 0) {
                        dbManager.deleteCategory(category);
                    }
                    return 0;
                } else if (result.getData().getErrorCode() != 0) {
                    return result.getData().getErrorCode();
                } else {
                    // A response with no category and no error code is reported as -10000.
                    return -10000;
                }
            }

        } else {
            return result.getErrorCode();
        }
    }

    /**
     * Refreshes the category's note count and cover from its latest note.
     *
     * @param category category may need refresh status info.
     */
    private void refreshCategoryStats(Category category) {
        category.setCount(dbManager.countNotesByCategory(category.getUuid()));

        Note note = dbManager.getLastNote(category.getUuid());
        if (note != null) {
            category.setCoverImageFileName(note.getImageFileName());

            category.setBgImgType(note.getBgImgType());
            category.setBgFileName(note.getBgFileName());
        }
    }

    /**
     * Returns false only when the local uuid is empty and the server flags the category deleted.
     * Otherwise it copies every server field onto the object and returns true, and the caller then
     * stores it.
     */
    private boolean applyCloudFields(Category category,
            ResultData<CategoryProto.CategoryResp> result) {
        CategoryProto.Category info = result.getData().getCategory();

        if (TextUtils.isEmpty(category.getUuid()) && info.getDelFlag()) {
            // deleted on server and unknown locally, nothing to apply
            return false;
        }

        category.setServiceId(info.getCateId());
        category.setUuid(info.getUuid());
        category.setName(info.getName());
        category.setParentUuid(info.getParentUuid());
        category.setTopDate(info.getTopDate());
        category.setCreateDate(info.getCreateDate());
        category.setModifiedDate(info.getModifyDate());
        category.setSyncDate(info.getSyncDate());
        category.setCoverId(info.getCoverId());
        int type = info.getCategoryType();
        // A zero type from the server is stored as TYPE_NONE. fillCategoryBuilder applies the same
        // mapping on upload.
        if (type == 0) {
            type = Category.TYPE_NONE;
        }
        category.setCategoryType(type);
        category.setSortTimeStamp(info.getSortTimestamp());
        // A missing server sort timestamp becomes the current time, so the category still gets a
        // sort position.
        if (category.getSortTimeStamp() == 0) {
            category.setSortTimeStamp(System.currentTimeMillis());
        }
        category.setStatus(Status.SYNC);
        // Counts and cover are recomputed using the uuid just copied from the server.
        refreshCategoryStats(category);

        return true;
    }

    private void fillCategoryBuilder(Category data, CategoryProto.Category.Builder builder) {
        if (data.getServiceId() != null) {
            builder.setCateId(data.getServiceId());
        }
        builder.setUuid(data.getUuid());
        builder.setName(data.getName());

        if (data.getParentUuid() != null) {
            builder.setParentUuid(data.getParentUuid());
        }
        builder.setModifyDate(data.getModifiedDate());
        builder.setDelFlag(data.getStatus() == Status.DELETE);
        builder.setTopDate(data.getTopDate());
        builder.setCreateDate(data.getCreateDate());
        builder.setSyncDate(data.getSyncDate());
        builder.setCoverId(data.getCoverId());
        int type = data.getCategoryType();
        if (type == 0) {
            type = Category.TYPE_NONE;
        }
        builder.setCategoryType(type);
        builder.setSortTimestamp(data.getSortTimeStamp());
    }

    /**
     * server has accept new item.
     */
    private void applySyncResult(Category data,
            ResultData<CategoryProto.CategoryResp> result) {
        // The sync date comes from the response timestamp, not from the category body.
        data.setSyncDate(result.getData().getTimestamp());
        data.setStatus(Status.SYNC);

        // The service id is replaced only when the response has a non-empty one, so an existing
        // local id survives an empty reply.
        if (result.getData() != null
                && !TextUtils.isEmpty(result.getData().getCategory().getCateId())) {
            data.setServiceId(result.getData().getCategory().getCateId());
        }
    }

    @Override
    protected int getPriority() {
        // Matches BaseTask, so compareTo returns 0 between any two of these tasks.
        return 0;
    }

    @Override
    protected void onPreExecute(T data) {
        if (data instanceof Category) {
            Category category = (Category) data;
            // Registers the (uuid, parent uuid) pair while the task runs. onPostExecute removes it
            // by uuid alone.
            SyncingTracker.addSyncing(new Pair<>(category.getUuid(), category.getParentUuid()));
        } else if (data instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) data;
            SyncingTracker.addSyncing(new Pair<>(notesUpdate.getUuid(),
                    notesUpdate.getParentUuid()));
        }
    }

    @Override
    protected void onPostExecute(T data) {
        if (data instanceof Category) {
            Category category = (Category) data;
            SyncingTracker.removeSyncing(category.getUuid());
        } else if (data instanceof NotesUpdate) {
            NotesUpdate notesUpdate = (NotesUpdate) data;
            SyncingTracker.removeSyncing(notesUpdate.getUuid());
        }
    }
}
