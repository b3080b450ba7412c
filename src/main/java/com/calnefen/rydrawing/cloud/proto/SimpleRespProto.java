/*
 * Holds four protobuf-lite message types for small cloud responses: three envelopes that share
 * status, error code, error message and timestamp, and Cluster, the per-item record. ClusterResp
 * carries Clusters as a repeated field, and SimpleClusterResp carries one as an optional
 * sub-message. Each message keeps its values in private fields. It writes and sizes a field only
 * when that field differs from its zero default, and it reads fields back by matching wire tags
 * inside dynamicMethod. Setters are private, so callers change values through each type's Builder,
 * which calls copyOnWrite before delegating. Parsing runs through a lazily created parser bound to
 * each type's immutable default instance.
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
 * Small cloud replies (proto3 lite): bare envelopes and the cluster list of changed notes (type 0) and categories (type 1).
 */
public final class SimpleRespProto {
    /**
     * The private constructor keeps the holder class from being instantiated; it only groups the
     * nested message types and their read interfaces.
     */
    private SimpleRespProto() {
    }

    /**
     * No message here declares extensions, so there is nothing to register, and any registry
     * passed in is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Shared read view of Cluster and Cluster.Builder, so code can inspect either a finished
     * message or one still being built through the same getters.
     */
    public interface ClusterOrBuilder extends MessageLiteOrBuilder {
        String getId();

        ByteString getIdBytes();

        String getUuid();

        ByteString getUuidBytes();

        String getParentUuid();

        ByteString getParentUuidBytes();

        int getType();

        long getSyncDate();

        boolean getDelFlag();
    }

    /**
     * One changed item: server id, uuid, parent uuid, type (0 note, 1 category), sync date and deletion flag.
     */
    public static final class Cluster extends GeneratedMessageLite<SimpleRespProto.Cluster, SimpleRespProto.Cluster.Builder> implements SimpleRespProto.ClusterOrBuilder {
        /**
         * These numbers are the field numbers on the wire. When parsing, each is combined with its
         * wire type into a tag as number shifted left three bits OR type: id (1, length-delimited
         * type 2) gives tag 10, and type (4, varint type 0) gives tag 32.
         */
        public static final int ID_FIELD_NUMBER = 1;
        public static final int UUID_FIELD_NUMBER = 2;
        public static final int PARENTUUID_FIELD_NUMBER = 3;
        public static final int TYPE_FIELD_NUMBER = 4;
        public static final int SYNCDATE_FIELD_NUMBER = 5;
        public static final int DELFLAG_FIELD_NUMBER = 6;
        /**
         * Frozen instance with every field at its default. It seeds every new Builder, is the
         * target template for parseFrom and newBuilder, and supplies the values the clear methods
         * restore.
         */
        private static final SimpleRespProto.Cluster DEFAULT_INSTANCE;
        /**
         * Created on first use inside GET_PARSER under the class lock. It is volatile so a thread
         * that sees the non-null reference also sees a fully constructed parser.
         */
        private static volatile Parser<SimpleRespProto.Cluster> PARSER;
        /**
         * The string fields start as "" rather than null, set in the constructor. This lets
         * writeTo, getSerializedSize and VISIT call isEmpty on them without null checks.
         */
        private String id_;
        private String uuid_;
        private String parentUuid_;
        /**
         * Holds whatever int the sender wrote; nothing in this class limits it to the two values
         * named in the type's doc comment.
         */
        private int type_;
        private long syncDate_;
        private boolean delFlag_;

        /**
         * Only the strings need explicit initialisation; the int, long and boolean fields already
         * start at Java's zero values, which are also the proto3 defaults that writeTo skips.
         */
        private Cluster() {
            this.id_ = "";
            this.uuid_ = "";
            this.parentUuid_ = "";
        }

        public String getId() {
            return this.id_;
        }

        /**
         * Encodes the current string to UTF-8 into a new ByteString on every call, so repeated
         * calls allocate each time. The byte length can exceed the character count: "é" is one
         * char but two bytes.
         */
        public ByteString getIdBytes() {
            return ByteString.copyFromUtf8(this.id_);
        }

        /**
         * throw null raises a NullPointerException, so a null never reaches id_ and the never-null
         * invariant that writeTo relies on holds. The setter is private and reached only through
         * Builder.setId after copyOnWrite.
         */
        private void setId(String value) {
            if(value == null) {
                throw null;
            } else {
                this.id_ = value;
            }
        }

        /**
         * Restores the default instance's id, which is "", the same value the constructor sets. An
         * empty id is then omitted by writeTo and reads back as "".
         */
        private void clearId() {
            this.id_ = getDefaultInstance().getId();
        }

        public String getUuid() {
            return this.uuid_;
        }

        public ByteString getUuidBytes() {
            return ByteString.copyFromUtf8(this.uuid_);
        }

        /**
         * Same null rule as setId: the NullPointerException fires before the field changes, so
         * uuid_ keeps its previous value.
         */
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

        public String getParentUuid() {
            return this.parentUuid_;
        }

        public ByteString getParentUuidBytes() {
            return ByteString.copyFromUtf8(this.parentUuid_);
        }

        /**
         * A null parent uuid is rejected like the other strings; an item with no parent must use
         * "" here, which writeTo then leaves out.
         */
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

        public int getType() {
            return this.type_;
        }

        /**
         * There is no range check. Negative values are accepted and, because int32 varints are
         * sign-extended, are written as ten varint bytes plus the tag byte.
         */
        private void setType(int value) {
            this.type_ = value;
        }

        /**
         * Zero is the proto3 default, so a cleared type is not written at all, and a reader cannot
         * tell a cleared type from one explicitly set to 0.
         */
        private void clearType() {
            this.type_ = 0;
        }

        public long getSyncDate() {
            return this.syncDate_;
        }

        /**
         * Any long is accepted; only 0 is treated as unset, and a 0 sync date is dropped by
         * writeTo and read back as 0.
         */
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
         * Only true is ever written, so clearing the flag and setting it to false produce
         * identical bytes.
         */
        private void setDelFlag(boolean value) {
            this.delFlag_ = value;
        }

        private void clearDelFlag() {
            this.delFlag_ = false;
        }

        /**
         * Writes fields in ascending number order and skips each one still at its default, so an
         * all-default Cluster writes zero bytes. Each condition here must match the one in
         * getSerializedSize, because an enclosing message writes that size as the length prefix
         * before calling this method.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if(!this.id_.isEmpty()) {
                output.writeString(1, this.getId());
            }

            if(!this.uuid_.isEmpty()) {
                output.writeString(2, this.getUuid());
            }

            if(!this.parentUuid_.isEmpty()) {
                output.writeString(3, this.getParentUuid());
            }

            // A type of 0 is left out and reads back as 0 anyway; any other value costs one tag
            // byte plus its varint.
            if(this.type_ != 0) {
                output.writeInt32(4, this.type_);
            }

            if(this.syncDate_ != 0L) {
                output.writeInt64(5, this.syncDate_);
            }

            // A true flag is written as tag 48 followed by the single byte 1, two bytes in all.
            if(this.delFlag_) {
                output.writeBool(6, this.delFlag_);
            }

        }

        /**
         * Caches the result in memoizedSerializedSize, which holds -1 until the first computation;
         * later calls return the cached number without rescanning fields. For example, a Cluster
         * with only id "abc" costs 1 tag byte, 1 length byte and 3 data bytes, so 5.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if(!this.id_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(1, this.getId());
                }

                if(!this.uuid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(2, this.getUuid());
                }

                if(!this.parentUuid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(3, this.getParentUuid());
                }

                if(this.type_ != 0) {
                    // Tag byte plus varint: type 1 costs 2 bytes, while type 300 costs 3, because
                    // 300 needs two seven-bit groups.
                    size += CodedOutputStream.computeInt32Size(4, this.type_);
                }

                if(this.syncDate_ != 0L) {
                    // A sync date of 1,000,000,000,000 fits in 40 bits, which is six seven-bit
                    // groups, so with the tag byte it adds 7.
                    size += CodedOutputStream.computeInt64Size(5, this.syncDate_);
                }

                if(this.delFlag_) {
                    size += CodedOutputStream.computeBoolSize(6, this.delFlag_);
                }

                // From here on the cached size is returned as is, so the sized fields must not
                // change after this point or a later writer would use a stale length prefix.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Each parseFrom overload fills a fresh instance from DEFAULT_INSTANCE through
         * MERGE_FROM_STREAM. Empty input has no tags, so it yields a message with every field at
         * its default. Unknown fields are dropped rather than kept.
         */
        public static SimpleRespProto.Cluster parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.Cluster)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.Cluster parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.Cluster)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        /**
         * Reads the stream to its end with no length prefix, so the stream must contain exactly
         * one Cluster.
         */
        public static SimpleRespProto.Cluster parseFrom(InputStream input) throws IOException {
            return (SimpleRespProto.Cluster)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SimpleRespProto.Cluster parseFrom(CodedInputStream input) throws IOException {
            return (SimpleRespProto.Cluster)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        /**
         * The builder starts from a copy of the default instance, so every field begins at "", 0
         * or false.
         */
        public static SimpleRespProto.Cluster.Builder newBuilder() {
            return (SimpleRespProto.Cluster.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Merges the prototype into a default-valued builder. Under the VISIT rules only the
         * prototype's non-default fields are taken, which here amounts to copying it, since the
         * builder starts with nothing set.
         */
        public static SimpleRespProto.Cluster.Builder newBuilder(SimpleRespProto.Cluster prototype) {
            return (SimpleRespProto.Cluster.Builder)((SimpleRespProto.Cluster.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Returns the shared frozen instance itself, which the clear methods, builders and parsers
         * all rely on, so it must never be mutated.
         */
        public static SimpleRespProto.Cluster getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Goes through GET_PARSER in dynamicMethod, so the first call anywhere creates the parser
         * and later calls reuse it.
         */
        public static Parser<SimpleRespProto.Cluster> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * GeneratedMessageLite calls this single dispatch point for each lifecycle step. Cases
         * that produce a value return at once. MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE break
         * out and reach the shared return of DEFAULT_INSTANCE at the end.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // Supplies the blank mutable instance that parsing fills and that copyOnWrite
                // copies into.
                case NEW_MUTABLE_INSTANCE:
                    return new SimpleRespProto.Cluster();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Cluster holds no list or nested message, so there is nothing to freeze beyond
                // the object itself.
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new SimpleRespProto.Cluster.Builder();
                // For each field it passes whether this and the other message hold a non-default
                // value. With the merge visitor, the other's value replaces this one only when the
                // other's flag is true. For example, if this has uuid "u1" and the other has "",
                // the result keeps "u1"; if the other has "u2", the result becomes "u2".
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    SimpleRespProto.Cluster other = (SimpleRespProto.Cluster)arg1;
                    this.id_ = visitor.visitString(!this.id_.isEmpty(), this.id_, !other.id_.isEmpty(), other.id_);
                    this.uuid_ = visitor.visitString(!this.uuid_.isEmpty(), this.uuid_, !other.uuid_.isEmpty(), other.uuid_);
                    this.parentUuid_ = visitor.visitString(!this.parentUuid_.isEmpty(), this.parentUuid_, !other.parentUuid_.isEmpty(), other.parentUuid_);
                    this.type_ = visitor.visitInt(this.type_ != 0, this.type_, other.type_ != 0, other.type_);
                    this.syncDate_ = visitor.visitLong(this.syncDate_ != 0L, this.syncDate_, other.syncDate_ != 0L, other.syncDate_);
                    // The flag's value doubles as its presence test, so merging in a message whose
                    // delFlag is false never clears a true one.
                    this.delFlag_ = visitor.visitBoolean(this.delFlag_, this.delFlag_, other.delFlag_, other.delFlag_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                // Reads tag by tag until end of input. A repeated scalar tag simply overwrites, so
                // the last occurrence wins: field 1 = "a" followed by field 1 = "b" leaves id "b".
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            // readTag returns 0 at end of input. That skips every branch and falls
                            // through to done = true, ending the loop.
                            if(tag != 0) {
                                // Tag 10 is field 1 with wire type 2, a length-delimited string.
                                if(tag == 10) {
                                    // readStringRequireUtf8 throws InvalidProtocolBufferException
                                    // on malformed UTF-8, which the catch below rewraps.
                                    this.id_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                if(tag == 18) {
                                    this.uuid_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                if(tag == 26) {
                                    this.parentUuid_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 32 is field 4 with wire type 0, a varint; tags 40 and 48
                                // below are fields 5 and 6, also varints.
                                if(tag == 32) {
                                    this.type_ = input.readInt32();
                                    continue;
                                }

                                if(tag == 40) {
                                    this.syncDate_ = input.readInt64();
                                    continue;
                                }

                                if(tag == 48) {
                                    this.delFlag_ = input.readBool();
                                    continue;
                                }

                                // Unrecognised tags are skipped and discarded, so re-serializing a
                                // parsed Cluster loses them. skipField returns false for an
                                // end-group tag, which also ends the loop.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // dynamicMethod declares no checked exceptions, so the parse error is
                            // carried out in a RuntimeException. setUnfinishedMessage attaches the
                            // partly filled message to it.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Low-level I/O failures are converted to
                            // InvalidProtocolBufferException with the same message, so both kinds
                            // of failure leave in one shape.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // No work is needed here; the break reaches the trailing return of
                // DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Double-checked locking: the outer test avoids taking the lock once the parser
                // exists, and the inner test ensures that only one parser is built when two
                // threads race on first use.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(SimpleRespProto.Cluster.class) {
                            if(PARSER == null) {
                                // The parser makes each new message from DEFAULT_INSTANCE, which
                                // the static block has already created.
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                default:
                    // Any operation not listed above is refused with
                    // UnsupportedOperationException.
                    throw new UnsupportedOperationException();
            }

            return DEFAULT_INSTANCE;
        }

        static {
            // This must run before any Builder or parser is created, since both read
            // DEFAULT_INSTANCE. makeImmutable then freezes the instance so it can be shared.
            DEFAULT_INSTANCE = new SimpleRespProto.Cluster();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Wraps a mutable Cluster held in instance. Each setter calls copyOnWrite first, so a
         * message already returned by build() is copied rather than changed by later setter calls.
         * Getters read the current instance directly.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<SimpleRespProto.Cluster, SimpleRespProto.Cluster.Builder> implements SimpleRespProto.ClusterOrBuilder {
            private Builder() {
                // The builder starts on the default instance; the first setter's copyOnWrite
                // replaces it with a private mutable copy.
                super(SimpleRespProto.Cluster.DEFAULT_INSTANCE);
            }

            public String getId() {
                return ((SimpleRespProto.Cluster)this.instance).getId();
            }

            public ByteString getIdBytes() {
                return ((SimpleRespProto.Cluster)this.instance).getIdBytes();
            }

            /**
             * Returns this so calls can be chained. A null value fails in the private setter after
             * the copy has been made, leaving the old id in place.
             */
            public SimpleRespProto.Cluster.Builder setId(String value) {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).setId(value);
                return this;
            }

            /**
             * Resets id to "", so the built Cluster omits field 1.
             */
            public SimpleRespProto.Cluster.Builder clearId() {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).clearId();
                return this;
            }

            public String getUuid() {
                return ((SimpleRespProto.Cluster)this.instance).getUuid();
            }

            public ByteString getUuidBytes() {
                return ((SimpleRespProto.Cluster)this.instance).getUuidBytes();
            }

            public SimpleRespProto.Cluster.Builder setUuid(String value) {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).setUuid(value);
                return this;
            }

            public SimpleRespProto.Cluster.Builder clearUuid() {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).clearUuid();
                return this;
            }

            public String getParentUuid() {
                return ((SimpleRespProto.Cluster)this.instance).getParentUuid();
            }

            public ByteString getParentUuidBytes() {
                return ((SimpleRespProto.Cluster)this.instance).getParentUuidBytes();
            }

            public SimpleRespProto.Cluster.Builder setParentUuid(String value) {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).setParentUuid(value);
                return this;
            }

            public SimpleRespProto.Cluster.Builder clearParentUuid() {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).clearParentUuid();
                return this;
            }

            public int getType() {
                return ((SimpleRespProto.Cluster)this.instance).getType();
            }

            /**
             * Accepts any int, including negatives; nothing here checks it against the type codes
             * in the class doc.
             */
            public SimpleRespProto.Cluster.Builder setType(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).setType(value);
                return this;
            }

            public SimpleRespProto.Cluster.Builder clearType() {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).clearType();
                return this;
            }

            public long getSyncDate() {
                return ((SimpleRespProto.Cluster)this.instance).getSyncDate();
            }

            /**
             * A value of 0 behaves like clearSyncDate, since both are left out of the encoding.
             */
            public SimpleRespProto.Cluster.Builder setSyncDate(long value) {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).setSyncDate(value);
                return this;
            }

            public SimpleRespProto.Cluster.Builder clearSyncDate() {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).clearSyncDate();
                return this;
            }

            public boolean getDelFlag() {
                return ((SimpleRespProto.Cluster)this.instance).getDelFlag();
            }

            /**
             * Setting false is equivalent to clearDelFlag on the wire, and a later merge of such a
             * message will not reset a true flag elsewhere.
             */
            public SimpleRespProto.Cluster.Builder setDelFlag(boolean value) {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).setDelFlag(value);
                return this;
            }

            public SimpleRespProto.Cluster.Builder clearDelFlag() {
                this.copyOnWrite();
                ((SimpleRespProto.Cluster)this.instance).clearDelFlag();
                return this;
            }
        }
    }

    /**
     * Read view of SimpleResp and its Builder. The same four envelope fields use the same numbers
     * in ClusterResp and SimpleClusterResp, so the envelope part of any of the three decodes
     * identically under any of them.
     */
    public interface SimpleRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();
    }

    /**
     * Envelope without a payload.
     */
    public static final class SimpleResp extends GeneratedMessageLite<SimpleRespProto.SimpleResp, SimpleRespProto.SimpleResp.Builder> implements SimpleRespProto.SimpleRespOrBuilder {
        /**
         * On the wire these become tags 8 and 16 (varints), 26 (length-delimited string) and 32
         * (varint).
         */
        public static final int STATUS_FIELD_NUMBER = 1;
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Frozen all-default template, used in the same way as Cluster's: it seeds builders and
         * parsers and supplies clear values.
         */
        private static final SimpleRespProto.SimpleResp DEFAULT_INSTANCE;
        private static volatile Parser<SimpleRespProto.SimpleResp> PARSER;
        /**
         * Status and error code default to 0 and are not written when 0, so a reader cannot tell
         * an explicit 0 from an absent field.
         */
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        private long timestamp_;

        /**
         * Only the message string needs setting up; "" keeps it non-null for isEmpty checks.
         */
        private SimpleResp() {
            this.errorMessage_ = "";
        }

        public int getStatus() {
            return this.status_;
        }

        /**
         * Any int is stored unchecked; this class gives no meaning to status values.
         */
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

        /**
         * A fresh UTF-8 copy on each call, so a multi-byte message has more bytes than chars.
         */
        public ByteString getErrorMessageBytes() {
            return ByteString.copyFromUtf8(this.errorMessage_);
        }

        /**
         * Rejects null with a NullPointerException before assignment, keeping errorMessage_
         * non-null.
         */
        private void setErrorMessage(String value) {
            if(value == null) {
                throw null;
            } else {
                this.errorMessage_ = value;
            }
        }

        /**
         * Restores "", after which field 3 is no longer written.
         */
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

        /**
         * Writes status, error code, message and timestamp in that order, each only when
         * non-default, so an all-default SimpleResp encodes to zero bytes.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if(this.status_ != 0) {
                output.writeInt32(1, this.status_);
            }

            if(this.errorCode_ != 0) {
                // A negative error code is sign-extended to a ten-byte varint, so it costs 11
                // bytes with its tag.
                output.writeInt32(2, this.errorCode_);
            }

            if(!this.errorMessage_.isEmpty()) {
                output.writeString(3, this.getErrorMessage());
            }

            if(this.timestamp_ != 0L) {
                output.writeInt64(4, this.timestamp_);
            }

        }

        /**
         * Same -1 cache rule as Cluster. For example, status 1 with message "ok" gives 1 tag + 1
         * varint = 2, plus 1 tag + 1 length + 2 bytes = 4, a total of 6.
         */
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

                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Bytes of a ClusterResp or SimpleClusterResp also parse here: the shared envelope fields
         * fill in, and field 5 is skipped as unknown.
         */
        public static SimpleRespProto.SimpleResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.SimpleResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.SimpleResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.SimpleResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.SimpleResp parseFrom(InputStream input) throws IOException {
            return (SimpleRespProto.SimpleResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SimpleRespProto.SimpleResp parseFrom(CodedInputStream input) throws IOException {
            return (SimpleRespProto.SimpleResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        /**
         * A new builder begins with every envelope field at its default.
         */
        public static SimpleRespProto.SimpleResp.Builder newBuilder() {
            return (SimpleRespProto.SimpleResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies the prototype's non-default fields into a fresh builder through the merge
         * visitor.
         */
        public static SimpleRespProto.SimpleResp.Builder newBuilder(SimpleRespProto.SimpleResp prototype) {
            return (SimpleRespProto.SimpleResp.Builder)((SimpleRespProto.SimpleResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        public static SimpleRespProto.SimpleResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<SimpleRespProto.SimpleResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Same dispatch as Cluster's: early returns for value-producing operations, and a shared
         * trailing return for the two cases that break.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SimpleRespProto.SimpleResp();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // No collection or sub-message to freeze.
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new SimpleRespProto.SimpleResp.Builder();
                // Merges field by field; the other message overrides only where it holds a
                // non-zero or non-empty value. For example, merging status 2 into status 1 gives
                // 2, while merging status 0 keeps 1.
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    SimpleRespProto.SimpleResp other = (SimpleRespProto.SimpleResp)arg1;
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                // Recognises tags 8, 16, 26 and 32; field 5 (tag 42) from the larger envelopes
                // reaches skipField and is discarded.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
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

                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // Skipping keeps parsing going past unknown fields; only an
                                // end-group tag returns false and stops the loop.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // The same checked-to-unchecked wrapping as in Cluster, with the
                            // partial message attached.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                case GET_DEFAULT_INSTANCE:
                    break;
                // Lazy, once-only parser creation guarded by the class lock and the volatile
                // field.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(SimpleRespProto.SimpleResp.class) {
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
            // The default must exist before the Builder constructor or parser can use it; freezing
            // it makes it safe to hand out from getDefaultInstance.
            DEFAULT_INSTANCE = new SimpleRespProto.SimpleResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * The builder mutates a private copy of the message through copyOnWrite; each setter and
         * clear returns this for chaining.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<SimpleRespProto.SimpleResp, SimpleRespProto.SimpleResp.Builder> implements SimpleRespProto.SimpleRespOrBuilder {
            private Builder() {
                super(SimpleRespProto.SimpleResp.DEFAULT_INSTANCE);
            }

            public int getStatus() {
                return ((SimpleRespProto.SimpleResp)this.instance).getStatus();
            }

            /**
             * Stores any int; a status of 0 is indistinguishable on the wire from no status.
             */
            public SimpleRespProto.SimpleResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).setStatus(value);
                return this;
            }

            public SimpleRespProto.SimpleResp.Builder clearStatus() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((SimpleRespProto.SimpleResp)this.instance).getErrorCode();
            }

            public SimpleRespProto.SimpleResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).setErrorCode(value);
                return this;
            }

            public SimpleRespProto.SimpleResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((SimpleRespProto.SimpleResp)this.instance).getErrorMessage();
            }

            public ByteString getErrorMessageBytes() {
                return ((SimpleRespProto.SimpleResp)this.instance).getErrorMessageBytes();
            }

            /**
             * Null fails with a NullPointerException in the private setter, leaving the earlier
             * message in place.
             */
            public SimpleRespProto.SimpleResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).setErrorMessage(value);
                return this;
            }

            public SimpleRespProto.SimpleResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).clearErrorMessage();
                return this;
            }

            public long getTimestamp() {
                return ((SimpleRespProto.SimpleResp)this.instance).getTimestamp();
            }

            /**
             * A timestamp of 0 is not written and reads back as 0.
             */
            public SimpleRespProto.SimpleResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).setTimestamp(value);
                return this;
            }

            public SimpleRespProto.SimpleResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleResp)this.instance).clearTimestamp();
                return this;
            }
        }
    }

    /**
     * Read view of ClusterResp: the four envelope fields plus list access to the carried Clusters.
     */
    public interface ClusterRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();

        List<SimpleRespProto.Cluster> getClusterList();

        SimpleRespProto.Cluster getCluster(int index);

        int getClusterCount();
    }

    /**
     * Every item changed after the requested sync date; timestamp becomes the next global sync date.
     */
    public static final class ClusterResp extends GeneratedMessageLite<SimpleRespProto.ClusterResp, SimpleRespProto.ClusterResp.Builder> implements SimpleRespProto.ClusterRespOrBuilder {
        public static final int STATUS_FIELD_NUMBER = 1;
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Field 5 with wire type 2 gives tag 42; each list element is written as its own tag-42
         * entry.
         */
        public static final int CLUSTER_FIELD_NUMBER = 5;
        private static final SimpleRespProto.ClusterResp DEFAULT_INSTANCE;
        private static volatile Parser<SimpleRespProto.ClusterResp> PARSER;
        private int bitField0_;
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        private long timestamp_;
        /**
         * Starts as the shared empty immutable list, is swapped for a modifiable copy before the
         * first add, and is frozen again by MAKE_IMMUTABLE.
         */
        private Internal.ProtobufList<SimpleRespProto.Cluster> cluster_;

        private ClusterResp() {
            this.errorMessage_ = "";
            // emptyProtobufList returns a shared unmodifiable list, which is why every add path
            // copies first.
            this.cluster_ = emptyProtobufList();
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

        /**
         * Returns the backing list itself, not a copy; the Builder's getter wraps it as
         * unmodifiable.
         */
        public List<SimpleRespProto.Cluster> getClusterList() {
            return this.cluster_;
        }

        public int getClusterCount() {
            return this.cluster_.size();
        }

        /**
         * Delegates to List.get, so an index outside 0 to count-1 throws
         * IndexOutOfBoundsException.
         */
        public SimpleRespProto.Cluster getCluster(int index) {
            return (SimpleRespProto.Cluster)this.cluster_.get(index);
        }

        /**
         * Replaces an unmodifiable list, such as the shared empty one, with a modifiable copy, so
         * an add never touches the default instance's list.
         */
        private void ensureClusterIsMutable() {
            if(!this.cluster_.isModifiable()) {
                this.cluster_ = mutableCopy(this.cluster_);
            }

        }

        /**
         * Null is rejected before the list is touched. Elements keep insertion order, which is
         * also the order writeTo emits.
         */
        private void addCluster(SimpleRespProto.Cluster value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureClusterIsMutable();
                this.cluster_.add(value);
            }
        }

        /**
         * Swaps in the shared empty list rather than clearing in place, so the next add copies
         * again.
         */
        private void clearCluster() {
            this.cluster_ = emptyProtobufList();
        }

        /**
         * Writes the envelope fields first and then one length-prefixed tag-42 entry per cluster
         * in list order. An empty list writes nothing for field 5.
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

            // Each element goes out as a nested message: a tag, a varint length from the element's
            // getSerializedSize, then its bytes.
            for(int i = 0; i < this.cluster_.size(); ++i) {
                output.writeMessage(5, this.cluster_.get(i));
            }

        }

        /**
         * Sums the envelope fields and, for each cluster, one tag byte, a length varint and the
         * cluster's own size. For example, two clusters each holding only id "abc" (5 bytes) add 1
         * + 1 + 5 = 7 each, 14 in total.
         */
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

                for(int i = 0; i < this.cluster_.size(); ++i) {
                    // computeMessageSize asks each Cluster for its size, which that Cluster caches
                    // in turn.
                    size += CodedOutputStream.computeMessageSize(5, this.cluster_.get(i));
                }

                this.memoizedSerializedSize = size;
                return size;
            }
        }

        public static SimpleRespProto.ClusterResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.ClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.ClusterResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.ClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.ClusterResp parseFrom(InputStream input) throws IOException {
            return (SimpleRespProto.ClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SimpleRespProto.ClusterResp parseFrom(CodedInputStream input) throws IOException {
            return (SimpleRespProto.ClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        /**
         * A new builder starts with an empty cluster list and default envelope fields.
         */
        public static SimpleRespProto.ClusterResp.Builder newBuilder() {
            return (SimpleRespProto.ClusterResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Merging the prototype appends its clusters to the builder's empty list, so the copy
         * keeps their order.
         */
        public static SimpleRespProto.ClusterResp.Builder newBuilder(SimpleRespProto.ClusterResp prototype) {
            return (SimpleRespProto.ClusterResp.Builder)((SimpleRespProto.ClusterResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        public static SimpleRespProto.ClusterResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<SimpleRespProto.ClusterResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Same dispatch scheme as the other messages, plus list handling in MAKE_IMMUTABLE, VISIT
         * and the tag-42 branch.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SimpleRespProto.ClusterResp();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes the list so later adds must go through ensureClusterIsMutable or the
                // parse loop's copy step.
                case MAKE_IMMUTABLE:
                    this.cluster_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new SimpleRespProto.ClusterResp.Builder();
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    SimpleRespProto.ClusterResp other = (SimpleRespProto.ClusterResp)arg1;
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // With the merge visitor, the other message's clusters are appended after this
                    // one's, so merging lists of 2 and 3 gives 5 in that order.
                    this.cluster_ = visitor.visitList(this.cluster_, other.cluster_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= other.bitField0_;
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
                                if(tag == 8) {
                                    this.status_ = input.readInt32();
                                    continue;
                                }

                                if(tag == 16) {
                                    this.errorCode_ = input.readInt32();
                                    continue;
                                }

                                // Tag 26 is field 3, the UTF-8 error message; invalid UTF-8 fails
                                // the parse.
                                if(tag == 26) {
                                    this.errorMessage_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // Every tag-42 entry appends one Cluster, so N entries give a list
                                // of size N in wire order. An entry of length 0 still adds a
                                // default Cluster.
                                if(tag == 42) {
                                    // The constructor's list is the shared empty one, so it must
                                    // be copied before the first append.
                                    if(!this.cluster_.isModifiable()) {
                                        this.cluster_ = mutableCopy(this.cluster_);
                                    }

                                    // readMessage reads the length prefix and parses exactly that
                                    // many bytes with Cluster's own parser before returning to
                                    // this loop.
                                    this.cluster_.add(input.readMessage(SimpleRespProto.Cluster.parser(), extensionRegistry));
                                    continue;
                                }

                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(SimpleRespProto.ClusterResp.class) {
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
            // The default must exist before any builder or parser; makeImmutable also freezes its
            // empty list through MAKE_IMMUTABLE.
            DEFAULT_INSTANCE = new SimpleRespProto.ClusterResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder over a private ClusterResp copy. Setters and addCluster call copyOnWrite first,
         * so previously built messages keep their own lists.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<SimpleRespProto.ClusterResp, SimpleRespProto.ClusterResp.Builder> implements SimpleRespProto.ClusterRespOrBuilder {
            private Builder() {
                super(SimpleRespProto.ClusterResp.DEFAULT_INSTANCE);
            }

            public int getStatus() {
                return ((SimpleRespProto.ClusterResp)this.instance).getStatus();
            }

            public SimpleRespProto.ClusterResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).setStatus(value);
                return this;
            }

            public SimpleRespProto.ClusterResp.Builder clearStatus() {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((SimpleRespProto.ClusterResp)this.instance).getErrorCode();
            }

            public SimpleRespProto.ClusterResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).setErrorCode(value);
                return this;
            }

            public SimpleRespProto.ClusterResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((SimpleRespProto.ClusterResp)this.instance).getErrorMessage();
            }

            public ByteString getErrorMessageBytes() {
                return ((SimpleRespProto.ClusterResp)this.instance).getErrorMessageBytes();
            }

            public SimpleRespProto.ClusterResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).setErrorMessage(value);
                return this;
            }

            public SimpleRespProto.ClusterResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).clearErrorMessage();
                return this;
            }

            public long getTimestamp() {
                return ((SimpleRespProto.ClusterResp)this.instance).getTimestamp();
            }

            public SimpleRespProto.ClusterResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).setTimestamp(value);
                return this;
            }

            public SimpleRespProto.ClusterResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).clearTimestamp();
                return this;
            }

            /**
             * The unmodifiable view stops callers from adding through the list and bypassing
             * copyOnWrite. It is a live view, so it reflects later builder changes.
             */
            public List<SimpleRespProto.Cluster> getClusterList() {
                return Collections.unmodifiableList(((SimpleRespProto.ClusterResp)this.instance).getClusterList());
            }

            public int getClusterCount() {
                return ((SimpleRespProto.ClusterResp)this.instance).getClusterCount();
            }

            /**
             * Reads from the current instance; an invalid index throws IndexOutOfBoundsException.
             */
            public SimpleRespProto.Cluster getCluster(int index) {
                return ((SimpleRespProto.ClusterResp)this.instance).getCluster(index);
            }

            /**
             * Appends one cluster after copyOnWrite; a null is rejected by the private addCluster
             * with a NullPointerException.
             */
            public SimpleRespProto.ClusterResp.Builder addCluster(SimpleRespProto.Cluster value) {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).addCluster(value);
                return this;
            }

            /**
             * Replaces the list with the shared empty one; the built message then writes no field
             * 5.
             */
            public SimpleRespProto.ClusterResp.Builder clearCluster() {
                this.copyOnWrite();
                ((SimpleRespProto.ClusterResp)this.instance).clearCluster();
                return this;
            }
        }
    }

    /**
     * Read view of SimpleClusterResp: envelope fields plus one optional Cluster, whose presence
     * hasCluster reports separately from its contents.
     */
    public interface SimpleClusterRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();

        boolean hasCluster();

        SimpleRespProto.Cluster getCluster();
    }

    /**
     * Envelope with one cluster, e.g. the note created by a copy.
     */
    public static final class SimpleClusterResp extends GeneratedMessageLite<SimpleRespProto.SimpleClusterResp, SimpleRespProto.SimpleClusterResp.Builder> implements SimpleRespProto.SimpleClusterRespOrBuilder {
        public static final int STATUS_FIELD_NUMBER = 1;
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Field 5 holds a nested Cluster, written under tag 42 like ClusterResp's list entries but
         * appearing at most once on output.
         */
        public static final int CLUSTER_FIELD_NUMBER = 5;
        private static final SimpleRespProto.SimpleClusterResp DEFAULT_INSTANCE;
        private static volatile Parser<SimpleRespProto.SimpleClusterResp> PARSER;
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        private long timestamp_;
        /**
         * null means no cluster. The constructor leaves it unset, so new instances start without
         * one, unlike the scalar fields, which have no "absent" state.
         */
        private SimpleRespProto.Cluster cluster_;

        private SimpleClusterResp() {
            // Only the error message needs an explicit "" to stay non-null; cluster_ is
            // deliberately left null.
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

        /**
         * True after setCluster or after parsing input that contained field 5, even when that
         * cluster had every field at its default.
         */
        public boolean hasCluster() {
            return this.cluster_ != null;
        }

        /**
         * Returns the shared empty default when unset; check hasCluster to tell "absent" from "empty".
         */
        public SimpleRespProto.Cluster getCluster() {
            return this.cluster_ == null?SimpleRespProto.Cluster.getDefaultInstance():this.cluster_;
        }

        /**
         * Replaces any existing cluster outright rather than merging into it; null is rejected
         * with a NullPointerException.
         */
        private void setCluster(SimpleRespProto.Cluster value) {
            if(value == null) {
                throw null;
            } else {
                this.cluster_ = value;
            }
        }

        /**
         * Setting null makes hasCluster false and getCluster fall back to the shared default, and
         * writeTo then omits field 5.
         */
        private void clearCluster() {
            this.cluster_ = null;
        }

        /**
         * Writes the envelope fields in number order, then the cluster if one is set.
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

            // The test is presence, not content: an all-default cluster is still written as tag 42
            // plus length 0, two bytes, so hasCluster survives a round trip.
            if(this.cluster_ != null) {
                output.writeMessage(5, this.getCluster());
            }

        }

        /**
         * Mirrors writeTo's conditions. For example, status 1 plus an empty cluster gives 2 + 2 =
         * 4 bytes.
         */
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

                if(this.cluster_ != null) {
                    size += CodedOutputStream.computeMessageSize(5, this.getCluster());
                }

                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Parsing fills the envelope fields and, if field 5 appears, the cluster; input without
         * field 5 leaves hasCluster false.
         */
        public static SimpleRespProto.SimpleClusterResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.SimpleClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.SimpleClusterResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (SimpleRespProto.SimpleClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SimpleRespProto.SimpleClusterResp parseFrom(InputStream input) throws IOException {
            return (SimpleRespProto.SimpleClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SimpleRespProto.SimpleClusterResp parseFrom(CodedInputStream input) throws IOException {
            return (SimpleRespProto.SimpleClusterResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        /**
         * A new builder has no cluster set and every envelope field at its default.
         */
        public static SimpleRespProto.SimpleClusterResp.Builder newBuilder() {
            return (SimpleRespProto.SimpleClusterResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        public static SimpleRespProto.SimpleClusterResp.Builder newBuilder(SimpleRespProto.SimpleClusterResp prototype) {
            return (SimpleRespProto.SimpleClusterResp.Builder)((SimpleRespProto.SimpleClusterResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        public static SimpleRespProto.SimpleClusterResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<SimpleRespProto.SimpleClusterResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SimpleRespProto.SimpleClusterResp();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // The nested Cluster is its own immutable message, so there is nothing further to
                // freeze here.
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new SimpleRespProto.SimpleClusterResp.Builder();
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    SimpleRespProto.SimpleClusterResp other = (SimpleRespProto.SimpleClusterResp)arg1;
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // With the merge visitor, if both sides hold a cluster, the other's
                    // non-default fields are merged into this one's; if only one side holds a
                    // cluster, that cluster is kept.
                    this.cluster_ = (SimpleRespProto.Cluster)visitor.visitMessage(this.cluster_, other.cluster_);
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

                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // A second field-5 entry merges into the first instead of
                                // replacing it. For example, first id "a" with uuid "u1", then
                                // only uuid "u2", gives id "a" and uuid "u2".
                                if(tag == 42) {
                                    SimpleRespProto.Cluster.Builder subBuilder = null;
                                    // Captures the earlier cluster before the field is overwritten
                                    // by the next read.
                                    if(this.cluster_ != null) {
                                        subBuilder = this.cluster_.toBuilder();
                                    }

                                    // Parses the new occurrence on its own, bounded by its length
                                    // prefix.
                                    this.cluster_ = input.readMessage(SimpleRespProto.Cluster.parser(), extensionRegistry);
                                    if(subBuilder != null) {
                                        subBuilder.mergeFrom(this.cluster_);
                                        // buildPartial yields the merged Cluster without
                                        // completeness checks; it becomes the stored cluster.
                                        this.cluster_ = subBuilder.buildPartial();
                                    }
                                    continue;
                                }

                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                case GET_DEFAULT_INSTANCE:
                    break;
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(SimpleRespProto.SimpleClusterResp.class) {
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
            // The default starts with no cluster, so getDefaultInstance().hasCluster() is false.
            DEFAULT_INSTANCE = new SimpleRespProto.SimpleClusterResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder over a private SimpleClusterResp copy; each mutator calls copyOnWrite before
         * delegating.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<SimpleRespProto.SimpleClusterResp, SimpleRespProto.SimpleClusterResp.Builder> implements SimpleRespProto.SimpleClusterRespOrBuilder {
            private Builder() {
                super(SimpleRespProto.SimpleClusterResp.DEFAULT_INSTANCE);
            }

            public int getStatus() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).getStatus();
            }

            public SimpleRespProto.SimpleClusterResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).setStatus(value);
                return this;
            }

            public SimpleRespProto.SimpleClusterResp.Builder clearStatus() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).getErrorCode();
            }

            public SimpleRespProto.SimpleClusterResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).setErrorCode(value);
                return this;
            }

            public SimpleRespProto.SimpleClusterResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).getErrorMessage();
            }

            public ByteString getErrorMessageBytes() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).getErrorMessageBytes();
            }

            public SimpleRespProto.SimpleClusterResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).setErrorMessage(value);
                return this;
            }

            public SimpleRespProto.SimpleClusterResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).clearErrorMessage();
                return this;
            }

            public long getTimestamp() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).getTimestamp();
            }

            public SimpleRespProto.SimpleClusterResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).setTimestamp(value);
                return this;
            }

            public SimpleRespProto.SimpleClusterResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).clearTimestamp();
                return this;
            }

            /**
             * Reports presence on the builder's current instance, so it turns true right after
             * setCluster.
             */
            public boolean hasCluster() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).hasCluster();
            }

            public SimpleRespProto.Cluster getCluster() {
                return ((SimpleRespProto.SimpleClusterResp)this.instance).getCluster();
            }

            /**
             * Stores the given cluster as is, replacing any earlier one; null fails in the private
             * setter after the copy.
             */
            public SimpleRespProto.SimpleClusterResp.Builder setCluster(SimpleRespProto.Cluster value) {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).setCluster(value);
                return this;
            }

            /**
             * Removes the cluster so the built message has hasCluster false and writes no field 5.
             */
            public SimpleRespProto.SimpleClusterResp.Builder clearCluster() {
                this.copyOnWrite();
                ((SimpleRespProto.SimpleClusterResp)this.instance).clearCluster();
                return this;
            }
        }
    }
}
