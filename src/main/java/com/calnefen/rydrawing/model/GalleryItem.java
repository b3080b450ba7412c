/*
 * Wraps one row of a gallery list, which can be a note, a category, a header, a footer, a timeline
 * entry or a plain text line, marked by an int type. Each setter that fills the payload also sets
 * the type and copies the dates used for ordering, and setCategory also looks up the newest note
 * in that category. Rows are ordered by compareTo or the SORT_ comparators, matched by equals on
 * type and id, and passed along as a Parcelable that carries only part of their state.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.ListUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class GalleryItem implements Comparable<GalleryItem>, android.os.Parcelable {

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_NOTE = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_FOOT = 3;
    public static final int TYPE_TIMELINE = 4;
    public static final int TYPE_CONTENT = 5;

    private Note note;
    private Category category;
    private Note topNote;
    private int type;
    private String content;
    private long createDate;
    private long sortTimestamp;
    private long modifiedDate;
    /**
     * Stays -1 until setCheckNo gives it a value; the Parcel constructor also leaves it at -1.
     */
    private int checkNo = -1;
    private boolean showAll;
    private TimeLine timeLine;

    public GalleryItem() {
    }

    /**
     * Only category rows with sort type 2 get a top note: the category's notes are read from the
     * database, sorted with the default note comparator, and the last one is kept. In every other
     * case the top note stays null.
     */
    private void updateTopNote() {
        if (type == TYPE_CATEGORY) {
            topNote = null;
            if (category.getSortType() == 2) {
                List notes = NoteDbHelper.getNotes(category.getUuid());
                if (!ListUtils.isListEmpty(notes)) {
                    Collections.sort(notes, NoteUtils.defaultNoteComparator);
                    topNote = (Note) notes.get(notes.size() - 1);
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GalleryItem) {
            GalleryItem item = (GalleryItem) obj;
            // Note rows match when their notes' ids are equal, and category rows when their
            // categories' ids are equal; any two heads or any two feet are equal, and all other
            // pairs, including rows of different types, fall back to identity.
            if (item.getType() == TYPE_NOTE && type == TYPE_NOTE) {
                return Objects.equals(item.getNote().getId(), note.getId());
            } else if (item.getType() == TYPE_CATEGORY && type == TYPE_CATEGORY) {
                return Objects.equals(item.getCategory().getId(), category.getId());
            } else if (item.getType() == TYPE_HEAD && type == TYPE_HEAD) {
                return true;
            } else if (item.getType() == TYPE_FOOT && type == TYPE_FOOT) {
                return true;
            }
        }
        return super.equals(obj);
    }

    public Category getCategory() {
        return category;
    }

    public int getCheckNo() {
        return checkNo;
    }

    public String getContent() {
        return content;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public Note getNote() {
        return note;
    }

    public long getSortSeq() {
        // A positive sort timestamp wins; for example, sortTimestamp 0 and createDate 500 give
        // 500.
        return sortTimestamp <= 0 ? createDate : sortTimestamp;
    }

    public TimeLine getTimeLine() {
        return timeLine;
    }

    @Nullable
    public Note getTopNote() {
        return topNote;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Rows of the same type start from the same base, and note and category rows then add the
        // hash of their payload.
        int result = type >>> 32 ^ type;
        if (type == TYPE_NOTE) {
            result = 31 * result + (note != null ? note.hashCode() : 0);
        } else if (type == TYPE_CATEGORY) {
            result = 31 * result + (category != null ? category.hashCode() : 0);
        }
        return result;
    }

    public boolean isMergeable() {
        return type == TYPE_NOTE || type == TYPE_CATEGORY;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setCategory(Category category) {
        this.category = category;
        // The category's dates drive ordering, and updateTopNote runs a database query on every
        // call.
        createDate = category.getCreateDate();
        modifiedDate = category.getModifiedDate();
        type = TYPE_CATEGORY;
        updateTopNote();
    }

    public void setCheckNo(int checkNo) {
        this.checkNo = checkNo;
    }

    public void setContent(String content) {
        this.content = content;
        this.type = TYPE_CONTENT;
    }

    public void setHeader(String content) {
        this.content = content;
        this.type = TYPE_HEAD;
    }

    /**
     * Unlike categories, notes also bring their own sort timestamp, which getSortSeq prefers when
     * it is positive.
     */
    public void setNote(Note note) {
        this.note = note;
        this.createDate = note.getCreateDate();
        this.sortTimestamp = note.getSortTimestamp();
        this.modifiedDate = note.getModifiedDate();
        this.type = TYPE_NOTE;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setTimeLine(TimeLine timeLine) {
        this.timeLine = timeLine;
        // Only the creation date is copied, so modifiedDate keeps whatever value it had for
        // tie-breaks.
        createDate = timeLine.getCreateDate();
        type = TYPE_TIMELINE;
    }

    /**
     * Changes only the type, leaving the payload and dates as they were.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only note, category, type and createDate are written, in the order the Parcel
        // constructor reads them; content, timeLine, topNote, sortTimestamp, modifiedDate and
        // showAll come back as defaults.
        dest.writeParcelable(this.note, flags);
        dest.writeParcelable(this.category, flags);
        dest.writeInt(this.type);
        dest.writeLong(this.createDate);
    }


    /**
     * Natural order is newest first by sort value, then by modified date. Comparing a non-head row
     * against a head returns 1 and the reverse returns -1, which places heads first.
     */
    @Override
    public int compareTo(@androidx.annotation.NonNull GalleryItem o) {

        // Example: this row at 100 and o at 200 give a result of 100, so 1 is returned and o, the
        // newer row, sorts first.
        long result = o.getSortSeq() - getSortSeq();
        if (type == TYPE_HEAD || o.getType() == TYPE_HEAD) {
            return type == o.getType() ? 0 : (type == TYPE_HEAD ? -1 : 1);
        } else if (result > 0) {
            return 1;
        } else if (result == 0) {
            result = o.getModifiedDate() - getModifiedDate();
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    protected GalleryItem(Parcel in) {
        this.note = in.readParcelable(Note.class.getClassLoader());
        this.category = in.readParcelable(Category.class.getClassLoader());
        this.type = in.readInt();
        this.createDate = in.readLong();
    }

    public static final Comparator<GalleryItem> SORT_ASC = new GallerySortComparator();

    /**
     * SORT_ASC puts heads last and feet first, so reversing it gives newest first, with heads at
     * the top and feet at the bottom.
     */
    public static final Comparator<GalleryItem> SORT_DESC = Collections.reverseOrder(SORT_ASC);

    public static final Comparator<GalleryItem> SORT_DEFAULT = SORT_DESC;

    public static final android.os.Parcelable.Creator<GalleryItem> CREATOR = new android.os.Parcelable.Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel source) {
            return new GalleryItem(source);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    /**
     * Callbacks for taps on a row's name and on its menu button; the menu callback also gets the
     * tapped view.
     */
    public interface GalleryItemClickListener {

        void onGalleryItemNameClickListener(int position, GalleryItem item);

        void onGalleryItemMenuClickListener(int position, GalleryItem item, View btn);
    }
}
