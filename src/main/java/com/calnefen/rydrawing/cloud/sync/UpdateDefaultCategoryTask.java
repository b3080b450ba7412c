package com.calnefen.rydrawing.cloud.sync;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.result.TaskResult;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.event.EmptyEvent;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.Logger;

/**
 * Update default category to cloud from local;
 * check if
 * 1. local default category != server default category --> the newer one wins
 * 2. id = null, and has server default category --> merge the server default category into local.
 */
public class UpdateDefaultCategoryTask extends BaseCloudStep {

    /**
     * Database access for categories and notes
     */
    private final CloudDbManager dataSource;

    /**
     * Tag for logcat
     */
    public static final String LOG_TAG = "UpdateDefaultCategory";

    /**
     * Whether local categories changed and the UI should refresh
     */
    private boolean needRefresh;

    /**
     * The database manager comes from getLock(), so this step uses the same manager that the lock
     * hands out.
     */
    public UpdateDefaultCategoryTask(CloudAutoMachine autoMachine) {
        super(autoMachine);
        dataSource = getLock().getDbManager();
    }

    @Override
    public int doWork() {
        super.doWork();
        // A canceled step returns its current status without any request to the server.
        if (canceled) {
            return status;
        }

        return updateDefaultCategory();
    }

    /**
     * Reconciles the local default category with the server default category.
     *
     * @return task status.
     */
    private int updateDefaultCategory() {
        // Any nonzero value, including 200 from resolveDefaultConflict, makes this method return
        // STATUS_FAILED.
        int error = 0; //assume neither push nor pull category are executed

        try {
            // Throws CloudException on an HTTP or business error. Null means the server has no
            // default category, or it returned one with an empty uuid.
            Category serverDefaultCategory = fetchServerDefaultCategory();
            Logger.logInfo(LOG_TAG, "updateDefaultCategory: serverDefaultCategory = " +
                    serverDefaultCategory);

            if (serverDefaultCategory != null) {
                // Finds the local row with the server default's uuid. unique() expects at most one
                // match.
                Category localExist = queryLocalCategory(serverDefaultCategory);
                Logger.logInfo(LOG_TAG, "updateDefaultCategory: localCopy = " + localExist);

                if (localExist != null) {
                    // The local row is still the default and not marked with status 4, which is
                    // sent as the delete flag. Equal modify dates keep the local copy, which is
                    // then pushed.
                    if (localExist.isDefault() && localExist.getStatus() != com.calnefen.rydrawing.model.Status.DELETE) {
                        if (serverDefaultCategory.getModifiedDate() > localExist.getModifiedDate()) {
                            localExist.updateCategory(serverDefaultCategory);
                            // Only a strictly newer server copy gets here; its fields replace the
                            // local ones before saveCategoryChanges.
                            CategoryDBHelper.saveCategoryChanges(localExist);
                            needRefresh = true;
                        } else {
                            error = pushCategoryToCloud(localExist);
                        }
                    } else {
                        //both local and server have default category
                        error = resolveDefaultConflict(serverDefaultCategory, localExist,
                                getLocalDefaultCategory());
                    }

                } else {
                    // No local row shares the server uuid, so it is compared with the local
                    // default.
                    Category localDefault = getLocalDefaultCategory();
                    Logger.logInfo(LOG_TAG, "updateDefaultCategory: localDefaultCategory2 = " +
                            localDefault);

                    if (localDefault != null) {
                        // A local default without a service id has not been accepted by the
                        // server. The server default is inserted in its place and then pushed.
                        if (TextUtils.isEmpty(localDefault.getServiceId())) {
                            if (serverDefaultCategory != null) {
                                //update service id info to local category
                                Category updated = mergeAndInsertCategories(localDefault,
                                        serverDefaultCategory);

                                // The merged category carries status 3, not 2, so
                                // pushCategoryToCloud sends it rather than skipping it.
                                error = pushCategoryToCloud(updated);
                                needRefresh = true;
                            } else {
                                error = pushCategoryToCloud(localDefault);
                            }
                        } else {
                            // A null local copy makes resolveDefaultConflict insert the server
                            // category as a new row if the server wins.
                            error = resolveDefaultConflict(serverDefaultCategory, /*local copy*/null,
                                    localDefault);
                        }
                    } else {
                        Logger.error(LOG_TAG, "updateDefaultCategory: " +
                                "no local default category!!!");
                    }
                }
            } else {
                //server has no default category, push the local one
                Category localDefault = getLocalDefaultCategory();
                if (localDefault != null) {
                    error = pushCategoryToCloud(localDefault);
                } else {
                    Logger.error(LOG_TAG, "updateDefaultCategory: " +
                            "no local default category!!!");
                }
            }
        } catch (CloudException e) {
            // The server's HTTP or business code becomes the step's error code.
            error = e.getErrorCode();
            Logger.error(LOG_TAG, "error = " + e.getMessage());
        } catch (Exception e) {
            // Any other exception maps to -1 and is not logged.
            error = -1;
        }

        Logger.logInfo(LOG_TAG, "updateDefaultCategory: mNeedRefresh = " + needRefresh);
        // Posted after all database changes, even when the step fails.
        if (needRefresh) {
            RxManager.getInstance().post(new EmptyEvent());
        }

        // The error code is recorded on every path, so it can be read after a failure too.
        setErrorCode(error);
        if (error != 0) {
            return TaskResult.STATUS_FAILED;
        }
        return status;
    }

    /**
     * Resolves a default category conflict between server and local: the newer one wins.
     *
     * @param serverCategory server default category
     * @param localCopy      local copy of the server category, may be null
     * @param localDefault   local default category, may be null
     * @return 0 on success, 200 when local data was taken from the server, other error code for fail
     */
    private int resolveDefaultConflict(Category serverCategory, Category localCopy,
            Category localDefault) {
        Logger.logInfo(LOG_TAG, "handleDefaultCategoryConflict: localDefault = " + localDefault);
        int error;

        // Without a local default there is nothing to compare, so -1 is returned.
        if (localDefault != null) {
            // Only a strictly newer server copy wins. Equal modify dates keep the local default
            // and push it.
            if (serverCategory.getModifiedDate() > localDefault.getModifiedDate()) {
                //server is new
                if (localCopy == null || localCopy.getStatus() == com.calnefen.rydrawing.model.Status.DELETE) {
                    //bind this default category to new added server category
                    serverCategory.setDefault();
                    // The inserted row gets the current time and status 3, so a later push is not
                    // skipped as status 2.
                    serverCategory.setModifiedDate(System.currentTimeMillis());
                    serverCategory.setStatus(com.calnefen.rydrawing.model.Status.MODIFIED);
                    CategoryDBHelper.insert(serverCategory, false);
                } else {
                    //bind server category info to local category copy
                    if (serverCategory.getModifiedDate() > localCopy.getModifiedDate()) {
                        // Fields are copied only when the server copy is also newer than the local
                        // copy. The copy is marked default either way.
                        localCopy.updateCategory(serverCategory);
                    }
                    localCopy.setDefault();
                    CategoryDBHelper.saveCategoryChanges(localCopy);
                }
                needRefresh = true;
                // Nonzero, so the caller reports STATUS_FAILED with code 200 even though local
                // data changed.
                error = 200;
            } else {
                //server is not newer, upload local
                error = pushCategoryToCloud(localDefault);

                // A live local copy goes to saveCategoryChanges whatever the push returned.
                if (localCopy != null && localCopy.getStatus() != com.calnefen.rydrawing.model.Status.DELETE) {
                    CategoryDBHelper.saveCategoryChanges(localCopy);
                }
            }
        } else {
            error = -1;
            Logger.error(LOG_TAG, "handleDefaultCategoryConflict: " +
                    "no local default category!!!");
        }

        return error;
    }

    private Category getLocalDefaultCategory() {
        return dataSource.getDefaultCategory();
    }

    /**
     * @return error code when request net.
     */
    private int pushCategoryToCloud(Category category) {
        // Status 2 is what a successful sync sets, so the category counts as already on the server
        // and nothing is sent.
        if (category.getStatus() == com.calnefen.rydrawing.model.Status.SYNC) {
            Logger.logInfo(LOG_TAG, "updateCategoryToCloud: Status.SYNC");
            return 0;
        }
        CategoryProto.Category.Builder builder = CategoryProto.Category.newBuilder();
        fillCategoryBuilder(category, builder);
        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient.getInstance()
                .updateCategory(builder.build());

        // Both HTTP 200 and a body are required; otherwise the HTTP code is returned.
        if (result.getErrorCode() == 200 && result.getData() != null) {
            if (result.getData().getErrorCode() != 0) {
                //error occurs, quit immediately
                return result.getData().getErrorCode();
            }
            Logger.debug(LOG_TAG, "updateCategoryToCloud error = " +
                    result.getData().getErrorCode());

            if (result.getData().getErrorCode() == 0) {
                // Status 4 went out as the delete flag, so success deletes the row locally instead
                // of updating it.
                if (category.getStatus() == com.calnefen.rydrawing.model.Status.DELETE) {
                    //remove
                    dataSource.deleteCategory(category);
                } else {
                    // Count and cover are refreshed before the server result is applied. The row
                    // is written before it is detached.
                    refreshCategoryStats(category);
                    applyServerResult(category, result);
                    dataSource.updateCategory(category);
                    dataSource.detachCategory(category);
                }
            }
            return result.getData().getErrorCode();
        } else {
            Logger.debug(LOG_TAG, "updateCategoryToCloud http errorCode = " +
                    result.getErrorCode());
            return result.getErrorCode();
        }
    }

    /**
     * Refreshes the category's note count and cover from its latest note.
     *
     * @param category category may need refresh status info.
     */
    private void refreshCategoryStats(Category category) {
        category.setCount(dataSource.countNotesByCategory(category.getUuid()));

        Note note = dataSource.getLastNote(category.getUuid());
        if (note != null) {
            category.setCoverImageFileName(note.getImageFileName());

            category.setBgImgType(note.getBgImgType());
            category.setBgFileName(note.getBgFileName());
        }
    }

    /**
     * Insert later server sent to db, and mark old default category to normal type
     *
     */
    private Category mergeAndInsertCategories(Category localDefault,
            Category serverDefault) {

        Logger.logInfo(LOG_TAG, "mergeCategoriesAndInsertToDb: ");
        // The server default takes over with a fresh modify date and status 3, so the caller's
        // push sends it.
        serverDefault.setDefault();
        serverDefault.setModifiedDate(System.currentTimeMillis());
        serverDefault.setStatus(com.calnefen.rydrawing.model.Status.MODIFIED);
        CategoryDBHelper.insert(serverDefault, false);
        localDefault.setCategoryType(Category.TYPE_NONE);

        // The old default is passed to delete unless its uuid equals the current background name.
        // In that case saveCategoryChanges is used.
        if (!localDefault.getUuid().equals(NoteUtils.getCurrentBgName())) {
            CategoryDBHelper.delete(localDefault);
        } else {
            CategoryDBHelper.saveCategoryChanges(localDefault);
        }

        return serverDefault;
    }

    @Nullable
    private Category fetchServerDefaultCategory() throws CloudException {
        ResultData<CategoryProto.CategoryResp> result = CloudConnectClient.getInstance()
                .getDefaultCategory();

        if (result.getErrorCode() == 200 && result.getData() != null) {
            if (result.getData().getErrorCode() != 0) {
                //error occurs, stop immediately
                throw new CloudException(result.getData().getErrorCode(),
                        "getServerDefaultCategory business Error!");
            }
            return parseServerCategory(result);
        } else {
            throw new CloudException(result.getErrorCode(), "getServerDefaultCategory http error!");
        }
    }

    /**
     * @return Category null for not exists
     */
    private Category parseServerCategory(ResultData<CategoryProto.CategoryResp> result) {
        Category newCategory = new Category();
        CategoryProto.Category info = result.getData().getCategory();

        // An empty uuid is handled the same as no category.
        if (info == null || TextUtils.isEmpty(info.getUuid())) {
            return null;
        }

        newCategory.setServiceId(info.getCateId());
        newCategory.setUuid(info.getUuid());
        newCategory.setName(info.getName());
        newCategory.setParentUuid(info.getParentUuid());
        newCategory.setTopDate(info.getTopDate());
        newCategory.setCreateDate(info.getCreateDate());
        newCategory.setModifiedDate(info.getModifyDate());
        newCategory.setSyncDate(info.getSyncDate());
        newCategory.setCoverId(info.getCoverId());
        newCategory.setCategoryType(info.getCategoryType());
        newCategory.setSortTimeStamp(info.getSortTimestamp());
        // A sort timestamp of 0 is replaced with the current time.
        if (newCategory.getSortTimeStamp() == 0) {
            newCategory.setSortTimeStamp(System.currentTimeMillis());
        }
        // Marked as synced, so pushCategoryToCloud would send nothing for this object as it is.
        newCategory.setStatus(com.calnefen.rydrawing.model.Status.SYNC);

        return newCategory;
    }

    private Category queryLocalCategory(Category serverDefaultCategory) {
        return dataSource.getCategoryDao().queryBuilder().where(CategoryDao.Properties.Uuid.eq
                (serverDefaultCategory.getUuid())).build().unique();
    }

    /**
     * A null service id or parent uuid is left unset, because protobuf builders reject null
     * values.
     */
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
        builder.setDelFlag(data.getStatus() == com.calnefen.rydrawing.model.Status.DELETE);
        builder.setTopDate(data.getTopDate());
        builder.setCreateDate(data.getCreateDate());
        builder.setSyncDate(data.getSyncDate());
        builder.setCoverId(data.getCoverId());
        builder.setCategoryType(data.getCategoryType());
        builder.setSortTimestamp(data.getSortTimeStamp());
    }

    /**
     * server has accept new item.
     */
    private void applyServerResult(Category data,
            ResultData<CategoryProto.CategoryResp> result) {
        // The sync date comes from the response timestamp. The service id is replaced only by a
        // non-empty value.
        data.setSyncDate(result.getData().getTimestamp());
        data.setStatus(com.calnefen.rydrawing.model.Status.SYNC);

        if (result.getData() != null && !TextUtils.isEmpty(result.getData().getCategory().getCateId
                ())) {
            data.setServiceId(result.getData().getCategory().getCateId());
        }
    }
}
