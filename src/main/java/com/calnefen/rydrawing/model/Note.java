/*
 * Holds one drawing note's stored state: its identity, dates, canvas size, background files, pen
 * settings, operation counters, importance, memo and stamp info. The no-argument constructor fills
 * defaults for a new note, and the full constructor restores a stored row as is. A note must be
 * bound to a DaoSession through __setDaoSession before getOperationArray can load its drawing
 * paths by uuid, or before delete, refresh or update can be called. getPens turns the penArray
 * JSON into sorted Pen objects, and updateCustomBackground remembers the background that was in
 * place before the first change. The note also travels through a Parcel, with writeToParcel and
 * the Parcel constructor keeping the same field order.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.calnefen.base.R;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteOrderUtil;
import com.calnefen.rydrawing.util.ResourceStringCache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.DaoException;

/**
 * Sorting through compareTo puts notes with a later createDate first, and getSortSeq gives a
 * separate key that honours manual reordering.
 */
public class Note implements Comparable<Note>, Parcelable {
    private static final String TAG = "Note";
    private Long id;
    private String serviceId;
    private String uuid;
    private String noteName;
    private String parentUuid;
    /**
     * Stored, copied and parceled unchanged; nothing in this class reads it.
     */
    private int versionCode;
    private long createDate; // local create date
    private long modifiedDate;
    private long bgUpdateTime;
    private long topDate;
    private long syncDate;
    /**
     * Set to Status.ADD both by the default constructor and by copyNote.
     */
    private int status;

    // Canvas width, in pixels
    private int width ;
    // Canvas height, in pixels
    private int height;
    private String imageFileName;
    //Thumbnails
    private String thumbnailFileName;
    private String bgFileName;
    // Background file name from before the background was first modified
    private String lastBgFileName;
    private boolean isBgModified;
    /**
     * The value -1 is never returned: getBgImgType and updateBackgroundType both map it to 5.
     */
    private int bgImgType;
    //pen data
    private String penArray;
    //current pen type
    private int currentPenType;
    //the latest op number of paint
    private int curOprNo;
    //identify op number of paint
    private int serverOprNo;
    //Mark the size of the note
    private long size;
    /**
     * 1 - star
     * 2 - none
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImportanceType {
    }

    public static final int NOTE_IMPORTANCE_STAR = 1;
    public static final int NOTE_IMPORTANCE_NONE = 2;
    /**
     * Starts as NOTE_IMPORTANCE_NONE, so only an explicit set or a stored value marks a note as
     * starred.
     */
    private int importanceType = NOTE_IMPORTANCE_NONE;

    private String memo;
    /**
     * Zero means the note was never reordered, and getSortSeq then falls back to createDate.
     */
    private long sortTimestamp;

    /**
     * Null means "not loaded yet". getOperationArray fills it from the database, and
     * resetOperationArray clears it so it is read again.
     */
    private List<DrawingPath> operationArray;

    /**
     * Transient, and not written by writeToParcel, so a note rebuilt from a Parcel stays detached
     * until __setDaoSession is called.
     */
    private transient DaoSession daoSession;

    private transient NoteDao myDao;

    private String stampListInfo;

    /**
     * Copies every argument without applying defaults, so a stored bgImgType of -1 stays in the
     * field and only the getter maps it. operationArray and pens stay null.
     */
    public Note(Long id, String serviceId, String uuid, String noteName,
            String parentUuid, int versionCode, long createDate,
            long modifiedDate, long bgUpdateTime, long topDate, long syncDate,
            int status, int width, int height, int bgImgType,
            String imageFileName, String thumbnailFileName, String bgFileName,
            String lastBgFileName, boolean isBgModified, String penArray,
            int currentPenType, int curOprNo, int serverOprNo,
            long size, int importanceType, String memo, long sortTimestamp,
            String stampListInfo) {
        this.id = id;
        this.serviceId = serviceId;
        this.uuid = uuid;
        this.noteName = noteName;
        this.parentUuid = parentUuid;
        this.versionCode = versionCode;
        this.createDate = createDate;
        this.modifiedDate = modifiedDate;
        this.bgUpdateTime = bgUpdateTime;
        this.topDate = topDate;
        this.syncDate = syncDate;
        this.status = status;
        this.width = width;
        this.height = height;
        this.bgImgType = bgImgType;
        this.imageFileName = imageFileName;
        this.thumbnailFileName = thumbnailFileName;
        this.bgFileName = bgFileName;
        this.lastBgFileName = lastBgFileName;
        this.isBgModified = isBgModified;
        this.penArray = penArray;
        this.currentPenType = currentPenType;
        this.curOprNo = curOprNo;
        this.serverOprNo = serverOprNo;
        this.size = size;
        this.importanceType = importanceType;
        this.memo = memo;
        this.sortTimestamp = sortTimestamp;
        this.stampListInfo = stampListInfo;
    }

    public Note() {
        // Append the order number to the default name unless it is zero
        int noteOrderNum = NoteOrderUtil.getNoteOrder();
        // With an order number of 0 the name is just the default string. With 3 it becomes the
        // default string followed by "(3)".
        if (noteOrderNum == 0) {
            noteName = ResourceStringCache.getInstance().getString2(R.string.notelist_default_painting_name);
        } else {
            noteName = ResourceStringCache.getInstance().getString2(R.string.notelist_default_painting_name)
                    + "(" + noteOrderNum + ")";
        }
        // The random UUID is the key that getOperationArray uses to query this note's drawing
        // paths.
        uuid = UUID.randomUUID().toString();
        // 5 is also the value that -1 is mapped to elsewhere in this class.
        bgImgType = 5;
        // One timestamp is read once and used for both fields, so a new note starts with
        // createDate equal to modifiedDate.
        long date = System.currentTimeMillis();
        createDate = date;
        modifiedDate = date;
        // The default canvas is 1080 by 1512, the same size as the bitmaps NoteHelper draws into.
        width = 1080;
        height = 1512;
        status = Status.ADD;
    }

    /**
     * Lazily loads the drawing paths of this note by its {@link #uuid}
     */
    public List<DrawingPath> getOperationArray() {
        // Double-checked loading. The query runs outside the lock, so two threads may both query,
        // but only the first result is kept and both callers get the same list.
        if (operationArray == null) {
            // Only reached when nothing is cached. An already loaded or parceled list is returned
            // even without a session.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DrawingPath> operationArrayNew = daoSession.getDrawingPathDao().queryByNoteUuid(uuid);
            synchronized (this) {
                if (operationArray == null) {
                    operationArray = operationArrayNew;
                }
            }
        }
        return operationArray;
    }

    /**
     * Synchronized on the same monitor as the assignment in getOperationArray. After this call the
     * next read queries the database again and needs a bound session.
     */
    public synchronized void resetOperationArray() {
        operationArray = null;
    }

    public List<Pen> getPens() {
        List<Pen> pens;
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Pen>>() {
            }.getType();
            // A null penArray, or JSON that decodes to null, leaves pens null. A parse failure is
            // caught and gives null too, and both cases fall back to the default pens below.
            pens = gson.fromJson(penArray, type);
        } catch (Exception e) {
            Logger.error(TAG, "getPens: " + e.getMessage());
            pens = null;
        }
        if (pens == null) {
            pens = DefaultPenUtils.setUpDefaultPens();
        }
        // A first pen whose four fields are all zero is taken to mean the JSON names its fields
        // the way PenFix does. The JSON is then parsed again as PenFix, and its values are copied
        // onto a fresh set of default pens.
        Pen pen0 = pens.get(0);
        if (pen0.getLineColor() == 0
                && pen0.getAlpha() == 0
                && pen0.getLineWidth() == 0
                && pen0.getType() == 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<PenFix>>() {
            }.getType();
            List<PenFix> penFixList = gson.fromJson(penArray, type);

            pens = DefaultPenUtils.setUpDefaultPens();
            int size = Math.min(pens.size(), penFixList.size());
            for (int i = 0; i < size; i++) {
                Pen pen = pens.get(i);
                PenFix p = penFixList.get(i);
                // Stops at the first entry whose C value is zero, so later default pens keep their
                // defaults. For example, with five defaults and three entries where the second has
                // C of 0, only the first pen is changed.
                if (p.getC() == 0) {
                    break;
                }
                pen.setAlpha(p.getA());
                pen.setLineColor(p.getB());
                pen.setLineWidth(p.getC());
                pen.setType(p.getD());
            }
        }
        // Sorted with Pen's own ordering, whichever of the three paths above built the list.
        Collections.sort(pens);
        return pens;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        // Lists only identity, background and operation-counter fields. Dates, size, pens and memo
        // are left out.
        return "Note{" +
                "id=" + id +
                ", serviceId='" + serviceId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", noteName='" + noteName + '\'' +
                ", parentUuid='" + parentUuid + '\'' +
                ", bgImgType=" + bgImgType +
                ", bgFileName='" + bgFileName + '\'' +
                ", isBgModified=" + isBgModified +
                ", curOprNo=" + curOprNo +
                ", serverOprNo=" + serverOprNo +
                '}';
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNoteName() {
        return this.noteName;
    }

    public void setNoteName(String noteName) {
        this.noteName = noteName;
    }

    public String getParentUuid() {
        return this.parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * 判断这个笔记是否为“默认笔记”
     * @return true为默认笔记， false不是默认笔记
     */
    public boolean isDefault() {
        // Judged only by parentUuid: both null and the empty string count as default.
        return TextUtils.isEmpty(parentUuid);
    }

    public long getCreateDate() {
        return this.createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getBgUpdateTime() {
        return this.bgUpdateTime;
    }

    public void setBgUpdateTime(long bgUpdateTime) {
        this.bgUpdateTime = bgUpdateTime;
    }

    public long getTopDate() {
        return this.topDate;
    }

    public void setTopDate(long topDate) {
        this.topDate = topDate;
    }

    public long getSyncDate() {
        return this.syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBgImgType() {
        // Maps the stored value -1 to 5. A note loaded with -1 therefore reports 5, and copyNote
        // copies that mapped value.
        if (this.bgImgType == -1){
            return 5;
        }
        return this.bgImgType;
    }

    @Deprecated
    public void setBgImgType(int bgImgType) {
        this.bgImgType = bgImgType;
    }

    public String getImageFileName() {
        return this.imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getThumbnailFileName() {
        return this.thumbnailFileName;
    }

    public void setThumbnailFileName(String thumbnailFileName) {
        this.thumbnailFileName = thumbnailFileName;
    }

    public String getBgFileName() {
        return this.bgFileName;
    }

    @Deprecated
    public void setBgFileName(String bgFileName) {
        this.bgFileName = bgFileName;
    }

    public String getLastBgFileName() {
        return this.lastBgFileName;
    }

    public void setLastBgFileName(String lastBgFileName) {
        this.lastBgFileName = lastBgFileName;
    }

    // This method is available to set the background of the note
    public void updateBackground(int bgImgType, String bgFileName) {
        // The file and the type are updated independently of each other. Only the file change
        // affects isBgModified and lastBgFileName.
        updateCustomBackground(bgFileName);
        updateBackgroundType(bgImgType);
    }

    public void updateBackgroundType(int bgImgType) {
        if (bgImgType == -1) {
            bgImgType = 5;
        }

        this.bgImgType = bgImgType;
    }

    public void updateCustomBackground(String bgFileName) {
        // Counts as a change when the current file is null, even if the new one is null too, or
        // when the name differs. Passing the same non-null name does nothing.
        boolean bIsBgModified = (this.bgFileName == null || !this.bgFileName.equals(bgFileName));

        if (bIsBgModified) {
            // keep the background from before the first modification
            if (!this.isBgModified) {
                this.lastBgFileName = this.bgFileName;
            }

            this.bgFileName = bgFileName;
            // Always true at this point. Only setIsBgModified can clear the flag again.
            this.isBgModified = bIsBgModified;
        }
    }

    public String getPenArray() {
        return this.penArray;
    }

    public void setPenArray(String penArray) {
        this.penArray = penArray;
    }

    public int getCurrentPenType() {
        return this.currentPenType;
    }

    public void setCurrentPenType(int currentPenType) {
        this.currentPenType = currentPenType;
    }

    public int getCurOprNo() {
        return this.curOprNo;
    }

    public void setCurOprNo(int curOprNo) {
        this.curOprNo = curOprNo;
    }

    public int getServerOprNo() {
        return this.serverOprNo;
    }

    public void setServerOprNo(int serverOprNo) {
        this.serverOprNo = serverOprNo;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Filled only by the Parcel constructor and written back by writeToParcel. getPens parses
     * penArray instead and never reads this field.
     */
    private List<Pen> pens;

    public void setImportanceType(@ImportanceType int importanceType) {
        this.importanceType = importanceType;
    }

    public int getImportanceType() {
        return importanceType;
    }

    public boolean isImportant() {
        // Only NOTE_IMPORTANCE_STAR counts as important. Any other stored value reads as not
        // important.
        return importanceType == NOTE_IMPORTANCE_STAR;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMemo() {
        return memo;
    }

    public long getSortTimestamp() {
        return sortTimestamp;
    }

    public void setSortTimestamp(long sortTimestamp) {
        this.sortTimestamp = sortTimestamp;
    }

    @Override
    public int compareTo(@NonNull Note o) {
        // Compares the sign of a long difference rather than casting it to int, which could
        // overflow for dates far apart. For example, with this note created at 100 and o created
        // at 200, diff is 100, so 1 is returned and this note sorts after the newer one.
        long diff = o.getCreateDate() - this.getCreateDate();
        if (diff > 0) {
            return 1;
        }
        if (diff == 0) {
            return 0;
        }

        return -1;
    }

    public long getSortSeq() {
        // Any value of zero or below falls back. For example, sortTimestamp 0 with createDate 1000
        // gives 1000.
        if (sortTimestamp > 0) { // 若是后续有调整过排序的画纸，使用sortTimestamp进行排序，否则使用createDate排序
            return sortTimestamp;
        }
        return createDate;
    }

    /**
     * To set whether the background is modified or not
     *
     * @param isBgModified true, modified; false, unmodified
     */
    public void setIsBgModified(boolean isBgModified) {
        this.isBgModified = isBgModified;
    }

    /**
     * Gets whether the background is modified or not
     *
     * @return true, modified; false, unmodified
     */
    public boolean getIsBgModified() {
        return isBgModified;
    }

    /**
     * Copies the content and settings of n but not its identity or files. id, serviceId, uuid,
     * noteName, imageFileName, bgFileName, lastBgFileName, isBgModified, serverOprNo, size,
     * bgUpdateTime and operationArray keep this note's values. status is forced to ADD.
     */
    public void copyNote(Note n) {
        parentUuid = n.getParentUuid();
        versionCode = n.getVersionCode();
        createDate = n.getCreateDate();
        sortTimestamp = n.getSortTimestamp();
        modifiedDate = n.getModifiedDate();
        topDate = n.getTopDate();
        syncDate = n.getSyncDate();
        status = Status.ADD;
        width = n.getWidth();
        height = n.getHeight();
        // Goes through the getter, so a stored -1 arrives here as 5.
        bgImgType = n.getBgImgType();
        thumbnailFileName = n.getThumbnailFileName();
        penArray = n.getPenArray();
        currentPenType = n.getCurrentPenType();
        curOprNo = n.getCurOprNo();
        importanceType = n.getImportanceType();
        memo = n.getMemo();
        stampListInfo = n.getStampListInfo();
    }

    /**
     * Passing null detaches the note. After that, delete, refresh, update and an uncached
     * getOperationArray all throw DaoException.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNoteDao() : null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession. The same check is repeated in refresh and update.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public String getStampListInfo() {
        return stampListInfo;
    }

    public void setStampListInfo(String stampListInfo) {
        this.stampListInfo = stampListInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used so that a null id, as on a note not yet saved, survives the round
        // trip. writeLong would not allow null.
        dest.writeValue(this.id);
        dest.writeString(this.serviceId);
        dest.writeString(this.uuid);
        dest.writeString(this.noteName);
        dest.writeString(this.parentUuid);
        dest.writeInt(this.versionCode);
        dest.writeLong(this.createDate);
        dest.writeLong(this.modifiedDate);
        dest.writeLong(this.topDate);
        dest.writeLong(this.syncDate);
        dest.writeInt(this.status);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.bgImgType);
        dest.writeString(this.imageFileName);
        dest.writeString(this.thumbnailFileName);
        dest.writeString(this.bgFileName);
        dest.writeString(this.lastBgFileName);
        // The boolean is sent as one byte, and the reader treats any non-zero byte as true.
        dest.writeByte(this.isBgModified ? (byte) 1 : (byte) 0);
        dest.writeString(this.penArray);
        dest.writeInt(this.currentPenType);
        dest.writeInt(this.curOprNo);
        dest.writeInt(this.serverOprNo);
        dest.writeLong(this.size);
        dest.writeLong(this.bgUpdateTime);
        // A null list is written as a null marker, so createTypedArrayList gives null back and the
        // receiving note still loads its paths lazily once bound.
        dest.writeTypedList(this.operationArray);
        dest.writeList(this.pens);
        dest.writeInt(this.importanceType);
        dest.writeString(this.memo);
        dest.writeString(this.stampListInfo);
    }

    protected Note(Parcel in) {
        // Reads the nullable Long written by writeValue. The class loader argument is needed by
        // readValue.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.serviceId = in.readString();
        this.uuid = in.readString();
        this.noteName = in.readString();
        this.parentUuid = in.readString();
        this.versionCode = in.readInt();
        this.createDate = in.readLong();
        this.modifiedDate = in.readLong();
        this.topDate = in.readLong();
        this.syncDate = in.readLong();
        this.status = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.bgImgType = in.readInt();
        this.imageFileName = in.readString();
        this.thumbnailFileName = in.readString();
        this.bgFileName = in.readString();
        this.lastBgFileName = in.readString();
        this.isBgModified = in.readByte() != 0;
        this.penArray = in.readString();
        this.currentPenType = in.readInt();
        this.curOprNo = in.readInt();
        this.serverOprNo = in.readInt();
        this.size = in.readLong();
        this.bgUpdateTime = in.readLong();
        // A list that was written here comes back already set, so getOperationArray returns it
        // without needing a DAO session.
        this.operationArray = in.createTypedArrayList(DrawingPath.CREATOR);
        // The list is created before readList because readList adds into an existing list rather
        // than returning a new one.
        this.pens = new ArrayList<Pen>();
        in.readList(this.pens, Pen.class.getClassLoader());
        this.importanceType = in.readInt();
        this.memo = in.readString();
        this.stampListInfo = in.readString();
    }

    /**
     * Required by Parcelable. The Android framework uses it to rebuild notes and arrays of notes
     * from a Parcel.
     */
    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
}
