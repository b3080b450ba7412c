/*
 * A note category stored through greenDAO, parcelable so it can pass between Android components,
 * and comparable by creation time. The name constructor creates a fresh entry with a random uuid,
 * timestamps set to now and status ADD; the other constructors set fields as given. delete,
 * update, refresh and getNotes work only after __setDaoSession has attached a session, and
 * otherwise throw DaoException. categoryType and sortTimeStamp together drive ordering in
 * CategorySortComparator: setDefault pins the stamp to Long.MAX_VALUE, while setFavorite stamps
 * the current time.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

public class Category implements Comparable<Category>, Parcelable {

    /**
     * Values stored in categoryType. 0 is not among them, and updateCategory maps an incoming 0 to
     * TYPE_NONE.
     */
    public static final int TYPE_DEFAULT = 1; // all notes
    public static final int TYPE_FAVORITE = 2; //my collection
    public static final int TYPE_NONE = 3; // none of above

    /**
     * Database primary key, null until the row is inserted. In a parcel it is carried behind a
     * presence byte.
     */
    private Long id;

    private String serviceId;
    /**
     * getNotes matches notes whose parent uuid equals this value.
     */
    private String uuid;
    private String parentUuid;
    private String coverImageFileName;
    private int bgImgType;
    private String bgFileName;
    private int count;
    private String name;
    private long createDate;
    private long modifiedDate;
    private int versionCode;
    private int status;
    private long topDate;
    private long syncDate;
    private int sortType;
    private int categoryType;
    private int coverId;
    /**
     * Ordering key for CategorySortComparator. setDefault sets it to Long.MAX_VALUE and
     * setFavorite sets it to the current time.
     */
    private long sortTimeStamp;

    /**
     * Lazily filled cache of this category's notes. A null value means the list has not been
     * loaded yet or was reset.
     */
    private List<Note> notes;
    private List<Note> starNoteList;// 星标笔记

    /**
     * Marker annotation with no members; source retention means it is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CategoryType {
    }

    public Category(String name) {
        this.name = name;
        // A random UUID gives the new category a key notes can link to before it has a database
        // id.
        uuid = UUID.randomUUID().toString();
        // A single clock reading feeds all three time fields, so createDate, modifiedDate and
        // sortTimeStamp start out equal.
        long date = System.currentTimeMillis();
        createDate = date;
        modifiedDate = date;
        sortTimeStamp = date;
        status = Status.ADD;
        coverId = 3001;

        categoryType = TYPE_FAVORITE; // new category is bookmarked category
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }
    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Note> getNotes() {
        if (notes == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NoteDao targetDao = daoSession.getNoteDao();
            // The query runs outside the lock. If two threads race here, the synchronized block
            // keeps whichever list is stored first and drops the other.
            List<Note> notesNew = targetDao.findByParentUuid(uuid);
            synchronized (this) {
                if (notes == null) {
                    notes = notesNew;
                }
            }
        }
        // Later calls return this same cached list until resetNotes clears it.
        return notes;
    }
    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNotes() {
        // Synchronized so clearing the cache cannot interleave with getNotes storing a freshly
        // loaded list.
        notes = null;
    }


    @Override
    public String toString() {
        // versionCode, topDate, coverId, sortTimeStamp and the note lists are left out of this
        // string.
        return "Category{" +
                "id=" + id +
                ", serviceId='" + serviceId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", parentUuid='" + parentUuid + '\'' +
                ", coverImageFileName='" + coverImageFileName + '\'' +
                ", bgImgType=" + bgImgType +
                ", bgFileName='" + bgFileName + '\'' +
                ", count=" + count +
                ", name='" + name + '\'' +
                ", createDate=" + createDate +
                ", modifiedDate=" + modifiedDate +
                ", status=" + status +
                ", sortType=" + sortType +
                ", syncDate=" + syncDate +
                ", categoryType =" + categoryType +
                '}';
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
    /**
     * Sets every field exactly as passed, with no defaults. Unlike the name constructor, it
     * creates no uuid or timestamps, so a categoryType of 0 stays 0.
     */
    public Category(Long id, String serviceId, String uuid, String parentUuid, String coverImageFileName, int bgImgType,
                    String bgFileName, int count, String name, long createDate, long modifiedDate, int versionCode, int status,
                    long topDate, long syncDate, int sortType, int categoryType, int coverId, long sortTimeStamp) {
        this.id = id;
        this.serviceId = serviceId;
        this.uuid = uuid;
        this.parentUuid = parentUuid;
        this.coverImageFileName = coverImageFileName;
        this.bgImgType = bgImgType;
        this.bgFileName = bgFileName;
        this.count = count;
        this.name = name;
        this.createDate = createDate;
        this.modifiedDate = modifiedDate;
        this.versionCode = versionCode;
        this.status = status;
        this.topDate = topDate;
        this.syncDate = syncDate;
        this.sortType = sortType;
        this.categoryType = categoryType;
        this.coverId = coverId;
        this.sortTimeStamp = sortTimeStamp;
    }
    /**
     * All numeric fields start at 0, so categoryType matches none of the TYPE_ constants until it
     * is set.
     */
    public Category() {
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getServiceId() {
        return this.serviceId;
    }
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
    public String getUuid() {
        return this.uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getParentUuid() {
        return this.parentUuid;
    }
    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }
    public String getCoverImageFileName() {
        return this.coverImageFileName;
    }
    public void setCoverImageFileName(String coverImageFileName) {
        this.coverImageFileName = coverImageFileName;
    }
    public int getBgImgType() {
        return this.bgImgType;
    }
    public void setBgImgType(int bgImgType) {
        this.bgImgType = bgImgType;
    }
    public String getBgFileName() {
        return this.bgFileName;
    }
    public void setBgFileName(String bgFileName) {
        this.bgFileName = bgFileName;
    }
    public int getCount() {
        return this.count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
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
    public int getVersionCode() {
        return this.versionCode;
    }
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    public int getStatus() {
        return this.status;
    }
    public void setStatus(int status) {
        this.status = status;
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


    /**
     * The star list is only set here or filled from a parcel; unlike notes, it is never loaded
     * through the DAO.
     */
    public List<Note> getStarNoteList() {
        return starNoteList;
    }

    public void setStarNoteList(List<Note> starNoteList) {
        this.starNoteList = starNoteList;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * whether this is the default category or a favorite one
     */
    public boolean isFavorite() {
        // Default categories count as favorites too: types 1 and 2 give true, while 3 or an unset
        // 0 give false.
        return categoryType == TYPE_DEFAULT || categoryType == TYPE_FAVORITE;
    }

    public boolean isDefault() {
        return categoryType == TYPE_DEFAULT;
    }

    public void setDefault() {
        categoryType = TYPE_DEFAULT;
        // Long.MAX_VALUE makes this category's sort stamp larger than any real timestamp.
        sortTimeStamp = Long.MAX_VALUE;
    }

    public void setFavorite(boolean favorite) {
        categoryType = favorite ? TYPE_FAVORITE : TYPE_NONE;
        // Either way the sort stamp moves to now, so a toggled category gets the latest stamp
        // among its peers.
        sortTimeStamp = System.currentTimeMillis();
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getCoverId() {
        return coverId;
    }

    public long getSortTimeStamp() {
        return sortTimeStamp;
    }

    public void setSortTimeStamp(long sortTimeStamp) {
        this.sortTimeStamp = sortTimeStamp;
    }

    public void setCoverId(int coverId) {
        this.coverId = coverId;
    }

    /**
     * Neither field is written by writeToParcel, and transient keeps them out of Java
     * serialization. An unparcelled copy is therefore detached until __setDaoSession is called
     * again.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CategoryDao myDao;

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, and delete, update and refresh
        // then throw.
        myDao = daoSession != null ? daoSession.getCategoryDao() : null;
    }

    /**
     * Copies the other category's content into this one. It keeps this entity's id, serviceId,
     * uuid and count, and leaves both note lists untouched.
     */
    public void updateCategory(Category category) {
        this.setParentUuid(category.getParentUuid());
        this.setCoverImageFileName(category.getCoverImageFileName());
        this.setBgImgType(category.getBgImgType());
        this.setBgFileName(category.getBgFileName());
        this.setName(category.getName());
        this.setCreateDate(category.getCreateDate());
        this.setModifiedDate(category.getModifiedDate());
        this.setVersionCode(category.getVersionCode());
        this.setStatus(category.getStatus());
        this.setTopDate(category.getTopDate());
        this.setSyncDate(category.getSyncDate());
        this.setSortType(category.sortType);
        int categoryType = category.getCategoryType();
        // An incoming 0 is stored as TYPE_NONE; for example, a category built with the empty
        // constructor merges in as type 3.
        if (categoryType == 0) {
            categoryType = TYPE_NONE;
        }
        this.setCategoryType(categoryType);
        this.setCoverId(category.getCoverId());
        this.setSortTimeStamp(category.getSortTimeStamp());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong cannot carry null, so a leading byte flags whether an id follows. The Parcel
        // constructor reads the same byte first.
        if (this.id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.id);
        }
        dest.writeString(this.serviceId);
        dest.writeString(this.uuid);
        dest.writeString(this.parentUuid);
        dest.writeString(this.coverImageFileName);
        dest.writeInt(this.bgImgType);
        dest.writeString(this.bgFileName);
        dest.writeInt(this.count);
        dest.writeString(this.name);
        dest.writeLong(this.createDate);
        dest.writeLong(this.modifiedDate);
        dest.writeInt(this.versionCode);
        dest.writeInt(this.status);
        dest.writeLong(this.topDate);
        dest.writeLong(this.syncDate);
        // Field order here must match the Parcel constructor exactly. That includes the notes list
        // between syncDate and sortType, and the star list between coverId and sortTimeStamp.
        dest.writeTypedList(this.notes);
        dest.writeInt(this.sortType);
        dest.writeInt(this.categoryType);
        dest.writeInt(this.coverId);
        dest.writeTypedList(this.starNoteList);
        dest.writeLong(this.sortTimeStamp);
    }

    protected Category(Parcel in) {
        if (in.readByte() == 0) {
            this.id = null;
        } else {
            this.id = in.readLong();
        }
        this.serviceId = in.readString();
        this.uuid = in.readString();
        this.parentUuid = in.readString();
        this.coverImageFileName = in.readString();
        this.bgImgType = in.readInt();
        this.bgFileName = in.readString();
        this.count = in.readInt();
        this.name = in.readString();
        this.createDate = in.readLong();
        this.modifiedDate = in.readLong();
        this.versionCode = in.readInt();
        this.status = in.readInt();
        this.topDate = in.readLong();
        this.syncDate = in.readLong();
        // createTypedArrayList rebuilds each Note through its CREATOR, and a list written as null
        // reads back as null.
        this.notes = in.createTypedArrayList(Note.CREATOR);
        this.sortType = in.readInt();
        this.categoryType = in.readInt();
        this.coverId = in.readInt();
        this.starNoteList = in.createTypedArrayList(Note.CREATOR);
        this.sortTimeStamp = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild a Category from a parcel through the protected Parcel
     * constructor.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int compareTo(@NonNull Category o) {
        // Sorts newest first. For example, if this was created at 100 and o at 200, the result is
        // 100, so 1 is returned and this sorts after o.
        long result = o.getCreateDate() - getCreateDate();
        if (result > 0) {
            return 1;
        } else if (result == 0) {
            return 0;
        } else {
            return -1;
        }
    }
}
