/*
 * Builds RxJava observables that report whether a cloud sync has pending changes.
 * observeLocalCount counts notes and categories whose status is not SYNC. observeServerChanges
 * asks the server for clusters changed since the last global sync time and counts those that are
 * new or newer than the local copy. observeSyncState zips both and prefers the server count. Each
 * source emits one SyncResult and then completes, or errors if a call throws, and no scheduler is
 * set, so the database and network work runs on the subscribing thread.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.cloud.sync.CloudDbManager;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class CloudSyncObservables {
    private static final String TAG = "CloudSyncObservables";

    /**
     * Holds static factories only.
     */
    private CloudSyncObservables() {
    }

    public static Observable<SyncResult> observeSyncState() {

        // zip pairs the single item from each source, so one combined result is emitted; an error
        // from either source errors the whole stream.
        return Observable.zip(observeLocalCount(), observeServerChanges(), new io.reactivex.functions.BiFunction<SyncResult, SyncResult, SyncResult>() {
            @Override
            public SyncResult apply(SyncResult localChanges, SyncResult serverChanges) throws Exception {
                SyncResult result = new SyncResult();
                // Server changes win when both sides have some: server 3 and local 5 gives the
                // server result with count 3. With neither, a fresh result is returned with source
                // KIND_NONE and count 0.
                if (serverChanges.changeCount > 0) {
                    result = serverChanges;
                } else if (localChanges.changeCount > 0) {
                    result = localChanges;
                }
                return result;
            }
        });

    }

    public static Observable<SyncResult> observeLocalCount() {
        return Observable.create(new ObservableOnSubscribe<SyncResult>() {
            @Override
            public void subscribe(ObservableEmitter<SyncResult> emitter) throws Exception {
                SyncResult result = new SyncResult();
                result.source = SyncResult.KIND_LOCAL;
                // Without a database session the result keeps count 0 but still reports
                // KIND_LOCAL.
                if (DatabaseHelper.getInstance().getSession() != null) {
                    CloudDbManager dbManager = new CloudDbManager(DatabaseHelper.getInstance().getSession());

                    // status 2: already synced
                    long changeCount = dbManager.getNoteDao().queryBuilder().where(NoteDao.Properties.Status.notEq(Status.SYNC)).count();
                    // Note and category counts are summed as long, then narrowed to int.
                    changeCount += dbManager.getCategoryDao().queryBuilder().where(CategoryDao.Properties.Status.notEq(Status.SYNC)).count();
                    result.changeCount = (int) changeCount;
                }
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
    }

    public static Observable<SyncResult> observeServerChanges() {
        return Observable.create(new ObservableOnSubscribe<SyncResult>() {
            @Override
            public void subscribe(ObservableEmitter<SyncResult> emitter) throws Exception {
                SyncResult result = new SyncResult();
                result.source = SyncResult.KIND_SERVER;

                // Once the tip flag is set, no request is made and 0 changes are reported.
                if (CloudSettings.isServerNotSyncTipShown()) {
                    emitter.onNext(result);
                    emitter.onComplete();
                    return;
                }

                // The last sync time is sent as its decimal string.
                long last_sync_time = CloudSettings.getLastGlobalSyncTime();
                ResultData<SimpleRespProto.ClusterResp> clusterResp = CloudConnectClient.getInstance().getCloudUpdateData(String.valueOf(last_sync_time));
                // A non-200 response, a missing or non-zero body code, or a missing session all
                // give count 0, the same as having no changes.
                if (clusterResp.getErrorCode() != 200) {
                    emitter.onNext(result);
                    emitter.onComplete();
                    return;
                }

                if (clusterResp.getData() == null || clusterResp.getData().getErrorCode() != 0) {
                    emitter.onNext(result);
                    emitter.onComplete();
                    return;
                }

                DaoSession daoSession = DatabaseHelper.getInstance().getSession();
                if (daoSession == null) {
                    emitter.onNext(result);
                    emitter.onComplete();
                    return;
                }

                CloudDbManager dbManager = new CloudDbManager(daoSession);

                SimpleRespProto.ClusterResp clusterRespData = clusterResp.getData();

                List<SimpleRespProto.Cluster> allClusterList = clusterRespData.getClusterList();
                Logger.debug(TAG, "server uuid list size :" + allClusterList.size());
                List<SimpleRespProto.Cluster> incrementalList = new ArrayList<>(allClusterList.size());
                for (SimpleRespProto.Cluster cluster : allClusterList) {
                    long sync_time = cluster.getSyncDate();
                    // Type 0 is looked up as a note; every other type is looked up as a category.
                    if (cluster.getType() == 0) {
                        Note note = dbManager.getNote(cluster.getUuid());
                        if (note == null) {
                            // 服务器有，本地没有
                            if (!cluster.getDelFlag()) {
                                // A cluster deleted on the server that never existed locally is
                                // not counted.
                                incrementalList.add(cluster);
                            }
                        } else {
                            // Only a strictly later server date counts: local 100 and server 120
                            // is counted, while equal dates are not. Deleted clusters that exist
                            // locally are counted here too, since delFlag is not checked on this
                            // branch.
                            if (note.getSyncDate() < sync_time) {
                                // 发生了改变
                                incrementalList.add(cluster);
                            }
                        }
                    } else {
                        Category category = dbManager.getCategory(cluster.getUuid());
                        if (category == null) {
                            if (!cluster.getDelFlag()) {
                                incrementalList.add(cluster);
                            }
                        } else {
                            if (category.getSyncDate() < sync_time) {
                                // 发生了更新
                                incrementalList.add(cluster);
                            }
                        }
                    }
                }

                // The count is the size of the filtered list.
                result.changeCount = ListUtils.sizeOf(incrementalList);
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
    }


    /**
     * Result record shared by the three observables.
     */
    public static class SyncResult {
        public static final int KIND_NONE = 0;
        public static final int KIND_LOCAL = 1;
        public static final int KIND_SERVER = 2;

        public int source = KIND_NONE;
        /**
         * Zero means nothing pending for the given source.
         */
        public int changeCount;
    }
}
