/*
 * Two protobuf-lite message types, Category and the CategoryResp that wraps it, each paired with a
 * read-only interface and a Builder. Each field is changed through private setters that only the
 * Builder calls, after copyOnWrite. writeTo and getSerializedSize skip every field holding its
 * default ("", 0, false, or a null nested message), following proto3 rules, so a default value and
 * an absent one look the same on the wire. Parsing, merging and parser creation all go through the
 * operation switch in dynamicMethod, which the protobuf runtime calls.
 */
package com.calnefen.rydrawing.cloud.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Category sync messages (proto3 lite): a category and the envelope that carries one back.
 */
public final class CategoryProto {
    /**
     * Holder for the nested types only; it is never instantiated.
     */
    private CategoryProto() {
    }

    /**
     * No extensions are declared, so there is nothing to register.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Read view shared by Category and its Builder, so code that only reads can take either one.
     */
    public interface CategoryOrBuilder extends MessageLiteOrBuilder {
        String getCateId();

        ByteString getCateIdBytes();

        String getUuid();

        ByteString getUuidBytes();

        String getName();

        ByteString getNameBytes();

        String getParentUuid();

        ByteString getParentUuidBytes();

        long getCreateDate();

        long getModifyDate();

        long getTopDate();

        long getSyncDate();

        boolean getDelFlag();

        int getCoverId();

        int getCategoryType();

        long getSortTimestamp();
    }

    /**
     * One category as the cloud stores it; cateId is the server id, empty until the server assigns it.
     */
    public static final class Category extends GeneratedMessageLite<CategoryProto.Category, CategoryProto.Category.Builder> implements CategoryProto.CategoryOrBuilder {
        /**
         * Wire field numbers; each must match its tag in the MERGE_FROM_STREAM loop, tag being
         * (number << 3) | wire type, e.g. NAME 3 with length-delimited type 2 gives 26.
         */
        public static final int CATEID_FIELD_NUMBER = 1;
        public static final int UUID_FIELD_NUMBER = 2;
        public static final int NAME_FIELD_NUMBER = 3;
        public static final int PARENTUUID_FIELD_NUMBER = 4;
        public static final int CREATEDATE_FIELD_NUMBER = 5;
        public static final int MODIFYDATE_FIELD_NUMBER = 6;
        public static final int TOPDATE_FIELD_NUMBER = 7;
        public static final int SYNCDATE_FIELD_NUMBER = 8;
        public static final int DELFLAG_FIELD_NUMBER = 9;
        public static final int COVERID_FIELD_NUMBER = 10;
        public static final int CATEGORYTYPE_FIELD_NUMBER = 11;
        public static final int SORTTIMESTAMP_FIELD_NUMBER = 12;
        /**
         * Frozen empty instance: the starting point of every builder, the parser's prototype and
         * the value the clear methods copy from.
         */
        private static final CategoryProto.Category DEFAULT_INSTANCE;
        /**
         * Created on first GET_PARSER; volatile for the double-checked lock there.
         */
        private static volatile Parser<CategoryProto.Category> PARSER;
        /**
         * The four string fields are never null: the constructor sets them to "" and the setters
         * reject null, which writeTo relies on when calling isEmpty.
         */
        private String cateId_;
        private String uuid_;
        private String name_;
        private String parentUuid_;
        private long createDate_;
        private long modifyDate_;
        private long topDate_;
        private long syncDate_;
        private boolean delFlag_;
        private int coverId_;
        private int categoryType_;
        private long sortTimestamp_;

        /**
         * Scalars keep their Java defaults (0, false), which are also the proto3 defaults, so only
         * the strings need setting.
         */
        private Category() {
            this.cateId_ = "";
            this.uuid_ = "";
            this.name_ = "";
            this.parentUuid_ = "";
        }

        public String getCateId() {
            return this.cateId_;
        }

        public ByteString getCateIdBytes() {
            // Encodes to UTF-8 on every call, giving a new ByteString each time.
            return ByteString.copyFromUtf8(this.cateId_);
        }

        /**
         * Private: outside code goes through Builder.setCateId, which copies the instance first.
         */
        private void setCateId(String value) {
            if(value == null) {
                // throw null raises a NullPointerException; an empty string, not null, is how a
                // field is left unset.
                throw null;
            } else {
                this.cateId_ = value;
            }
        }

        private void clearCateId() {
            // Resets to the default instance's value, which is "".
            this.cateId_ = getDefaultInstance().getCateId();
        }

        public String getUuid() {
            return this.uuid_;
        }

        public ByteString getUuidBytes() {
            return ByteString.copyFromUtf8(this.uuid_);
        }

        private void setUuid(String value) {
            if(value == null) {
                throw null;
            } else {
                this.uuid_ = value;
            }
        }

        private void clearUuid() {
            this.uuid_ = getDefaultInstance().getUuid();
        }

        public String getName() {
            return this.name_;
        }

        public ByteString getNameBytes() {
            return ByteString.copyFromUtf8(this.name_);
        }

        private void setName(String value) {
            if(value == null) {
                throw null;
            } else {
                this.name_ = value;
            }
        }

        private void clearName() {
            this.name_ = getDefaultInstance().getName();
        }

        public String getParentUuid() {
            return this.parentUuid_;
        }

        public ByteString getParentUuidBytes() {
            return ByteString.copyFromUtf8(this.parentUuid_);
        }

        private void setParentUuid(String value) {
            if(value == null) {
                throw null;
            } else {
                this.parentUuid_ = value;
            }
        }

        private void clearParentUuid() {
            this.parentUuid_ = getDefaultInstance().getParentUuid();
        }

        public long getCreateDate() {
            return this.createDate_;
        }

        /**
         * Setting 0 has the same effect as clearCreateDate: the field is then left out of writeTo.
         */
        private void setCreateDate(long value) {
            this.createDate_ = value;
        }

        private void clearCreateDate() {
            this.createDate_ = 0L;
        }

        public long getModifyDate() {
            return this.modifyDate_;
        }

        private void setModifyDate(long value) {
            this.modifyDate_ = value;
        }

        private void clearModifyDate() {
            this.modifyDate_ = 0L;
        }

        public long getTopDate() {
            return this.topDate_;
        }

        private void setTopDate(long value) {
            this.topDate_ = value;
        }

        private void clearTopDate() {
            this.topDate_ = 0L;
        }

        public long getSyncDate() {
            return this.syncDate_;
        }

        private void setSyncDate(long value) {
            this.syncDate_ = value;
        }

        private void clearSyncDate() {
            this.syncDate_ = 0L;
        }

        public boolean getDelFlag() {
            return this.delFlag_;
        }

        /**
         * Only true reaches the wire; false is the default and is skipped.
         */
        private void setDelFlag(boolean value) {
            this.delFlag_ = value;
        }

        private void clearDelFlag() {
            this.delFlag_ = false;
        }

        public int getCoverId() {
            return this.coverId_;
        }

        private void setCoverId(int value) {
            this.coverId_ = value;
        }

        private void clearCoverId() {
            this.coverId_ = 0;
        }

        public int getCategoryType() {
            return this.categoryType_;
        }

        private void setCategoryType(int value) {
            this.categoryType_ = value;
        }

        private void clearCategoryType() {
            this.categoryType_ = 0;
        }

        public long getSortTimestamp() {
            return this.sortTimestamp_;
        }

        private void setSortTimestamp(long value) {
            this.sortTimestamp_ = value;
        }

        private void clearSortTimestamp() {
            this.sortTimestamp_ = 0L;
        }

        /**
         * Fields are written in field-number order, each only if non-default, so an all-default
         * Category writes zero bytes.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if(!this.cateId_.isEmpty()) {
                output.writeString(1, this.getCateId());
            }

            if(!this.uuid_.isEmpty()) {
                output.writeString(2, this.getUuid());
            }

            if(!this.name_.isEmpty()) {
                output.writeString(3, this.getName());
            }

            if(!this.parentUuid_.isEmpty()) {
                output.writeString(4, this.getParentUuid());
            }

            if(this.createDate_ != 0L) {
                // int64 is a plain varint, so a negative date takes 10 bytes while small positive
                // ones take few.
                output.writeInt64(5, this.createDate_);
            }

            if(this.modifyDate_ != 0L) {
                output.writeInt64(6, this.modifyDate_);
            }

            if(this.topDate_ != 0L) {
                output.writeInt64(7, this.topDate_);
            }

            if(this.syncDate_ != 0L) {
                output.writeInt64(8, this.syncDate_);
            }

            if(this.delFlag_) {
                // Reached only when delFlag_ is true, so the value written is always true.
                output.writeBool(9, this.delFlag_);
            }

            if(this.coverId_ != 0) {
                // Negative int32 values are sign-extended and take 10 bytes, like int64.
                output.writeInt32(10, this.coverId_);
            }

            if(this.categoryType_ != 0) {
                output.writeInt32(11, this.categoryType_);
            }

            if(this.sortTimestamp_ != 0L) {
                output.writeInt64(12, this.sortTimestamp_);
            }

        }

        /**
         * memoizedSerializedSize starts at -1, meaning not computed yet; the result is cached
         * after the first call.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                // Every condition mirrors writeTo, so the size equals the bytes writeTo emits.
                if(!this.cateId_.isEmpty()) {
                    // A string costs tag + length varint + UTF-8 bytes; cateId "abc" costs 1 + 1 +
                    // 3 = 5 bytes.
                    size += CodedOutputStream.computeStringSize(1, this.getCateId());
                }

                if(!this.uuid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(2, this.getUuid());
                }

                if(!this.name_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(3, this.getName());
                }

                if(!this.parentUuid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(4, this.getParentUuid());
                }

                if(this.createDate_ != 0L) {
                    // createDate_ 300 costs one tag byte plus a two-byte varint, 3 bytes in all.
                    size += CodedOutputStream.computeInt64Size(5, this.createDate_);
                }

                if(this.modifyDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(6, this.modifyDate_);
                }

                if(this.topDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(7, this.topDate_);
                }

                if(this.syncDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(8, this.syncDate_);
                }

                if(this.delFlag_) {
                    size += CodedOutputStream.computeBoolSize(9, this.delFlag_);
                }

                if(this.coverId_ != 0) {
                    size += CodedOutputStream.computeInt32Size(10, this.coverId_);
                }

                if(this.categoryType_ != 0) {
                    size += CodedOutputStream.computeInt32Size(11, this.categoryType_);
                }

                if(this.sortTimestamp_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(12, this.sortTimestamp_);
                }

                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * The library makes a fresh mutable instance, runs MERGE_FROM_STREAM on it, and throws
         * InvalidProtocolBufferException on malformed input.
         */
        public static CategoryProto.Category parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (CategoryProto.Category)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CategoryProto.Category parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (CategoryProto.Category)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CategoryProto.Category parseFrom(InputStream input) throws IOException {
            return (CategoryProto.Category)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CategoryProto.Category parseFrom(CodedInputStream input) throws IOException {
            return (CategoryProto.Category)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CategoryProto.Category.Builder newBuilder() {
            // The builder starts out wrapping the empty default.
            return (CategoryProto.Category.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        public static CategoryProto.Category.Builder newBuilder(CategoryProto.Category prototype) {
            // Merging copies every field of prototype that holds a non-default value, so the
            // result starts equal to prototype.
            return (CategoryProto.Category.Builder)((CategoryProto.Category.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        public static CategoryProto.Category getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CategoryProto.Category> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Single entry point the runtime calls with an operation code; arg0 and arg1 mean
         * different things per case.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CategoryProto.Category();
                case IS_INITIALIZED:
                    // A non-null reply means initialized; with no required fields a Category
                    // always counts as initialized.
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // There are no lists or nested messages to freeze, so nothing further is done.
                    return null;
                case NEW_BUILDER:
                    return new CategoryProto.Category.Builder();
                case VISIT:
                    // VISIT serves merging and comparison. Each visitX call gets (this has a
                    // value, this value, other has a value, other value); under the merge visitor
                    // the other value wins only where it is non-default. Example: this name "A",
                    // other name "" keeps "A"; other name "B" gives "B".
                    Visitor visitor = (Visitor)arg0;
                    CategoryProto.Category other = (CategoryProto.Category)arg1;
                    this.cateId_ = visitor.visitString(!this.cateId_.isEmpty(), this.cateId_, !other.cateId_.isEmpty(), other.cateId_);
                    this.uuid_ = visitor.visitString(!this.uuid_.isEmpty(), this.uuid_, !other.uuid_.isEmpty(), other.uuid_);
                    this.name_ = visitor.visitString(!this.name_.isEmpty(), this.name_, !other.name_.isEmpty(), other.name_);
                    this.parentUuid_ = visitor.visitString(!this.parentUuid_.isEmpty(), this.parentUuid_, !other.parentUuid_.isEmpty(), other.parentUuid_);
                    this.createDate_ = visitor.visitLong(this.createDate_ != 0L, this.createDate_, other.createDate_ != 0L, other.createDate_);
                    this.modifyDate_ = visitor.visitLong(this.modifyDate_ != 0L, this.modifyDate_, other.modifyDate_ != 0L, other.modifyDate_);
                    this.topDate_ = visitor.visitLong(this.topDate_ != 0L, this.topDate_, other.topDate_ != 0L, other.topDate_);
                    this.syncDate_ = visitor.visitLong(this.syncDate_ != 0L, this.syncDate_, other.syncDate_ != 0L, other.syncDate_);
                    // For a bool the presence flag is the value itself, so merging can turn false
                    // into true but never true into false.
                    this.delFlag_ = visitor.visitBoolean(this.delFlag_, this.delFlag_, other.delFlag_, other.delFlag_);
                    this.coverId_ = visitor.visitInt(this.coverId_ != 0, this.coverId_, other.coverId_ != 0, other.coverId_);
                    this.categoryType_ = visitor.visitInt(this.categoryType_ != 0, this.categoryType_, other.categoryType_ != 0, other.categoryType_);
                    this.sortTimestamp_ = visitor.visitLong(this.sortTimestamp_ != 0L, this.sortTimestamp_, other.sortTimestamp_ != 0L, other.sortTimestamp_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    // Loops until readTag returns 0 at the end of input or skipField meets an
                    // end-group tag.
                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // Tag 10 is field 1 with wire type 2, length-delimited: (1 << 3) |
                                // 2 = 10.
                                if(tag == 10) {
                                    // Rejects invalid UTF-8 by throwing, which ends the parse.
                                    this.cateId_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // 18 = (2 << 3) | 2, the uuid field.
                                if(tag == 18) {
                                    this.uuid_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // 26 = (3 << 3) | 2, the name field.
                                if(tag == 26) {
                                    this.name_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // 34 = (4 << 3) | 2, the parentUuid field.
                                if(tag == 34) {
                                    this.parentUuid_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // 40 = (5 << 3) | 0: varint wire type for the int64 fields 5 to 8
                                // (tags 40, 48, 56, 64).
                                if(tag == 40) {
                                    this.createDate_ = input.readInt64();
                                    continue;
                                }

                                // A field that appears twice keeps its last value, since each
                                // occurrence overwrites the field.
                                if(tag == 48) {
                                    this.modifyDate_ = input.readInt64();
                                    continue;
                                }

                                if(tag == 56) {
                                    this.topDate_ = input.readInt64();
                                    continue;
                                }

                                if(tag == 64) {
                                    this.syncDate_ = input.readInt64();
                                    continue;
                                }

                                // 72 = (9 << 3) | 0, the bool flag.
                                if(tag == 72) {
                                    this.delFlag_ = input.readBool();
                                    continue;
                                }

                                // 80 and 88 are fields 10 and 11 as int32 varints.
                                if(tag == 80) {
                                    this.coverId_ = input.readInt32();
                                    continue;
                                }

                                if(tag == 88) {
                                    this.categoryType_ = input.readInt32();
                                    continue;
                                }

                                // 96 = (12 << 3) | 0, the last known field.
                                if(tag == 96) {
                                    this.sortTimestamp_ = input.readInt64();
                                    continue;
                                }

                                // Unknown or mismatched tags are skipped and not stored; skipField
                                // returns false on an end-group tag, ending the loop.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // The checked exception is wrapped in a RuntimeException because
                            // dynamicMethod declares none; setUnfinishedMessage attaches the
                            // fields read so far.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Other I/O failures are turned into InvalidProtocolBufferException
                            // the same way, keeping the original message text.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to the final return of DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    // Double-checked so only one parser is ever created, even when first requests
                    // race.
                    if(PARSER == null) {
                        synchronized(CategoryProto.Category.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }

            // Shared return for the parse case and GET_DEFAULT_INSTANCE; for parsing the value is
            // not used.
            return DEFAULT_INSTANCE;
        }

        static {
            // Runs at class load, before any builder or parser can exist, and freezes the default
            // so it can be shared.
            DEFAULT_INSTANCE = new CategoryProto.Category();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Each setter or clear calls copyOnWrite first, so the shared default and any message
         * already built from this builder are not changed.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<CategoryProto.Category, CategoryProto.Category.Builder> implements CategoryProto.CategoryOrBuilder {
            private Builder() {
                // Begins on the frozen default; the first write replaces it with a mutable copy.
                super(CategoryProto.Category.DEFAULT_INSTANCE);
            }

            public String getCateId() {
                return ((CategoryProto.Category)this.instance).getCateId();
            }

            public ByteString getCateIdBytes() {
                return ((CategoryProto.Category)this.instance).getCateIdBytes();
            }

            /**
             * A null value throws NullPointerException from the message's setter, after the copy
             * is made.
             */
            public CategoryProto.Category.Builder setCateId(String value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setCateId(value);
                return this;
            }

            public CategoryProto.Category.Builder clearCateId() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearCateId();
                return this;
            }

            public String getUuid() {
                return ((CategoryProto.Category)this.instance).getUuid();
            }

            public ByteString getUuidBytes() {
                return ((CategoryProto.Category)this.instance).getUuidBytes();
            }

            public CategoryProto.Category.Builder setUuid(String value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setUuid(value);
                return this;
            }

            public CategoryProto.Category.Builder clearUuid() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearUuid();
                return this;
            }

            public String getName() {
                return ((CategoryProto.Category)this.instance).getName();
            }

            public ByteString getNameBytes() {
                return ((CategoryProto.Category)this.instance).getNameBytes();
            }

            public CategoryProto.Category.Builder setName(String value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setName(value);
                return this;
            }

            public CategoryProto.Category.Builder clearName() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearName();
                return this;
            }

            public String getParentUuid() {
                return ((CategoryProto.Category)this.instance).getParentUuid();
            }

            public ByteString getParentUuidBytes() {
                return ((CategoryProto.Category)this.instance).getParentUuidBytes();
            }

            public CategoryProto.Category.Builder setParentUuid(String value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setParentUuid(value);
                return this;
            }

            public CategoryProto.Category.Builder clearParentUuid() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearParentUuid();
                return this;
            }

            public long getCreateDate() {
                return ((CategoryProto.Category)this.instance).getCreateDate();
            }

            public CategoryProto.Category.Builder setCreateDate(long value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setCreateDate(value);
                return this;
            }

            public CategoryProto.Category.Builder clearCreateDate() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearCreateDate();
                return this;
            }

            public long getModifyDate() {
                return ((CategoryProto.Category)this.instance).getModifyDate();
            }

            public CategoryProto.Category.Builder setModifyDate(long value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setModifyDate(value);
                return this;
            }

            public CategoryProto.Category.Builder clearModifyDate() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearModifyDate();
                return this;
            }

            public long getTopDate() {
                return ((CategoryProto.Category)this.instance).getTopDate();
            }

            public CategoryProto.Category.Builder setTopDate(long value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setTopDate(value);
                return this;
            }

            public CategoryProto.Category.Builder clearTopDate() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearTopDate();
                return this;
            }

            public long getSyncDate() {
                return ((CategoryProto.Category)this.instance).getSyncDate();
            }

            public CategoryProto.Category.Builder setSyncDate(long value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setSyncDate(value);
                return this;
            }

            public CategoryProto.Category.Builder clearSyncDate() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearSyncDate();
                return this;
            }

            public boolean getDelFlag() {
                return ((CategoryProto.Category)this.instance).getDelFlag();
            }

            public CategoryProto.Category.Builder setDelFlag(boolean value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setDelFlag(value);
                return this;
            }

            public CategoryProto.Category.Builder clearDelFlag() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearDelFlag();
                return this;
            }

            public int getCoverId() {
                return ((CategoryProto.Category)this.instance).getCoverId();
            }

            public CategoryProto.Category.Builder setCoverId(int value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setCoverId(value);
                return this;
            }

            public CategoryProto.Category.Builder clearCoverId() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearCoverId();
                return this;
            }

            public int getCategoryType() {
                return ((CategoryProto.Category)this.instance).getCategoryType();
            }

            public CategoryProto.Category.Builder setCategoryType(int value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setCategoryType(value);
                return this;
            }

            public CategoryProto.Category.Builder clearCategoryType() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearCategoryType();
                return this;
            }

            public long getSortTimestamp() {
                return ((CategoryProto.Category)this.instance).getSortTimestamp();
            }

            public CategoryProto.Category.Builder setSortTimestamp(long value) {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).setSortTimestamp(value);
                return this;
            }

            public CategoryProto.Category.Builder clearSortTimestamp() {
                this.copyOnWrite();
                ((CategoryProto.Category)this.instance).clearSortTimestamp();
                return this;
            }
        }
    }

    /**
     * Read view shared by CategoryResp and its Builder.
     */
    public interface CategoryRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();

        boolean hasCategory();

        CategoryProto.Category getCategory();
    }

    /**
     * Envelope with at most one category at field 5; timestamp is the category's new server sync date.
     */
    public static final class CategoryResp extends GeneratedMessageLite<CategoryProto.CategoryResp, CategoryProto.CategoryResp.Builder> implements CategoryProto.CategoryRespOrBuilder {
        /**
         * CATEGORY 5 is length-delimited, so its tag is (5 << 3) | 2 = 42; the four scalar fields
         * use varint or string tags 8, 16, 26 and 32.
         */
        public static final int STATUS_FIELD_NUMBER = 1;
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        public static final int CATEGORY_FIELD_NUMBER = 5;
        private static final CategoryProto.CategoryResp DEFAULT_INSTANCE;
        private static volatile Parser<CategoryProto.CategoryResp> PARSER;
        /**
         * 0 for status_ and errorCode_ is never written, so a reader can't tell 0 from absent.
         */
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        private long timestamp_;
        /**
         * Null means absent; unlike the scalar fields this one has presence, tracked by the null
         * check.
         */
        private CategoryProto.Category category_;

        /**
         * Only the string needs setting; category_ stays null until set or parsed.
         */
        private CategoryResp() {
            this.errorMessage_ = "";
        }

        public int getStatus() {
            return this.status_;
        }

        private void setStatus(int value) {
            this.status_ = value;
        }

        private void clearStatus() {
            this.status_ = 0;
        }

        public int getErrorCode() {
            return this.errorCode_;
        }

        private void setErrorCode(int value) {
            this.errorCode_ = value;
        }

        private void clearErrorCode() {
            this.errorCode_ = 0;
        }

        public String getErrorMessage() {
            return this.errorMessage_;
        }

        public ByteString getErrorMessageBytes() {
            return ByteString.copyFromUtf8(this.errorMessage_);
        }

        private void setErrorMessage(String value) {
            if(value == null) {
                throw null;
            } else {
                this.errorMessage_ = value;
            }
        }

        private void clearErrorMessage() {
            this.errorMessage_ = getDefaultInstance().getErrorMessage();
        }

        public long getTimestamp() {
            return this.timestamp_;
        }

        private void setTimestamp(long value) {
            this.timestamp_ = value;
        }

        private void clearTimestamp() {
            this.timestamp_ = 0L;
        }

        public boolean hasCategory() {
            return this.category_ != null;
        }

        /**
         * Returns the shared empty default when unset; check hasCategory to tell "absent" from "empty".
         */
        public CategoryProto.Category getCategory() {
            // Never returns null, so callers can read fields without a null check.
            return this.category_ == null?CategoryProto.Category.getDefaultInstance():this.category_;
        }

        /**
         * Null throws; clearCategory is the way to remove the nested message.
         */
        private void setCategory(CategoryProto.Category value) {
            if(value == null) {
                throw null;
            } else {
                this.category_ = value;
            }
        }

        /**
         * After this hasCategory is false and field 5 is left out of writeTo.
         */
        private void clearCategory() {
            this.category_ = null;
        }

        /**
         * As in Category, scalars are written only when non-default.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if(this.status_ != 0) {
                output.writeInt32(1, this.status_);
            }

            if(this.errorCode_ != 0) {
                output.writeInt32(2, this.errorCode_);
            }

            if(!this.errorMessage_.isEmpty()) {
                output.writeString(3, this.getErrorMessage());
            }

            if(this.timestamp_ != 0L) {
                output.writeInt64(4, this.timestamp_);
            }

            // Presence, not content, decides: a set but all-default category still writes its tag
            // and a zero length, 2 bytes.
            if(this.category_ != null) {
                output.writeMessage(5, this.getCategory());
            }

        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if(this.status_ != 0) {
                    size += CodedOutputStream.computeInt32Size(1, this.status_);
                }

                if(this.errorCode_ != 0) {
                    size += CodedOutputStream.computeInt32Size(2, this.errorCode_);
                }

                if(!this.errorMessage_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(3, this.getErrorMessage());
                }

                if(this.timestamp_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(4, this.timestamp_);
                }

                if(this.category_ != null) {
                    // Costs tag + length varint + nested size; a nested category with only cateId
                    // "abc" costs 1 + 1 + 5 = 7 bytes.
                    size += CodedOutputStream.computeMessageSize(5, this.getCategory());
                }

                this.memoizedSerializedSize = size;
                return size;
            }
        }

        public static CategoryProto.CategoryResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (CategoryProto.CategoryResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CategoryProto.CategoryResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (CategoryProto.CategoryResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static CategoryProto.CategoryResp parseFrom(InputStream input) throws IOException {
            return (CategoryProto.CategoryResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CategoryProto.CategoryResp parseFrom(CodedInputStream input) throws IOException {
            return (CategoryProto.CategoryResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static CategoryProto.CategoryResp.Builder newBuilder() {
            return (CategoryProto.CategoryResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        public static CategoryProto.CategoryResp.Builder newBuilder(CategoryProto.CategoryResp prototype) {
            return (CategoryProto.CategoryResp.Builder)((CategoryProto.CategoryResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        public static CategoryProto.CategoryResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CategoryProto.CategoryResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new CategoryProto.CategoryResp();
                // Always non-null: neither message has required fields.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new CategoryProto.CategoryResp.Builder();
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    CategoryProto.CategoryResp other = (CategoryProto.CategoryResp)arg1;
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // The merge visitor keeps this one when other's is null, takes other's when
                    // this one is null, and merges the two field by field when both are set.
                    this.category_ = (CategoryProto.Category)visitor.visitMessage(this.category_, other.category_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // 8 = (1 << 3) | 0, status as a varint; 16 is errorCode, field 2.
                                if(tag == 8) {
                                    this.status_ = input.readInt32();
                                    continue;
                                }

                                if(tag == 16) {
                                    this.errorCode_ = input.readInt32();
                                    continue;
                                }

                                if(tag == 26) {
                                    this.errorMessage_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // 32 = (4 << 3) | 0, the timestamp.
                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // A nested category can occur more than once; repeated occurrences
                                // are merged, not replaced.
                                if(tag == 42) {
                                    CategoryProto.Category.Builder subBuilder = null;
                                    // The category read so far is turned into a builder before the
                                    // next occurrence overwrites the field.
                                    if(this.category_ != null) {
                                        subBuilder = this.category_.toBuilder();
                                    }

                                    this.category_ = input.readMessage(CategoryProto.Category.parser(), extensionRegistry);
                                    if(subBuilder != null) {
                                        // The new occurrence is merged over the earlier one: first
                                        // name "A" and uuid "u", then name "B", ends as name "B",
                                        // uuid "u".
                                        subBuilder.mergeFrom(this.category_);
                                        this.category_ = subBuilder.buildPartial();
                                    }
                                    continue;
                                }

                                // Unknown fields are skipped without being kept.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // Wrapped and given the partial message, as in Category's parse loop.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    // Lazy, double-checked creation of this class's own parser.
                    if(PARSER == null) {
                        synchronized(CategoryProto.CategoryResp.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }

            return DEFAULT_INSTANCE;
        }

        static {
            // Created and frozen at class load before any builder can use it.
            DEFAULT_INSTANCE = new CategoryProto.CategoryResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Same copy-before-write rule as Category.Builder.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<CategoryProto.CategoryResp, CategoryProto.CategoryResp.Builder> implements CategoryProto.CategoryRespOrBuilder {
            private Builder() {
                super(CategoryProto.CategoryResp.DEFAULT_INSTANCE);
            }

            public int getStatus() {
                return ((CategoryProto.CategoryResp)this.instance).getStatus();
            }

            public CategoryProto.CategoryResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).setStatus(value);
                return this;
            }

            public CategoryProto.CategoryResp.Builder clearStatus() {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((CategoryProto.CategoryResp)this.instance).getErrorCode();
            }

            public CategoryProto.CategoryResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).setErrorCode(value);
                return this;
            }

            public CategoryProto.CategoryResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((CategoryProto.CategoryResp)this.instance).getErrorMessage();
            }

            public ByteString getErrorMessageBytes() {
                return ((CategoryProto.CategoryResp)this.instance).getErrorMessageBytes();
            }

            public CategoryProto.CategoryResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).setErrorMessage(value);
                return this;
            }

            public CategoryProto.CategoryResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).clearErrorMessage();
                return this;
            }

            public long getTimestamp() {
                return ((CategoryProto.CategoryResp)this.instance).getTimestamp();
            }

            public CategoryProto.CategoryResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).setTimestamp(value);
                return this;
            }

            public CategoryProto.CategoryResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).clearTimestamp();
                return this;
            }

            public boolean hasCategory() {
                return ((CategoryProto.CategoryResp)this.instance).hasCategory();
            }

            public CategoryProto.Category getCategory() {
                return ((CategoryProto.CategoryResp)this.instance).getCategory();
            }

            /**
             * The message passed in is stored as the given reference; null throws
             * NullPointerException.
             */
            public CategoryProto.CategoryResp.Builder setCategory(CategoryProto.Category value) {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).setCategory(value);
                return this;
            }

            public CategoryProto.CategoryResp.Builder clearCategory() {
                this.copyOnWrite();
                ((CategoryProto.CategoryResp)this.instance).clearCategory();
                return this;
            }
        }
    }
}
