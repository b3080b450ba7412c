/*
 * Pulls the list of items changed on the server since the last global sync time and rebuilds the
 * NotesUpdate table from it. A server entry (type 0 a note, any other type a category) is kept
 * when it is new locally and not flagged deleted, or when its sync date is later than the local
 * copy's. The kept entries are merged by uuid with the existing NotesUpdate rows and with every
 * local note and category whose status is not SYNC. The merged set then replaces the table, and
 * the stored sync time moves to the server's timestamp. A failed response returns STATUS_ERROR
 * before the table or the sync time is touched.
 */
package com.calnefen.rydrawing.cloud.sync;

import com.calnefen.rydrawing.cloud.CloudSettings;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ServerSyncStep extends BaseCloudStep {

    public ServerSyncStep(CloudAutoMachine machine) {
        super(machine);
    }

    @Override
    public int doWork() {
        // The stored time is sent as a string. It only changes at the end of a successful run, so
        // a failed run asks again from the same point.
        ResultData<SimpleRespProto.ClusterResp> pack =
                CloudConnectClient.getInstance().getCloudUpdateData(
                        String.valueOf(CloudSettings.getLastGlobalSyncTime()));

        Logger.debug("CloudStep", "getCloudLastSyncTime: " + CloudSettings.getLastGlobalSyncTime());
        int code = checkResponse(pack);
        if (code != 0) {
            return Status.STATUS_ERROR;
        }
        CloudDbManager dbManager = getLock().getDbManager();
        SimpleRespProto.ClusterResp data = pack.getData();
        List<SimpleRespProto.Cluster> clusters = data.getClusterList();

        Logger.debug("CloudStep", "server uuid list size :" + clusters.size());
        // server entries that are new or newer than the local copy
        ArrayList<SimpleRespProto.Cluster> serverUuidList = new ArrayList<>(clusters.size());
        for (SimpleRespProto.Cluster cluster : clusters) {
            long serverModifiedTime = cluster.getSyncDate();
            if (cluster.getType() == 0) {
                Note local = dbManager.getNote(cluster.getUuid());
                if (local == null) {
                    if (!cluster.getDelFlag()) {
                        serverUuidList.add(cluster);
                    }
                } else {
                    // Example: local sync date 100 and server 150 queues the entry, while equal
                    // dates do not. For an item that exists locally, the delete flag is not
                    // checked, so a newer deleted entry is still queued.
                    if (local.getSyncDate() < serverModifiedTime) {
                        // if local modify time before than server,add it to list
                        serverUuidList.add(cluster);
                    }
                }

            } else {
                // getNote and getCategory have no status filter, so local rows marked deleted
                // still count as existing here.
                Category category = dbManager.getCategory(cluster.getUuid());
                if (category == null) {
                    if (!cluster.getDelFlag()) {
                        serverUuidList.add(cluster);
                    }
                } else {
                    if (category.getSyncDate() < serverModifiedTime) {
                        serverUuidList.add(cluster);
                    }
                }
            }
        }
        List<NotesUpdate> notesUpdates = dbManager.loadAllNotesUpdate();
        List<Note> localNotes = dbManager.getNoteDao().queryBuilder().where(NoteDao.Properties.Status.notEq(com.calnefen.rydrawing.model.Status.SYNC))
                .build().list();
        List<Category> localCategories = dbManager.getCategoryDao().queryBuilder().
                where(CategoryDao.Properties.Status.notEq(com.calnefen.rydrawing.model.Status.SYNC)).build().list();
        HashMap<String, NotesUpdate> localUuidList = new HashMap<>(Math.max(Math.max(clusters.size(),
                localNotes.size() + localCategories.size()), notesUpdates.size()));

        // Later puts overwrite earlier ones for the same uuid. Precedence is: existing table rows
        // lowest, then local notes, then local categories, then queued server entries. Example: a
        // note changed locally and also newer on the server ends up with the server's parent, id
        // and sync date.
        for (NotesUpdate notesUpdate : notesUpdates) {
            localUuidList.put(notesUpdate.getUuid(), notesUpdate);
        }

        for (Note note : localNotes) {
            NotesUpdate update = new NotesUpdate();
            update.setParentUuid(note.getParentUuid());
            update.setServerId(note.getServiceId());
            update.setUuid(note.getUuid());
            update.setType(0);
            update.setSyncDate(note.getSyncDate());
            localUuidList.put(note.getUuid(), update);
        }
        for (Category category : localCategories) {
            NotesUpdate update = new NotesUpdate();
            update.setParentUuid(category.getParentUuid());
            update.setServerId(category.getServiceId());
            update.setUuid(category.getUuid());
            update.setSyncDate(category.getSyncDate());
            update.setType(1);
            localUuidList.put(category.getUuid(), update);
        }
        for (SimpleRespProto.Cluster cluster : serverUuidList) {
            NotesUpdate notesUpdate = toNotesUpdate(cluster);
            localUuidList.put(cluster.getUuid(), notesUpdate);
        }
        Collection<NotesUpdate> updates = localUuidList.values();
        // The table is emptied and refilled from the map, so rows not in the merged set are
        // dropped.
        dbManager.deleteAllNotesUpdate();
        dbManager.insertOrReplaceNotesUpdate(updates);
        if (AppConfig.isDebugMode()) {
            for (NotesUpdate update : updates) {
                Logger.debug("CONFLICT DEBUG CheckCloudNewData", "uuid = " + update.getUuid() +
                        ", pUuid = " + update.getParentUuid());
            }
        }
        // This is saved last, after the table write, so if anything above throws, the next run
        // fetches the same window again.
        CloudSettings.setLastGlobalSyncTime(data.getTimestamp());
        return Status.STATUS_OK;
    }

    public static NotesUpdate toNotesUpdate(SimpleRespProto.Cluster cluster) {
        NotesUpdate notesUpdate = new NotesUpdate();
        notesUpdate.setParentUuid(cluster.getParentUuid());
        notesUpdate.setServerId(cluster.getId());
        notesUpdate.setUuid(cluster.getUuid());
        notesUpdate.setSyncDate(cluster.getSyncDate());
        notesUpdate.setType(cluster.getType());
        return notesUpdate;
    }

    @Override
    public void onEnd() {
        super.onEnd();
    }

    @Override
    public void onCancel() {
        super.onCancel();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Returns 0 on success or 2 on failure. A non-200 HTTP code and a non-zero errorCode inside
     * the payload both store that code with setErrorCode. The payload is only read once the HTTP
     * code is 200.
     */
    private int checkResponse(ResultData<SimpleRespProto.ClusterResp> pack) {
        final int code = pack.getErrorCode();
        int result = 0;
        if (code != 200) {
            setErrorCode(pack.getErrorCode());
            onHttpError(pack.getErrorCode());
            result = 2;
        } else {
            int responseCode = pack.getData().getErrorCode();
            if (responseCode != 0) {
                setErrorCode(responseCode);
                handleCode(responseCode);
                result = 2;
            }
        }
        return result;
    }

    private void handleCode(int responseCode) {
    }

    private void onHttpError(int responseCode) {
    }
}
