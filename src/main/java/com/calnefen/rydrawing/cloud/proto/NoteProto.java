/*
 * Defines protobuf-lite message types for notes, their Draw entries and categories, plus
 * reply-style messages that add status, error code, error message and timestamp fields. Note is
 * the central record. It nests one optional SimpleCategory and a repeated list of Draw. NoteMetas,
 * NotesResp and NoteResp carry one or many Note values, and DrawsResp carries Draw values. Every
 * message keeps a frozen DEFAULT_INSTANCE and creates one shared parser lazily; bytes are decoded
 * in the MERGE_FROM_STREAM branch of dynamicMethod and encoded by writeTo, whose length must match
 * getSerializedSize. Values change only through each type's Builder, which calls copyOnWrite
 * before every edit.
 */
package com.calnefen.rydrawing.cloud.proto;

import com.google.protobuf.AbstractMessageLite;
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
 * Holder that is never instantiated; its nested types refer to one another with the NoteProto
 * prefix, so a Note read out of a NotesResp or NoteMetas is the same class that parses on its own.
 */
public final class NoteProto {
    /**
     * Private so the holder cannot be created; all useful members are static nested types.
     */
    private NoteProto() {
    }

    /**
     * The body is empty, so the registry passed in is left unchanged; no message below reads any
     * extension from it.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Read-only view shared by NoteMetas and NoteMetas.Builder, so code that only reads the note
     * list can accept either one.
     */
    public static interface NoteMetasOrBuilder extends MessageLiteOrBuilder {
        List<NoteProto.Note> getNotesList();

        NoteProto.Note getNotes(int index);

        int getNotesCount();
    }

    /**
     * Message with one field, number 1, a repeated Note; on the wire each element is a separate
     * length-delimited record under tag 10, and an empty list produces zero bytes.
     */
    public static final class NoteMetas extends GeneratedMessageLite<NoteProto.NoteMetas, NoteProto.NoteMetas.Builder> implements NoteProto.NoteMetasOrBuilder {
        /**
         * Tag byte for this field is (1 << 3) | 2 = 10, where 2 is the length-delimited wire type;
         * the parser below tests for exactly 10.
         */
        public static final int NOTES_FIELD_NUMBER = 1;
        /**
         * Shared empty instance frozen in the static block; every parse and every newBuilder call
         * starts from it, so it must never be changed.
         */
        private static final NoteProto.NoteMetas DEFAULT_INSTANCE;
        /**
         * Volatile so the double-checked locking in the GET_PARSER branch publishes a fully built
         * parser to other threads.
         */
        private static volatile Parser<NoteProto.NoteMetas> PARSER;
        /**
         * Starts as the library's shared immutable empty list and is swapped for a private mutable
         * copy only when something is added or changed.
         */
        private Internal.ProtobufList<NoteProto.Note> notes_;

        /**
         * Private; new instances come from NEW_MUTABLE_INSTANCE in dynamicMethod or from the
         * static block.
         */
        private NoteMetas() {
            // Sharing the immutable empty list costs no allocation for messages that never hold a
            // note.
            this.notes_ = emptyProtobufList();
        }

        /**
         * Returns the internal list itself, not a copy; once a message is built or parsed the list
         * has been frozen by MAKE_IMMUTABLE, so adding to it throws UnsupportedOperationException.
         */
        public List<NoteProto.Note> getNotesList() {
            return this.notes_;
        }

        /**
         * Same list object seen through the OrBuilder type; Note implements NoteOrBuilder, so no
         * conversion is needed.
         */
        public List<? extends NoteProto.NoteOrBuilder> getNotesOrBuilderList() {
            return this.notes_;
        }

        /**
         * Zero for a new instance, for DEFAULT_INSTANCE and after clearNotes.
         */
        public int getNotesCount() {
            return this.notes_.size();
        }

        /**
         * Valid indexes run from 0 to getNotesCount() - 1; anything else throws
         * IndexOutOfBoundsException from the list.
         */
        public NoteProto.Note getNotes(int index) {
            return (NoteProto.Note)this.notes_.get(index);
        }

        /**
         * Same element as getNotes(index), typed as the read-only interface.
         */
        public NoteProto.NoteOrBuilder getNotesOrBuilder(int index) {
            return (NoteProto.NoteOrBuilder)this.notes_.get(index);
        }

        /**
         * Copy-on-first-write guard used by every mutator below. Example: after construction or
         * clearNotes the list is the shared empty one, isModifiable() is false, so the first
         * addNotes makes a private copy and later adds reuse it.
         */
        private void ensureNotesIsMutable() {
            // isModifiable() is false both for the shared empty list and for a list frozen by
            // makeImmutable, so either case leads to a copy.
            if(!this.notes_.isModifiable()) {
                // mutableCopy gives a new list holding the same Note references; the Note objects
                // themselves are not duplicated.
                this.notes_ = mutableCopy(this.notes_);
            }

        }

        /**
         * Replaces the element at index; a null value throws NullPointerException before the list
         * is touched, so a failed call leaves the message unchanged.
         */
        private void setNotes(int index, NoteProto.Note value) {
            // Null is refused because writeTo and getSerializedSize call into each element and
            // would fail later, far from the caller.
            if(value == null) {
                throw null;
            } else {
                // Must run before set, or set on the shared empty or frozen list would throw.
                this.ensureNotesIsMutable();
                // An index outside 0..count-1 throws IndexOutOfBoundsException here, after the
                // list may already have been copied; the contents stay the same.
                this.notes_.set(index, value);
            }
        }

        /**
         * Stores builderForValue.build(), a snapshot; later edits to that builder do not reach
         * this list, because the builder copies its instance before its next change.
         */
        private void setNotes(int index, NoteProto.Note.Builder builderForValue) {
            this.ensureNotesIsMutable();
            this.notes_.set(index, builderForValue.build());
        }

        /**
         * Appends to the end; duplicates are kept, so adding the same Note twice encodes it twice.
         */
        private void addNotes(NoteProto.Note value) {
            if(value == null) {
                throw null;
            } else {
                // Copying here rather than in the constructor keeps messages that never change
                // cheap.
                this.ensureNotesIsMutable();
                this.notes_.add(value);
            }
        }

        /**
         * Inserts at index and shifts later elements up by one; index may equal getNotesCount() to
         * append. Example: [A, C] with addNotes(1, B) becomes [A, B, C].
         */
        private void addNotes(int index, NoteProto.Note value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureNotesIsMutable();
                // Range check on index happens inside the list's add, after ensureNotesIsMutable.
                this.notes_.add(index, value);
            }
        }

        /**
         * Builder variant of the append; the builder's current state is frozen into a Note by
         * build() first.
         */
        private void addNotes(NoteProto.Note.Builder builderForValue) {
            this.ensureNotesIsMutable();
            this.notes_.add(builderForValue.build());
        }

        /**
         * Inserting variant taking a builder; the same index rules as addNotes(int, Note) apply.
         */
        private void addNotes(int index, NoteProto.Note.Builder builderForValue) {
            this.ensureNotesIsMutable();
            this.notes_.add(index, builderForValue.build());
        }

        /**
         * Appends every element of values in iteration order; an empty iterable leaves the
         * contents as they were but may still replace the shared list with a private empty copy.
         */
        private void addAllNotes(Iterable<? extends NoteProto.Note> values) {
            this.ensureNotesIsMutable();
            // AbstractMessageLite.addAll does the copying into the already writable list.
            AbstractMessageLite.addAll(values, this.notes_);
        }

        /**
         * Resets to the shared empty list rather than clearing in place, so a list obtained
         * earlier from getNotesList keeps its elements.
         */
        private void clearNotes() {
            // The next mutator will copy again through ensureNotesIsMutable.
            this.notes_ = emptyProtobufList();
        }

        /**
         * Shifts later elements down by one; an index outside 0..count-1 throws
         * IndexOutOfBoundsException.
         */
        private void removeNotes(int index) {
            this.ensureNotesIsMutable();
            // Remove by position; the removed Note object itself is not altered.
            this.notes_.remove(index);
        }

        /**
         * Writes each note in list order as field 1; the order read back by MERGE_FROM_STREAM is
         * the same, because parsing appends.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            for(int i = 0; i < this.notes_.size(); ++i) {
                // writeMessage emits tag 10, the note's length as a varint, then the note's own
                // fields, taking the length from the note's getSerializedSize.
                output.writeMessage(1, this.notes_.get(i));
            }

        }

        /**
         * Total encoded length, cached in memoizedSerializedSize where -1 means not yet computed.
         * Example: two notes encoding to 5 and 200 bytes give (1 + 1 + 5) + (1 + 2 + 200) = 210,
         * since 200 needs a two-byte length varint.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            // A cached value is returned without walking the list; instances reaching this point
            // are frozen, so the cache does not go stale.
            if(size != -1) {
                return size;
            } else {
                // Must add up exactly what writeTo emits; any field added to one method has to be
                // added to the other, or nested length prefixes will be wrong.
                size = 0;

                for(int i = 0; i < this.notes_.size(); ++i) {
                    // computeMessageSize counts tag, length prefix and body for one element.
                    size += CodedOutputStream.computeMessageSize(1, this.notes_.get(i));
                }

                // Stored so that writeTo's nested length prefixes and later calls do not
                // recompute.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Every parseFrom overload hands DEFAULT_INSTANCE to the library, which creates a fresh
         * instance through NEW_MUTABLE_INSTANCE, fills it through MERGE_FROM_STREAM and freezes
         * it; malformed bytes raise InvalidProtocolBufferException.
         */
        public static NoteProto.NoteMetas parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.NoteMetas) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        /**
         * The registry is only passed down to the nested readMessage calls; no field here uses
         * extensions.
         */
        public static NoteProto.NoteMetas parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Byte array overload: the whole array is one message. Parsing two encodings concatenated
         * in one array yields the notes of both, because repeated fields append.
         */
        public static NoteProto.NoteMetas parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.NoteMetas parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Reads the stream to its end, so a stream that carries more data after this message must
         * use parseDelimitedFrom instead.
         */
        public static NoteProto.NoteMetas parseFrom(InputStream input) throws IOException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NoteMetas parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix, then exactly that many bytes; returns null when the stream
         * is already at its end, so a loop over a stream can stop on null.
         */
        public static NoteProto.NoteMetas parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.NoteMetas)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NoteMetas parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NoteMetas)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * CodedInputStream overload: reads until tag 0 or the current limit, leaving the stream
         * positioned after the message.
         */
        public static NoteProto.NoteMetas parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NoteMetas parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NoteMetas)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder whose instance starts equal to DEFAULT_INSTANCE, that is with no notes.
         */
        public static NoteProto.NoteMetas.Builder newBuilder() {
            return (NoteProto.NoteMetas.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Merges prototype into an empty builder; the repeated field is appended to an empty list,
         * so the result holds the same notes in the same order.
         */
        public static NoteProto.NoteMetas.Builder newBuilder(NoteProto.NoteMetas prototype) {
            return (NoteProto.NoteMetas.Builder)((NoteProto.NoteMetas.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * The frozen empty instance; comparing against it tells whether a value was never set.
         */
        public static NoteProto.NoteMetas getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Goes through getParserForType, which reaches the GET_PARSER branch below and returns the
         * one shared parser.
         */
        public static Parser<NoteProto.NoteMetas> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Single dispatch point the protobuf-lite base class calls for creating, freezing, merging
         * and parsing; arg0 and arg1 carry the visitor and the other message for VISIT, and the
         * input stream and registry for MERGE_FROM_STREAM.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // Fresh instance with the shared empty list; the library uses it as the target for
                // parsing and for builder copies.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.NoteMetas();
                // A non-null reply is read by the base class as initialized; no field is examined,
                // so every instance passes.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes the list so that later add, set or remove calls on it throw; scalar
                // fields need nothing because only builders write them.
                case MAKE_IMMUTABLE:
                    // After this, ensureNotesIsMutable on the same instance will copy the list
                    // instead of changing it.
                    this.notes_.makeImmutable();
                    return null;
                // New builder over DEFAULT_INSTANCE; Builder's constructor is private, so this is
                // the path the library takes.
                case NEW_BUILDER:
                    return new NoteProto.NoteMetas.Builder();
                // Used for merging and comparing with another instance. Under the merge visitor
                // visitList appends the other's notes: this [A] merged with other [B, C] gives [A,
                // B, C].
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.NoteMetas other = (NoteProto.NoteMetas)arg1;
                    // The list returned by visitList replaces the field, since the visitor may
                    // hand back a new list object.
                    this.notes_ = visitor.visitList(this.notes_, other.notes_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                // Decodes fields from arg0 into this instance, adding to what it already holds
                // rather than starting over.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    // Loops until the end of input or an end-group tag; each pass handles one
                    // field.
                    while(!done) {
                        try {
                            // readTag returns 0 at the end of the input, which ends the loop
                            // below.
                            int tag = input.readTag();
                            // A zero tag skips straight to done = true.
                            if(tag != 0) {
                                // Any tag other than 10 is handed to skipField, so unknown fields
                                // are read past and not kept; re-encoding drops them.
                                if(tag != 10) {
                                    // skipField returns false on an end-group tag, which also ends
                                    // the message.
                                    if(input.skipField(tag)) {
                                        continue;
                                    }
                                } else {
                                    // Same copy-on-first-write rule as ensureNotesIsMutable,
                                    // written out so the parse loop does not depend on it.
                                    if(!this.notes_.isModifiable()) {
                                        this.notes_ = mutableCopy(this.notes_);
                                    }

                                    // Each tag-10 record becomes one more element, so two records
                                    // yield two notes; the nested Note is decoded by Note's own
                                    // parser.
                                    this.notes_.add(input.readMessage(NoteProto.Note.parser(), extensionRegistry));
                                    continue;
                                }
                            }

                            // Reached on tag 0 or when skipField reports an end-group tag.
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // The checked exception cannot leave dynamicMethod, so it travels as
                            // the cause of a RuntimeException, carrying this partly filled
                            // instance as the unfinished message.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Any other I/O failure is turned into an
                            // InvalidProtocolBufferException with the same message, then wrapped
                            // the same way.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to the final return, which hands back DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Lazily creates one parser per class; the second null check inside the lock stops
                // two threads from each creating one.
                case GET_PARSER:
                    // Fast path without locking once PARSER is set; safe to read because the field
                    // is volatile.
                    if(PARSER == null) {
                        // Locking on the class object serializes first-time creation only.
                        synchronized(NoteProto.NoteMetas.class) {
                            if(PARSER == null) {
                                // DefaultInstanceBasedParser creates new messages from
                                // DEFAULT_INSTANCE, so it must be created after the static block
                                // has run.
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    // Every caller after the first gets the same parser object.
                    return PARSER;
                // Any operation this switch does not handle fails loudly instead of returning a
                // wrong object.
                default:
                    throw new UnsupportedOperationException();
            }

            // Returned after MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE; for parsing the decoded
            // data lives in this instance, not in the returned value.
            return DEFAULT_INSTANCE;
        }

        static {
            // Runs once at class load, before any parse or builder can use DEFAULT_INSTANCE.
            DEFAULT_INSTANCE = new NoteProto.NoteMetas();
            // Freezing the default stops any code from adding notes to the instance every empty
            // builder starts from.
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Mutable front end for NoteMetas: it holds an instance and delegates every call to that
         * instance's private methods, calling copyOnWrite before any change.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.NoteMetas, NoteProto.NoteMetas.Builder> implements NoteProto.NoteMetasOrBuilder {
            /**
             * Starts from DEFAULT_INSTANCE; copyOnWrite replaces it with a private copy before the
             * first edit, so the shared default is never altered.
             */
            private Builder() {
                super(NoteProto.NoteMetas.DEFAULT_INSTANCE);
            }

            /**
             * Wrapped as unmodifiable so a caller cannot edit the list directly and bypass
             * copyOnWrite; the view still reflects later edits made through this builder.
             */
            public List<NoteProto.Note> getNotesList() {
                return Collections.unmodifiableList(((NoteProto.NoteMetas)this.instance).getNotesList());
            }

            /**
             * Read-only calls do not copy; they read whichever instance the builder holds right
             * now.
             */
            public int getNotesCount() {
                return ((NoteProto.NoteMetas)this.instance).getNotesCount();
            }

            /**
             * Same index rules as NoteMetas.getNotes.
             */
            public NoteProto.Note getNotes(int index) {
                return ((NoteProto.NoteMetas)this.instance).getNotes(index);
            }

            /**
             * copyOnWrite comes first so a message returned by an earlier build() keeps its old
             * element at index.
             */
            public NoteProto.NoteMetas.Builder setNotes(int index, NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).setNotes(index, value);
                return this;
            }

            /**
             * The builder argument is turned into a Note by build() at this call; later edits to
             * it are not seen here.
             */
            public NoteProto.NoteMetas.Builder setNotes(int index, NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).setNotes(index, builderForValue);
                return this;
            }

            /**
             * Returns this so calls can be chained, as in
             * newBuilder().addNotes(a).addNotes(b).build().
             */
            public NoteProto.NoteMetas.Builder addNotes(NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).addNotes(value);
                return this;
            }

            /**
             * Inserting variant; index may be 0..getNotesCount().
             */
            public NoteProto.NoteMetas.Builder addNotes(int index, NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).addNotes(index, value);
                return this;
            }

            /**
             * Appends a snapshot of the given Note builder.
             */
            public NoteProto.NoteMetas.Builder addNotes(NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).addNotes(builderForValue);
                return this;
            }

            /**
             * Inserts a snapshot of the given Note builder at index.
             */
            public NoteProto.NoteMetas.Builder addNotes(int index, NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).addNotes(index, builderForValue);
                return this;
            }

            /**
             * Appends every element of values in order after one copyOnWrite.
             */
            public NoteProto.NoteMetas.Builder addAllNotes(Iterable<? extends NoteProto.Note> values) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).addAllNotes(values);
                return this;
            }

            /**
             * Drops all notes; a message from an earlier build() still has them.
             */
            public NoteProto.NoteMetas.Builder clearNotes() {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).clearNotes();
                return this;
            }

            /**
             * Removes one note by position; index must be in 0..getNotesCount() - 1.
             */
            public NoteProto.NoteMetas.Builder removeNotes(int index) {
                this.copyOnWrite();
                ((NoteProto.NoteMetas)this.instance).removeNotes(index);
                return this;
            }
        }
    }

    /**
     * Read-only view of SimpleCategory shared by the message and its builder.
     */
    public interface SimpleCategoryOrBuilder extends MessageLiteOrBuilder {
        String getCateId();

        ByteString getCateIdBytes();

        String getNewPid();

        ByteString getNewPidBytes();
    }

    /**
     * Message with two string fields, cateId as field 1 and newPid as field 2; an empty string
     * counts as absent and is not written.
     */
    public static final class SimpleCategory extends GeneratedMessageLite<NoteProto.SimpleCategory, NoteProto.SimpleCategory.Builder> implements NoteProto.SimpleCategoryOrBuilder {
        /**
         * Tag for this field is (1 << 3) | 2 = 10, the value the parser tests for.
         */
        public static final int CATEID_FIELD_NUMBER = 1;
        /**
         * Tag for this field is (2 << 3) | 2 = 18.
         */
        public static final int NEWPID_FIELD_NUMBER = 2;
        private static final NoteProto.SimpleCategory DEFAULT_INSTANCE;
        private static volatile Parser<NoteProto.SimpleCategory> PARSER;
        /**
         * Never null: the constructor sets it empty and every setter refuses null.
         */
        private String cateId_;
        /**
         * Same rule as cateId_: never null, empty when unset.
         */
        private String newPid_;

        /**
         * Starting both fields empty lets writeTo and the VISIT branch call isEmpty() without null
         * checks.
         */
        private SimpleCategory() {
            this.cateId_ = "";
            this.newPid_ = "";
        }

        public String getCateId() {
            return this.cateId_;
        }

        /**
         * Encodes the string to UTF-8 on every call, so each call returns a new ByteString.
         */
        public ByteString getCateIdBytes() {
            return ByteString.copyFromUtf8(this.cateId_);
        }

        /**
         * Null throws NullPointerException and leaves the field as it was; the string is stored as
         * given.
         */
        private void setCateId(String value) {
            if(value == null) {
                throw null;
            } else {
                this.cateId_ = value;
            }
        }

        /**
         * Resets to the default instance's value, which is the empty string the constructor set,
         * so the field is then omitted from the encoding.
         */
        private void clearCateId() {
            this.cateId_ = getDefaultInstance().getCateId();
        }

        /**
         * Takes raw bytes, checks they are valid UTF-8 through checkByteStringIsUtf8, which throws
         * IllegalArgumentException otherwise, and stores the decoded string.
         */
        private void setCateIdBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                // Rejecting bad bytes here keeps readStringRequireUtf8 from failing when the
                // encoded message is read back.
                checkByteStringIsUtf8(value);
                this.cateId_ = value.toStringUtf8();
            }
        }

        public String getNewPid() {
            return this.newPid_;
        }

        public ByteString getNewPidBytes() {
            return ByteString.copyFromUtf8(this.newPid_);
        }

        /**
         * Null throws NullPointerException before the assignment.
         */
        private void setNewPid(String value) {
            if(value == null) {
                throw null;
            } else {
                this.newPid_ = value;
            }
        }

        /**
         * Back to empty, meaning newPid is not written.
         */
        private void clearNewPid() {
            this.newPid_ = getDefaultInstance().getNewPid();
        }

        /**
         * Same UTF-8 check as setCateIdBytes, applied to newPid.
         */
        private void setNewPidBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.newPid_ = value.toStringUtf8();
            }
        }

        /**
         * Writes only non-empty fields, in field-number order. Example: cateId "ab" and newPid
         * empty produce exactly tag 10, length 2 and the two bytes.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            // An empty cateId is skipped, so reading such a message back also yields empty.
            if(!this.cateId_.isEmpty()) {
                output.writeString(1, this.getCateId());
            }

            // Same omission rule for newPid.
            if(!this.newPid_.isEmpty()) {
                output.writeString(2, this.getNewPid());
            }

        }

        /**
         * Cached size, -1 meaning not computed. Example: cateId "ab" counts 1 + 1 + 2 = 4 bytes;
         * newPid "xyz" adds 1 + 1 + 3 = 5, total 9.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                // computeStringSize counts the UTF-8 length, so a character outside ASCII adds
                // more than one byte.
                if(!this.cateId_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(1, this.getCateId());
                }

                if(!this.newPid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(2, this.getNewPid());
                }

                // Cached on the instance; must stay equal to what writeTo emits.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Parses a whole SimpleCategory through the shared path that starts from DEFAULT_INSTANCE.
         */
        public static NoteProto.SimpleCategory parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.SimpleCategory parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * When the same field appears twice in the bytes, the later string wins, because
         * MERGE_FROM_STREAM assigns rather than appends.
         */
        public static NoteProto.SimpleCategory parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.SimpleCategory parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Consumes the stream to its end.
         */
        public static NoteProto.SimpleCategory parseFrom(InputStream input) throws IOException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.SimpleCategory parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Length-prefixed read; null when the stream is already exhausted.
         */
        public static NoteProto.SimpleCategory parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.SimpleCategory)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.SimpleCategory parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.SimpleCategory)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Stops at tag 0 or at the stream's current limit, as Note's parser relies on when reading
         * field 22.
         */
        public static NoteProto.SimpleCategory parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.SimpleCategory parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.SimpleCategory)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder starting with both strings empty.
         */
        public static NoteProto.SimpleCategory.Builder newBuilder() {
            return (NoteProto.SimpleCategory.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies both strings from prototype, since merge overwrites with any non-empty value.
         */
        public static NoteProto.SimpleCategory.Builder newBuilder(NoteProto.SimpleCategory prototype) {
            return (NoteProto.SimpleCategory.Builder)((NoteProto.SimpleCategory.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * The frozen empty category that Note.getSc returns when no category is set.
         */
        public static NoteProto.SimpleCategory getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<NoteProto.SimpleCategory> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Dispatch for the base class; SimpleCategory has no lists, so freezing needs no work.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // New instance with both strings empty.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.SimpleCategory();
                // Non-null reply means initialized; no field is checked.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Nothing to freeze: strings are immutable and there are no list fields.
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new NoteProto.SimpleCategory.Builder();
                // Merge and compare hook. With the merge visitor each string takes the other's
                // value when that one is non-empty. Example: this "x", other "" keeps "x"; this
                // "x", other "y" becomes "y".
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.SimpleCategory other = (NoteProto.SimpleCategory)arg1;
                    // Presence is judged by isEmpty(), so an empty string can never overwrite a
                    // filled one during a merge.
                    this.cateId_ = visitor.visitString(!this.cateId_.isEmpty(), this.cateId_, !other.cateId_.isEmpty(), other.cateId_);
                    this.newPid_ = visitor.visitString(!this.newPid_.isEmpty(), this.newPid_, !other.newPid_.isEmpty(), other.newPid_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                // Reads fields from arg0 into this instance until tag 0 or an end-group tag.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // Tag 10 is cateId; readStringRequireUtf8 throws
                                // InvalidProtocolBufferException on bytes that are not valid
                                // UTF-8.
                                if(tag == 10) {
                                    this.cateId_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 18 is newPid; a repeated occurrence overwrites the earlier
                                // value.
                                if(tag == 18) {
                                    this.newPid_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Every other tag is skipped and dropped; false from skipField
                                // means an end-group tag and stops the loop.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            // Reached at end of input, where readTag returned 0.
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // Wrapped so the checked exception can leave dynamicMethod, with the
                            // partial message attached.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Plain I/O errors become InvalidProtocolBufferException first.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Handled by the final return of DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Same lazy, locked creation of the one shared parser as in NoteMetas.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(NoteProto.SimpleCategory.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                // Unknown operations are refused.
                default:
                    throw new UnsupportedOperationException();
            }

            // Result for the branches that break out of the switch.
            return DEFAULT_INSTANCE;
        }

        static {
            // The default is created and then frozen once at class load.
            DEFAULT_INSTANCE = new NoteProto.SimpleCategory();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder for SimpleCategory; reads go straight to the held instance and writes call
         * copyOnWrite first.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.SimpleCategory, NoteProto.SimpleCategory.Builder> implements NoteProto.SimpleCategoryOrBuilder {
            /**
             * Begins on the shared default until the first write copies it.
             */
            private Builder() {
                super(NoteProto.SimpleCategory.DEFAULT_INSTANCE);
            }

            /**
             * Reads the held instance without copying.
             */
            public String getCateId() {
                return ((NoteProto.SimpleCategory)this.instance).getCateId();
            }

            public ByteString getCateIdBytes() {
                return ((NoteProto.SimpleCategory)this.instance).getCateIdBytes();
            }

            /**
             * Null throws NullPointerException after copyOnWrite has already run; the copy is
             * harmless since its fields are unchanged.
             */
            public NoteProto.SimpleCategory.Builder setCateId(String value) {
                this.copyOnWrite();
                ((NoteProto.SimpleCategory)this.instance).setCateId(value);
                return this;
            }

            /**
             * Resets cateId to empty in this builder only.
             */
            public NoteProto.SimpleCategory.Builder clearCateId() {
                this.copyOnWrite();
                ((NoteProto.SimpleCategory)this.instance).clearCateId();
                return this;
            }

            /**
             * Invalid UTF-8 throws IllegalArgumentException and leaves the builder's cateId as it
             * was.
             */
            public NoteProto.SimpleCategory.Builder setCateIdBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.SimpleCategory)this.instance).setCateIdBytes(value);
                return this;
            }

            /**
             * Reads newPid from the held instance.
             */
            public String getNewPid() {
                return ((NoteProto.SimpleCategory)this.instance).getNewPid();
            }

            public ByteString getNewPidBytes() {
                return ((NoteProto.SimpleCategory)this.instance).getNewPidBytes();
            }

            /**
             * Sets newPid; chained calls are possible because this is returned.
             */
            public NoteProto.SimpleCategory.Builder setNewPid(String value) {
                this.copyOnWrite();
                ((NoteProto.SimpleCategory)this.instance).setNewPid(value);
                return this;
            }

            /**
             * Clears newPid, so it is omitted from the next build's encoding.
             */
            public NoteProto.SimpleCategory.Builder clearNewPid() {
                this.copyOnWrite();
                ((NoteProto.SimpleCategory)this.instance).clearNewPid();
                return this;
            }

            /**
             * Same UTF-8 check as setCateIdBytes.
             */
            public NoteProto.SimpleCategory.Builder setNewPidBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.SimpleCategory)this.instance).setNewPidBytes(value);
                return this;
            }
        }
    }

    /**
     * Read-only view of Draw shared by the message and its builder.
     */
    public interface DrawOrBuilder extends MessageLiteOrBuilder {
        int getNumber();

        int getType();

        String getTransform();

        ByteString getTransformBytes();

        String getPen();

        ByteString getPenBytes();

        String getImageKey();

        ByteString getImageKeyBytes();

        ByteString getPointsData();
    }

    /**
     * Message with two int32 fields, three string fields and one bytes field; each is written only
     * when it differs from zero, empty or ByteString.EMPTY.
     */
    public static final class Draw extends GeneratedMessageLite<NoteProto.Draw, NoteProto.Draw.Builder> implements NoteProto.DrawOrBuilder {
        /**
         * Varint field, so its tag is (1 << 3) | 0 = 8.
         */
        public static final int NUMBER_FIELD_NUMBER = 1;
        /**
         * Tag (2 << 3) | 0 = 16.
         */
        public static final int TYPE_FIELD_NUMBER = 2;
        /**
         * Length-delimited string, tag (3 << 3) | 2 = 26.
         */
        public static final int TRANSFORM_FIELD_NUMBER = 3;
        /**
         * Tag (4 << 3) | 2 = 34.
         */
        public static final int PEN_FIELD_NUMBER = 4;
        /**
         * Tag (5 << 3) | 2 = 42.
         */
        public static final int IMAGEKEY_FIELD_NUMBER = 5;
        /**
         * Raw bytes field, tag (6 << 3) | 2 = 50.
         */
        public static final int POINTSDATA_FIELD_NUMBER = 6;
        private static final NoteProto.Draw DEFAULT_INSTANCE;
        private static volatile Parser<NoteProto.Draw> PARSER;
        /**
         * Zero means unset and is not written.
         */
        private int number_;
        /**
         * Zero means unset, same as number_.
         */
        private int type_;
        private String transform_;
        private String pen_;
        private String imageKey_;
        /**
         * Opaque bytes: unlike the string fields no UTF-8 check is applied on set or parse.
         */
        private ByteString pointsData_;

        /**
         * String fields start empty and pointsData_ starts as ByteString.EMPTY, so writeTo can
         * test emptiness without null checks; int fields rely on Java's default of 0.
         */
        private Draw() {
            this.transform_ = "";
            this.pen_ = "";
            this.imageKey_ = "";
            this.pointsData_ = ByteString.EMPTY;
        }

        public int getNumber() {
            return this.number_;
        }

        /**
         * Any int is accepted; a negative value encodes as a 10-byte varint, so
         * computeInt32Size(1, -1) is 11 while computeInt32Size(1, 300) is 3.
         */
        private void setNumber(int value) {
            this.number_ = value;
        }

        /**
         * Back to 0, which writeTo treats as absent.
         */
        private void clearNumber() {
            this.number_ = 0;
        }

        public int getType() {
            return this.type_;
        }

        /**
         * Stores any int; 0 is indistinguishable from unset once encoded.
         */
        private void setType(int value) {
            this.type_ = value;
        }

        private void clearType() {
            this.type_ = 0;
        }

        public String getTransform() {
            return this.transform_;
        }

        /**
         * Fresh UTF-8 encoding on each call.
         */
        public ByteString getTransformBytes() {
            return ByteString.copyFromUtf8(this.transform_);
        }

        /**
         * Null throws NullPointerException; the field keeps its old value.
         */
        private void setTransform(String value) {
            if(value == null) {
                throw null;
            } else {
                this.transform_ = value;
            }
        }

        /**
         * Resets to empty, taken from the default instance.
         */
        private void clearTransform() {
            this.transform_ = getDefaultInstance().getTransform();
        }

        /**
         * Raw-bytes setter: invalid UTF-8 throws IllegalArgumentException before the field
         * changes.
         */
        private void setTransformBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.transform_ = value.toStringUtf8();
            }
        }

        public String getPen() {
            return this.pen_;
        }

        public ByteString getPenBytes() {
            return ByteString.copyFromUtf8(this.pen_);
        }

        /**
         * Null is refused with NullPointerException.
         */
        private void setPen(String value) {
            if(value == null) {
                throw null;
            } else {
                this.pen_ = value;
            }
        }

        /**
         * Back to empty, so field 4 is omitted.
         */
        private void clearPen() {
            this.pen_ = getDefaultInstance().getPen();
        }

        /**
         * UTF-8 checked, then decoded into the string field.
         */
        private void setPenBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.pen_ = value.toStringUtf8();
            }
        }

        public String getImageKey() {
            return this.imageKey_;
        }

        public ByteString getImageKeyBytes() {
            return ByteString.copyFromUtf8(this.imageKey_);
        }

        /**
         * Null is refused; any non-null string is kept as given.
         */
        private void setImageKey(String value) {
            if(value == null) {
                throw null;
            } else {
                this.imageKey_ = value;
            }
        }

        /**
         * Clears imageKey back to empty.
         */
        private void clearImageKey() {
            this.imageKey_ = getDefaultInstance().getImageKey();
        }

        /**
         * Same UTF-8 rule as the other byte setters.
         */
        private void setImageKeyBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.imageKey_ = value.toStringUtf8();
            }
        }

        /**
         * Returns the stored ByteString; ByteString is immutable, so callers cannot change the
         * message through it.
         */
        public ByteString getPointsData() {
            return this.pointsData_;
        }

        /**
         * Stores the given ByteString as is, with no content check; null throws
         * NullPointerException.
         */
        private void setPointsData(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                this.pointsData_ = value;
            }
        }

        /**
         * Resets to the default's value, ByteString.EMPTY.
         */
        private void clearPointsData() {
            this.pointsData_ = getDefaultInstance().getPointsData();
        }

        /**
         * Writes the present fields in order 1 to 6, each skipped when zero or empty.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            // A number of 0 is not written, so after parsing it reads back as 0 as well.
            if(this.number_ != 0) {
                output.writeInt32(1, this.number_);
            }

            if(this.type_ != 0) {
                output.writeInt32(2, this.type_);
            }

            // Strings are tested with isEmpty(), so a blank but non-empty string such as a single
            // space is still written.
            if(!this.transform_.isEmpty()) {
                output.writeString(3, this.getTransform());
            }

            if(!this.pen_.isEmpty()) {
                output.writeString(4, this.getPen());
            }

            if(!this.imageKey_.isEmpty()) {
                output.writeString(5, this.getImageKey());
            }

            // Uses isEmpty() on the content, so any zero-length ByteString is skipped.
            if(!this.pointsData_.isEmpty()) {
                // Written as tag 50, length varint, then the bytes unchanged.
                output.writeBytes(6, this.pointsData_);
            }

        }

        /**
         * Cached encoded length. Example: number 300, type 1 and pointsData of 130 bytes give 3 +
         * 2 + (1 + 2 + 130) = 138.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                // Same zero test as writeTo, so the two stay in step.
                if(this.number_ != 0) {
                    size += CodedOutputStream.computeInt32Size(1, this.number_);
                }

                if(this.type_ != 0) {
                    size += CodedOutputStream.computeInt32Size(2, this.type_);
                }

                if(!this.transform_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(3, this.getTransform());
                }

                if(!this.pen_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(4, this.getPen());
                }

                if(!this.imageKey_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(5, this.getImageKey());
                }

                // computeBytesSize adds tag and length prefix to the byte count.
                if(!this.pointsData_.isEmpty()) {
                    size += CodedOutputStream.computeBytesSize(6, this.pointsData_);
                }

                // Kept for later calls and for the length prefix when this Draw is nested in a
                // Note or DrawsResp.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Decodes a single Draw starting from DEFAULT_INSTANCE.
         */
        public static NoteProto.Draw parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.Draw parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Byte-array variant; trailing bytes after a valid message are read as more fields, with
         * later values overwriting earlier singular ones.
         */
        public static NoteProto.Draw parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.Draw parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Reads to the end of the stream.
         */
        public static NoteProto.Draw parseFrom(InputStream input) throws IOException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.Draw parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Length-prefixed variant, null at end of stream.
         */
        public static NoteProto.Draw parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.Draw)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.Draw parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.Draw)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Used when the caller manages the stream position or a limit.
         */
        public static NoteProto.Draw parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.Draw parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.Draw)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder with all fields at their zero or empty defaults.
         */
        public static NoteProto.Draw.Builder newBuilder() {
            return (NoteProto.Draw.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies every field that is non-zero or non-empty in prototype.
         */
        public static NoteProto.Draw.Builder newBuilder(NoteProto.Draw prototype) {
            return (NoteProto.Draw.Builder)((NoteProto.Draw.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Shared frozen Draw with all defaults.
         */
        public static NoteProto.Draw getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared parser; Note and DrawsResp use it for each nested Draw.
         */
        public static Parser<NoteProto.Draw> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Dispatch for the base class over Draw's six fields.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // New Draw with all defaults.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.Draw();
                // Always reported as initialized; nothing is checked.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Nothing to freeze; Draw has no list fields.
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    return new NoteProto.Draw.Builder();
                // Merge and compare hook; with the merge visitor each field takes the other's
                // value when the other's value is non-zero or non-empty.
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.Draw other = (NoteProto.Draw)arg1;
                    // visitInt receives presence flags built from != 0, so merging a Draw whose
                    // number is 0 keeps this one's number.
                    this.number_ = visitor.visitInt(this.number_ != 0, this.number_, other.number_ != 0, other.number_);
                    this.type_ = visitor.visitInt(this.type_ != 0, this.type_, other.type_ != 0, other.type_);
                    // String fields use isEmpty() for presence.
                    this.transform_ = visitor.visitString(!this.transform_.isEmpty(), this.transform_, !other.transform_.isEmpty(), other.transform_);
                    this.pen_ = visitor.visitString(!this.pen_.isEmpty(), this.pen_, !other.pen_.isEmpty(), other.pen_);
                    this.imageKey_ = visitor.visitString(!this.imageKey_.isEmpty(), this.imageKey_, !other.imageKey_.isEmpty(), other.imageKey_);
                    // The bytes field's presence flags compare against ByteString.EMPTY by
                    // reference.
                    this.pointsData_ = visitor.visitByteString(this.pointsData_ != ByteString.EMPTY, this.pointsData_, other.pointsData_ != ByteString.EMPTY, other.pointsData_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                // Reads Draw fields until tag 0 or end-group; repeated singular fields keep the
                // last value.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // Tag 8 is field 1, an int32 varint.
                                if(tag == 8) {
                                    this.number_ = input.readInt32();
                                    continue;
                                }

                                // Tag 16 is field 2.
                                if(tag == 16) {
                                    this.type_ = input.readInt32();
                                    continue;
                                }

                                // Tag 26 is field 3; invalid UTF-8 throws
                                // InvalidProtocolBufferException.
                                if(tag == 26) {
                                    this.transform_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 34 is field 4.
                                if(tag == 34) {
                                    this.pen_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 42 is field 5.
                                if(tag == 42) {
                                    this.imageKey_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 50 is field 6, read as raw bytes without a UTF-8 check.
                                if(tag == 50) {
                                    this.pointsData_ = input.readBytes();
                                    continue;
                                }

                                // Unknown tags are skipped and discarded.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            // End of input or end-group tag.
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // Partial message attached for callers that want what was read.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Converted so all failures surface the same way.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to returning DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Lazily creates and then reuses one parser.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(NoteProto.Draw.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                // Any other request is unsupported.
                default:
                    throw new UnsupportedOperationException();
            }

            // Shared return for branches that break.
            return DEFAULT_INSTANCE;
        }

        static {
            // Runs at class load, before Draw.parser() is first used.
            DEFAULT_INSTANCE = new NoteProto.Draw();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder for Draw; every setter copies the held instance first, then edits the copy.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.Draw, NoteProto.Draw.Builder> implements NoteProto.DrawOrBuilder {
            /**
             * Starts over the frozen default.
             */
            private Builder() {
                super(NoteProto.Draw.DEFAULT_INSTANCE);
            }

            /**
             * Reads without copying.
             */
            public int getNumber() {
                return ((NoteProto.Draw)this.instance).getNumber();
            }

            /**
             * Accepts any int; 0 behaves like clearNumber for encoding.
             */
            public NoteProto.Draw.Builder setNumber(int value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setNumber(value);
                return this;
            }

            /**
             * Sets number back to 0.
             */
            public NoteProto.Draw.Builder clearNumber() {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).clearNumber();
                return this;
            }

            public int getType() {
                return ((NoteProto.Draw)this.instance).getType();
            }

            /**
             * Accepts any int, including negatives.
             */
            public NoteProto.Draw.Builder setType(int value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setType(value);
                return this;
            }

            /**
             * Sets type back to 0.
             */
            public NoteProto.Draw.Builder clearType() {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).clearType();
                return this;
            }

            /**
             * Reads the current transform.
             */
            public String getTransform() {
                return ((NoteProto.Draw)this.instance).getTransform();
            }

            public ByteString getTransformBytes() {
                return ((NoteProto.Draw)this.instance).getTransformBytes();
            }

            /**
             * Null throws NullPointerException.
             */
            public NoteProto.Draw.Builder setTransform(String value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setTransform(value);
                return this;
            }

            /**
             * Clears transform to empty.
             */
            public NoteProto.Draw.Builder clearTransform() {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).clearTransform();
                return this;
            }

            /**
             * Raw bytes must be valid UTF-8.
             */
            public NoteProto.Draw.Builder setTransformBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setTransformBytes(value);
                return this;
            }

            public String getPen() {
                return ((NoteProto.Draw)this.instance).getPen();
            }

            public ByteString getPenBytes() {
                return ((NoteProto.Draw)this.instance).getPenBytes();
            }

            /**
             * Null throws NullPointerException.
             */
            public NoteProto.Draw.Builder setPen(String value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setPen(value);
                return this;
            }

            /**
             * Clears pen to empty.
             */
            public NoteProto.Draw.Builder clearPen() {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).clearPen();
                return this;
            }

            /**
             * Raw bytes must be valid UTF-8.
             */
            public NoteProto.Draw.Builder setPenBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setPenBytes(value);
                return this;
            }

            public String getImageKey() {
                return ((NoteProto.Draw)this.instance).getImageKey();
            }

            public ByteString getImageKeyBytes() {
                return ((NoteProto.Draw)this.instance).getImageKeyBytes();
            }

            /**
             * Sets imageKey; null is refused.
             */
            public NoteProto.Draw.Builder setImageKey(String value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setImageKey(value);
                return this;
            }

            /**
             * Clears imageKey to empty.
             */
            public NoteProto.Draw.Builder clearImageKey() {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).clearImageKey();
                return this;
            }

            /**
             * UTF-8 checked before storing.
             */
            public NoteProto.Draw.Builder setImageKeyBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setImageKeyBytes(value);
                return this;
            }

            /**
             * Current bytes of the held instance.
             */
            public ByteString getPointsData() {
                return ((NoteProto.Draw)this.instance).getPointsData();
            }

            /**
             * Stores the ByteString without checking its content.
             */
            public NoteProto.Draw.Builder setPointsData(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).setPointsData(value);
                return this;
            }

            /**
             * Back to ByteString.EMPTY.
             */
            public NoteProto.Draw.Builder clearPointsData() {
                this.copyOnWrite();
                ((NoteProto.Draw)this.instance).clearPointsData();
                return this;
            }
        }
    }

    /**
     * Read-only view of DrawsResp shared by the message and its builder.
     */
    public interface DrawsRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();

        List<NoteProto.Draw> getDrawsList();

        NoteProto.Draw getDraws(int index);

        int getDrawsCount();
    }

    /**
     * Reply-style message: status, error code, error message and timestamp as fields 1 to 4, then
     * a repeated Draw list as field 5.
     */
    public static final class DrawsResp extends GeneratedMessageLite<NoteProto.DrawsResp, NoteProto.DrawsResp.Builder> implements NoteProto.DrawsRespOrBuilder {
        /**
         * Tag (1 << 3) | 0 = 8.
         */
        public static final int STATUS_FIELD_NUMBER = 1;
        /**
         * Tag (2 << 3) | 0 = 16.
         */
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        /**
         * Tag (3 << 3) | 2 = 26.
         */
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        /**
         * int64 varint, tag (4 << 3) | 0 = 32.
         */
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Repeated message, tag (5 << 3) | 2 = 42 for each element.
         */
        public static final int DRAWS_FIELD_NUMBER = 5;
        private static final NoteProto.DrawsResp DEFAULT_INSTANCE;
        private static volatile Parser<NoteProto.DrawsResp> PARSER;
        private int bitField0_;
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        /**
         * Signed 64-bit; a negative value encodes as a 10-byte varint.
         */
        private long timestamp_;
        /**
         * Shared empty list until the first write copies it.
         */
        private Internal.ProtobufList<NoteProto.Draw> draws_;

        /**
         * errorMessage_ starts empty and draws_ starts as the shared empty list; numeric fields
         * default to 0.
         */
        private DrawsResp() {
            this.errorMessage_ = "";
            this.draws_ = emptyProtobufList();
        }

        public int getStatus() {
            return this.status_;
        }

        /**
         * Stores any int; 0 is treated as absent on the wire.
         */
        private void setStatus(int value) {
            this.status_ = value;
        }

        /**
         * Back to 0, not written.
         */
        private void clearStatus() {
            this.status_ = 0;
        }

        public int getErrorCode() {
            return this.errorCode_;
        }

        /**
         * Stores any int.
         */
        private void setErrorCode(int value) {
            this.errorCode_ = value;
        }

        private void clearErrorCode() {
            this.errorCode_ = 0;
        }

        /**
         * Empty when no message was set.
         */
        public String getErrorMessage() {
            return this.errorMessage_;
        }

        public ByteString getErrorMessageBytes() {
            return ByteString.copyFromUtf8(this.errorMessage_);
        }

        /**
         * Null throws NullPointerException.
         */
        private void setErrorMessage(String value) {
            if(value == null) {
                throw null;
            } else {
                this.errorMessage_ = value;
            }
        }

        /**
         * Resets to empty.
         */
        private void clearErrorMessage() {
            this.errorMessage_ = getDefaultInstance().getErrorMessage();
        }

        /**
         * Invalid UTF-8 throws IllegalArgumentException.
         */
        private void setErrorMessageBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.errorMessage_ = value.toStringUtf8();
            }
        }

        public long getTimestamp() {
            return this.timestamp_;
        }

        /**
         * Any long; 0 is not written.
         */
        private void setTimestamp(long value) {
            this.timestamp_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearTimestamp() {
            this.timestamp_ = 0L;
        }

        /**
         * Internal list returned directly; it is frozen on built and parsed messages.
         */
        public List<NoteProto.Draw> getDrawsList() {
            return this.draws_;
        }

        public List<? extends NoteProto.DrawOrBuilder> getDrawsOrBuilderList() {
            return this.draws_;
        }

        /**
         * Count of Draw elements.
         */
        public int getDrawsCount() {
            return this.draws_.size();
        }

        /**
         * Index must be 0..getDrawsCount() - 1.
         */
        public NoteProto.Draw getDraws(int index) {
            return (NoteProto.Draw)this.draws_.get(index);
        }

        public NoteProto.DrawOrBuilder getDrawsOrBuilder(int index) {
            return (NoteProto.DrawOrBuilder)this.draws_.get(index);
        }

        /**
         * Copies the shared or frozen list before the first change; later changes reuse the copy.
         */
        private void ensureDrawsIsMutable() {
            if(!this.draws_.isModifiable()) {
                this.draws_ = mutableCopy(this.draws_);
            }

        }

        /**
         * Replaces one element; null throws NullPointerException before any copy.
         */
        private void setDraws(int index, NoteProto.Draw value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureDrawsIsMutable();
                this.draws_.set(index, value);
            }
        }

        /**
         * Stores a snapshot built from the given builder.
         */
        private void setDraws(int index, NoteProto.Draw.Builder builderForValue) {
            this.ensureDrawsIsMutable();
            this.draws_.set(index, builderForValue.build());
        }

        /**
         * Appends; duplicates are allowed and encoded twice.
         */
        private void addDraws(NoteProto.Draw value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureDrawsIsMutable();
                this.draws_.add(value);
            }
        }

        /**
         * Inserts at index, shifting later elements.
         */
        private void addDraws(int index, NoteProto.Draw value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureDrawsIsMutable();
                this.draws_.add(index, value);
            }
        }

        /**
         * Appends a snapshot of the builder.
         */
        private void addDraws(NoteProto.Draw.Builder builderForValue) {
            this.ensureDrawsIsMutable();
            this.draws_.add(builderForValue.build());
        }

        /**
         * Inserts a snapshot of the builder at index.
         */
        private void addDraws(int index, NoteProto.Draw.Builder builderForValue) {
            this.ensureDrawsIsMutable();
            this.draws_.add(index, builderForValue.build());
        }

        /**
         * Appends all given Draw values in iteration order.
         */
        private void addAllDraws(Iterable<? extends NoteProto.Draw> values) {
            this.ensureDrawsIsMutable();
            AbstractMessageLite.addAll(values, this.draws_);
        }

        /**
         * Points back to the shared empty list; lists read earlier keep their elements.
         */
        private void clearDraws() {
            this.draws_ = emptyProtobufList();
        }

        /**
         * Removes by position; out-of-range throws IndexOutOfBoundsException.
         */
        private void removeDraws(int index) {
            this.ensureDrawsIsMutable();
            this.draws_.remove(index);
        }

        /**
         * Writes fields 1 to 4 when non-zero or non-empty, then each Draw as field 5 in list
         * order.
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

            // Timestamp 0 is skipped, so a reply with timestamp 0 encodes the same as one without
            // it.
            if(this.timestamp_ != 0L) {
                output.writeInt64(4, this.timestamp_);
            }

            // Each element becomes its own tag-42 record with a length prefix taken from the
            // Draw's cached size.
            for(int i = 0; i < this.draws_.size(); ++i) {
                output.writeMessage(5, this.draws_.get(i));
            }

        }

        /**
         * Encoded length, cached. Example: status 1, errorCode 0, errorMessage "ok" and one Draw
         * of 10 bytes give 2 + 0 + 4 + 0 + 12 = 18.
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
                    // computeInt64Size for a negative timestamp is 1 + 10 = 11.
                    size += CodedOutputStream.computeInt64Size(4, this.timestamp_);
                }

                // Each Draw costs tag 1 byte, its length varint and its body.
                for(int i = 0; i < this.draws_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(5, this.draws_.get(i));
                }

                // Cached; must match writeTo exactly.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Decodes one DrawsResp from DEFAULT_INSTANCE.
         */
        public static NoteProto.DrawsResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.DrawsResp parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Concatenated encodings in one array merge: scalars take the last value and Draw lists
         * append.
         */
        public static NoteProto.DrawsResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.DrawsResp parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Reads until the stream ends.
         */
        public static NoteProto.DrawsResp parseFrom(InputStream input) throws IOException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.DrawsResp parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Length-prefixed; null at end of stream.
         */
        public static NoteProto.DrawsResp parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.DrawsResp)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.DrawsResp parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.DrawsResp)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Reads until tag 0 or the current limit.
         */
        public static NoteProto.DrawsResp parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.DrawsResp parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.DrawsResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder with all defaults and no draws.
         */
        public static NoteProto.DrawsResp.Builder newBuilder() {
            return (NoteProto.DrawsResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies prototype by merging into an empty builder.
         */
        public static NoteProto.DrawsResp.Builder newBuilder(NoteProto.DrawsResp prototype) {
            return (NoteProto.DrawsResp.Builder)((NoteProto.DrawsResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Frozen default reply.
         */
        public static NoteProto.DrawsResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared lazily created parser.
         */
        public static Parser<NoteProto.DrawsResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Dispatch for the base class over DrawsResp's five fields.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // New instance with empty list.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.DrawsResp();
                // Reported initialized; nothing checked.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes the Draw list; the scalars need no work.
                case MAKE_IMMUTABLE:
                    this.draws_.makeImmutable();
                    return null;
                // New builder over the default.
                case NEW_BUILDER:
                    return new NoteProto.DrawsResp.Builder();
                // Merge and compare hook: scalars take the other's value when non-zero or
                // non-empty, and the Draw lists are joined with this instance's elements first.
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.DrawsResp other = (NoteProto.DrawsResp)arg1;
                    // Presence for ints is != 0, so a merged-in status of 0 keeps the current
                    // status.
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    // visitLong uses != 0L the same way for the timestamp.
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // Example: this [D1] merged with other [D2] gives [D1, D2].
                    this.draws_ = visitor.visitList(this.draws_, other.draws_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= other.bitField0_;
                    }

                    return this;
                // Reads fields until tag 0 or an end-group tag.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // Tag 8, status.
                                if(tag == 8) {
                                    this.status_ = input.readInt32();
                                    continue;
                                }

                                // Tag 16, errorCode.
                                if(tag == 16) {
                                    this.errorCode_ = input.readInt32();
                                    continue;
                                }

                                // Tag 26, errorMessage, UTF-8 required.
                                if(tag == 26) {
                                    this.errorMessage_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 32, timestamp as int64.
                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // Tag 42, one Draw per occurrence, appended.
                                if(tag == 42) {
                                    // Copy the list first if it is the shared or frozen one.
                                    if(!this.draws_.isModifiable()) {
                                        this.draws_ = mutableCopy(this.draws_);
                                    }

                                    // The nested Draw is read by Draw's own parser within the
                                    // length the record declares.
                                    this.draws_.add(input.readMessage(NoteProto.Draw.parser(), extensionRegistry));
                                    continue;
                                }

                                // Other tags are skipped and dropped.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            // Loop ends on tag 0 or end-group.
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // Wrapped with the partial reply attached.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Other I/O failures converted the same way.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to return DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // One parser created under a class lock, then reused.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(NoteProto.DrawsResp.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                // Anything else is unsupported.
                default:
                    throw new UnsupportedOperationException();
            }

            // Shared return value for breaking branches.
            return DEFAULT_INSTANCE;
        }

        static {
            // Built and frozen at class load.
            DEFAULT_INSTANCE = new NoteProto.DrawsResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder for DrawsResp; reads delegate, writes copy first.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.DrawsResp, NoteProto.DrawsResp.Builder> implements NoteProto.DrawsRespOrBuilder {
            /**
             * Starts on the frozen default.
             */
            private Builder() {
                super(NoteProto.DrawsResp.DEFAULT_INSTANCE);
            }

            /**
             * Reads status without copying.
             */
            public int getStatus() {
                return ((NoteProto.DrawsResp)this.instance).getStatus();
            }

            /**
             * Sets status after copyOnWrite.
             */
            public NoteProto.DrawsResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setStatus(value);
                return this;
            }

            /**
             * Resets status to 0.
             */
            public NoteProto.DrawsResp.Builder clearStatus() {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((NoteProto.DrawsResp)this.instance).getErrorCode();
            }

            /**
             * Sets errorCode.
             */
            public NoteProto.DrawsResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setErrorCode(value);
                return this;
            }

            /**
             * Resets errorCode to 0.
             */
            public NoteProto.DrawsResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((NoteProto.DrawsResp)this.instance).getErrorMessage();
            }

            /**
             * UTF-8 bytes of the current error message.
             */
            public ByteString getErrorMessageBytes() {
                return ((NoteProto.DrawsResp)this.instance).getErrorMessageBytes();
            }

            /**
             * Sets errorMessage; null is refused.
             */
            public NoteProto.DrawsResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setErrorMessage(value);
                return this;
            }

            /**
             * Clears errorMessage.
             */
            public NoteProto.DrawsResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).clearErrorMessage();
                return this;
            }

            /**
             * Bytes must be valid UTF-8.
             */
            public NoteProto.DrawsResp.Builder setErrorMessageBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setErrorMessageBytes(value);
                return this;
            }

            public long getTimestamp() {
                return ((NoteProto.DrawsResp)this.instance).getTimestamp();
            }

            /**
             * Sets timestamp; any long is accepted.
             */
            public NoteProto.DrawsResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setTimestamp(value);
                return this;
            }

            /**
             * Clears timestamp to 0.
             */
            public NoteProto.DrawsResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).clearTimestamp();
                return this;
            }

            /**
             * Unmodifiable view so the list cannot be changed behind copyOnWrite.
             */
            public List<NoteProto.Draw> getDrawsList() {
                return Collections.unmodifiableList(((NoteProto.DrawsResp)this.instance).getDrawsList());
            }

            /**
             * Count without copying.
             */
            public int getDrawsCount() {
                return ((NoteProto.DrawsResp)this.instance).getDrawsCount();
            }

            /**
             * Element at index without copying.
             */
            public NoteProto.Draw getDraws(int index) {
                return ((NoteProto.DrawsResp)this.instance).getDraws(index);
            }

            /**
             * Replaces one Draw; index must exist.
             */
            public NoteProto.DrawsResp.Builder setDraws(int index, NoteProto.Draw value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setDraws(index, value);
                return this;
            }

            /**
             * Replaces with a snapshot of a Draw builder.
             */
            public NoteProto.DrawsResp.Builder setDraws(int index, NoteProto.Draw.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).setDraws(index, builderForValue);
                return this;
            }

            /**
             * Appends one Draw.
             */
            public NoteProto.DrawsResp.Builder addDraws(NoteProto.Draw value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).addDraws(value);
                return this;
            }

            /**
             * Inserts at index.
             */
            public NoteProto.DrawsResp.Builder addDraws(int index, NoteProto.Draw value) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).addDraws(index, value);
                return this;
            }

            /**
             * Appends a Draw builder's snapshot.
             */
            public NoteProto.DrawsResp.Builder addDraws(NoteProto.Draw.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).addDraws(builderForValue);
                return this;
            }

            /**
             * Inserts a Draw builder's snapshot.
             */
            public NoteProto.DrawsResp.Builder addDraws(int index, NoteProto.Draw.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).addDraws(index, builderForValue);
                return this;
            }

            /**
             * Appends all given values.
             */
            public NoteProto.DrawsResp.Builder addAllDraws(Iterable<? extends NoteProto.Draw> values) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).addAllDraws(values);
                return this;
            }

            /**
             * Empties the list in this builder only.
             */
            public NoteProto.DrawsResp.Builder clearDraws() {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).clearDraws();
                return this;
            }

            /**
             * Removes one element by position.
             */
            public NoteProto.DrawsResp.Builder removeDraws(int index) {
                this.copyOnWrite();
                ((NoteProto.DrawsResp)this.instance).removeDraws(index);
                return this;
            }
        }
    }

    /**
     * Read-only view of NotesResp shared by the message and its builder.
     */
    public interface NotesRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();

        List<NoteProto.Note> getNotesList();

        NoteProto.Note getNotes(int index);

        int getNotesCount();
    }

    /**
     * Same layout as DrawsResp but the repeated field 5 holds Note values; fields 1 to 4 are
     * status, error code, error message and timestamp.
     */
    public static final class NotesResp extends GeneratedMessageLite<NoteProto.NotesResp, NoteProto.NotesResp.Builder> implements NoteProto.NotesRespOrBuilder {
        /**
         * Tag 8.
         */
        public static final int STATUS_FIELD_NUMBER = 1;
        /**
         * Tag 16.
         */
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        /**
         * Tag 26.
         */
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        /**
         * Tag 32, int64 varint.
         */
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Tag 42 for each Note element.
         */
        public static final int NOTES_FIELD_NUMBER = 5;
        private static final NoteProto.NotesResp DEFAULT_INSTANCE;
        private static volatile Parser<NoteProto.NotesResp> PARSER;
        private int bitField0_;
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        private long timestamp_;
        /**
         * Shared empty list until first changed.
         */
        private Internal.ProtobufList<NoteProto.Note> notes_;

        /**
         * Strings start empty and the list starts shared; numbers default to 0.
         */
        private NotesResp() {
            this.errorMessage_ = "";
            this.notes_ = emptyProtobufList();
        }

        public int getStatus() {
            return this.status_;
        }

        /**
         * Any int; 0 is not encoded.
         */
        private void setStatus(int value) {
            this.status_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearStatus() {
            this.status_ = 0;
        }

        public int getErrorCode() {
            return this.errorCode_;
        }

        /**
         * Any int.
         */
        private void setErrorCode(int value) {
            this.errorCode_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearErrorCode() {
            this.errorCode_ = 0;
        }

        public String getErrorMessage() {
            return this.errorMessage_;
        }

        /**
         * Fresh UTF-8 encoding per call.
         */
        public ByteString getErrorMessageBytes() {
            return ByteString.copyFromUtf8(this.errorMessage_);
        }

        /**
         * Null throws NullPointerException.
         */
        private void setErrorMessage(String value) {
            if(value == null) {
                throw null;
            } else {
                this.errorMessage_ = value;
            }
        }

        /**
         * Resets to empty.
         */
        private void clearErrorMessage() {
            this.errorMessage_ = getDefaultInstance().getErrorMessage();
        }

        /**
         * UTF-8 validated bytes.
         */
        private void setErrorMessageBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.errorMessage_ = value.toStringUtf8();
            }
        }

        public long getTimestamp() {
            return this.timestamp_;
        }

        /**
         * Any long.
         */
        private void setTimestamp(long value) {
            this.timestamp_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearTimestamp() {
            this.timestamp_ = 0L;
        }

        /**
         * Internal list, frozen after build or parse.
         */
        public List<NoteProto.Note> getNotesList() {
            return this.notes_;
        }

        public List<? extends NoteProto.NoteOrBuilder> getNotesOrBuilderList() {
            return this.notes_;
        }

        /**
         * Number of notes.
         */
        public int getNotesCount() {
            return this.notes_.size();
        }

        /**
         * Index 0..count-1.
         */
        public NoteProto.Note getNotes(int index) {
            return (NoteProto.Note)this.notes_.get(index);
        }

        public NoteProto.NoteOrBuilder getNotesOrBuilder(int index) {
            return (NoteProto.NoteOrBuilder)this.notes_.get(index);
        }

        /**
         * First change copies the shared or frozen list.
         */
        private void ensureNotesIsMutable() {
            if(!this.notes_.isModifiable()) {
                this.notes_ = mutableCopy(this.notes_);
            }

        }

        /**
         * Replace one Note; null refused.
         */
        private void setNotes(int index, NoteProto.Note value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureNotesIsMutable();
                this.notes_.set(index, value);
            }
        }

        /**
         * Replace with a builder snapshot.
         */
        private void setNotes(int index, NoteProto.Note.Builder builderForValue) {
            this.ensureNotesIsMutable();
            this.notes_.set(index, builderForValue.build());
        }

        /**
         * Append one Note.
         */
        private void addNotes(NoteProto.Note value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureNotesIsMutable();
                this.notes_.add(value);
            }
        }

        /**
         * Insert at index; index may equal the count.
         */
        private void addNotes(int index, NoteProto.Note value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureNotesIsMutable();
                this.notes_.add(index, value);
            }
        }

        /**
         * Append a builder snapshot.
         */
        private void addNotes(NoteProto.Note.Builder builderForValue) {
            this.ensureNotesIsMutable();
            this.notes_.add(builderForValue.build());
        }

        /**
         * Insert a builder snapshot.
         */
        private void addNotes(int index, NoteProto.Note.Builder builderForValue) {
            this.ensureNotesIsMutable();
            this.notes_.add(index, builderForValue.build());
        }

        /**
         * Append every element of values.
         */
        private void addAllNotes(Iterable<? extends NoteProto.Note> values) {
            this.ensureNotesIsMutable();
            AbstractMessageLite.addAll(values, this.notes_);
        }

        /**
         * Reset to the shared empty list.
         */
        private void clearNotes() {
            this.notes_ = emptyProtobufList();
        }

        /**
         * Remove by position.
         */
        private void removeNotes(int index) {
            this.ensureNotesIsMutable();
            this.notes_.remove(index);
        }

        /**
         * Writes scalars 1 to 4 when set, then every Note as field 5; a reply with only an empty
         * list and zero values encodes to nothing.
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

            // A timestamp of 0 is omitted.
            if(this.timestamp_ != 0L) {
                output.writeInt64(4, this.timestamp_);
            }

            // Notes are written in list order, each nested with a length prefix.
            for(int i = 0; i < this.notes_.size(); ++i) {
                output.writeMessage(5, this.notes_.get(i));
            }

        }

        /**
         * Cached size. Example: status 2 and three notes of 50 bytes each give 2 + 3 × (1 + 1 +
         * 50) = 158.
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

                // int64 sizing; negative values take 10 bytes after the tag.
                if(this.timestamp_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(4, this.timestamp_);
                }

                // Each Note's own cached size feeds its length prefix.
                for(int i = 0; i < this.notes_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(5, this.notes_.get(i));
                }

                // Cached; writeTo must write exactly this many bytes.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Decodes one NotesResp from DEFAULT_INSTANCE.
         */
        public static NoteProto.NotesResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.NotesResp parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Concatenated encodings merge; the note lists append.
         */
        public static NoteProto.NotesResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.NotesResp parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Reads until end of stream.
         */
        public static NoteProto.NotesResp parseFrom(InputStream input) throws IOException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NotesResp parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Length-prefixed; null at end of stream.
         */
        public static NoteProto.NotesResp parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.NotesResp)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NotesResp parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NotesResp)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Reads to tag 0 or the stream limit.
         */
        public static NoteProto.NotesResp parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NotesResp parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NotesResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder with no notes and default scalars.
         */
        public static NoteProto.NotesResp.Builder newBuilder() {
            return (NoteProto.NotesResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copy of prototype by merge into an empty builder.
         */
        public static NoteProto.NotesResp.Builder newBuilder(NoteProto.NotesResp prototype) {
            return (NoteProto.NotesResp.Builder)((NoteProto.NotesResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Frozen default reply.
         */
        public static NoteProto.NotesResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared parser.
         */
        public static Parser<NoteProto.NotesResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Dispatch for the base class over NotesResp's five fields.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // New instance with empty list.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.NotesResp();
                // Reported initialized; nothing checked.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes the note list.
                case MAKE_IMMUTABLE:
                    this.notes_.makeImmutable();
                    return null;
                // New builder.
                case NEW_BUILDER:
                    return new NoteProto.NotesResp.Builder();
                // Merge and compare hook; scalars take non-zero or non-empty values from other,
                // and lists are joined.
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.NotesResp other = (NoteProto.NotesResp)arg1;
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    // An empty incoming error message leaves the current one.
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // this [N1] merged with other [N2, N3] gives [N1, N2, N3].
                    this.notes_ = visitor.visitList(this.notes_, other.notes_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= other.bitField0_;
                    }

                    return this;
                // Reads fields until tag 0 or end-group.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // Tag 8, status.
                                if(tag == 8) {
                                    this.status_ = input.readInt32();
                                    continue;
                                }

                                // Tag 16, errorCode.
                                if(tag == 16) {
                                    this.errorCode_ = input.readInt32();
                                    continue;
                                }

                                // Tag 26, errorMessage, UTF-8 checked.
                                if(tag == 26) {
                                    this.errorMessage_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 32, timestamp.
                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // Tag 42, one Note appended per occurrence.
                                if(tag == 42) {
                                    if(!this.notes_.isModifiable()) {
                                        this.notes_ = mutableCopy(this.notes_);
                                    }

                                    // Note's parser reads the nested record within its declared
                                    // length.
                                    this.notes_.add(input.readMessage(NoteProto.Note.parser(), extensionRegistry));
                                    continue;
                                }

                                // Unknown tags are dropped.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            // End of input or end-group.
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // Partial reply attached to the wrapped exception.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Other I/O errors converted.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to return DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Shared parser under double-checked locking.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(NoteProto.NotesResp.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                // Unsupported request.
                default:
                    throw new UnsupportedOperationException();
            }

            // Shared return value.
            return DEFAULT_INSTANCE;
        }

        static {
            // Created and frozen at class load.
            DEFAULT_INSTANCE = new NoteProto.NotesResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder for NotesResp; reads delegate, writes copy first.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.NotesResp, NoteProto.NotesResp.Builder> implements NoteProto.NotesRespOrBuilder {
            /**
             * Starts on the frozen default.
             */
            private Builder() {
                super(NoteProto.NotesResp.DEFAULT_INSTANCE);
            }

            public int getStatus() {
                return ((NoteProto.NotesResp)this.instance).getStatus();
            }

            /**
             * Sets status.
             */
            public NoteProto.NotesResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setStatus(value);
                return this;
            }

            /**
             * Resets status.
             */
            public NoteProto.NotesResp.Builder clearStatus() {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((NoteProto.NotesResp)this.instance).getErrorCode();
            }

            /**
             * Sets errorCode.
             */
            public NoteProto.NotesResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setErrorCode(value);
                return this;
            }

            /**
             * Resets errorCode.
             */
            public NoteProto.NotesResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((NoteProto.NotesResp)this.instance).getErrorMessage();
            }

            public ByteString getErrorMessageBytes() {
                return ((NoteProto.NotesResp)this.instance).getErrorMessageBytes();
            }

            /**
             * Sets errorMessage; null refused.
             */
            public NoteProto.NotesResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setErrorMessage(value);
                return this;
            }

            /**
             * Clears errorMessage.
             */
            public NoteProto.NotesResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).clearErrorMessage();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.NotesResp.Builder setErrorMessageBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setErrorMessageBytes(value);
                return this;
            }

            public long getTimestamp() {
                return ((NoteProto.NotesResp)this.instance).getTimestamp();
            }

            /**
             * Sets timestamp.
             */
            public NoteProto.NotesResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setTimestamp(value);
                return this;
            }

            /**
             * Clears timestamp.
             */
            public NoteProto.NotesResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).clearTimestamp();
                return this;
            }

            /**
             * Unmodifiable view of the notes.
             */
            public List<NoteProto.Note> getNotesList() {
                return Collections.unmodifiableList(((NoteProto.NotesResp)this.instance).getNotesList());
            }

            public int getNotesCount() {
                return ((NoteProto.NotesResp)this.instance).getNotesCount();
            }

            public NoteProto.Note getNotes(int index) {
                return ((NoteProto.NotesResp)this.instance).getNotes(index);
            }

            /**
             * Replaces one note.
             */
            public NoteProto.NotesResp.Builder setNotes(int index, NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setNotes(index, value);
                return this;
            }

            /**
             * Replaces with a builder snapshot.
             */
            public NoteProto.NotesResp.Builder setNotes(int index, NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).setNotes(index, builderForValue);
                return this;
            }

            /**
             * Appends one note.
             */
            public NoteProto.NotesResp.Builder addNotes(NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).addNotes(value);
                return this;
            }

            /**
             * Inserts at index.
             */
            public NoteProto.NotesResp.Builder addNotes(int index, NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).addNotes(index, value);
                return this;
            }

            /**
             * Appends a builder snapshot.
             */
            public NoteProto.NotesResp.Builder addNotes(NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).addNotes(builderForValue);
                return this;
            }

            /**
             * Inserts a builder snapshot.
             */
            public NoteProto.NotesResp.Builder addNotes(int index, NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).addNotes(index, builderForValue);
                return this;
            }

            /**
             * Appends all values.
             */
            public NoteProto.NotesResp.Builder addAllNotes(Iterable<? extends NoteProto.Note> values) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).addAllNotes(values);
                return this;
            }

            /**
             * Empties the list.
             */
            public NoteProto.NotesResp.Builder clearNotes() {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).clearNotes();
                return this;
            }

            /**
             * Removes by position.
             */
            public NoteProto.NotesResp.Builder removeNotes(int index) {
                this.copyOnWrite();
                ((NoteProto.NotesResp)this.instance).removeNotes(index);
                return this;
            }
        }
    }

    /**
     * Read-only view of NoteResp; hasNote tells whether a Note is actually held.
     */
    public interface NoteRespOrBuilder extends MessageLiteOrBuilder {
        int getStatus();

        int getErrorCode();

        String getErrorMessage();

        ByteString getErrorMessageBytes();

        long getTimestamp();

        boolean hasNote();

        NoteProto.Note getNote();
    }

    /**
     * Reply-style message holding at most one Note as field 5; unlike the scalar fields, the Note
     * has real presence tracked by null.
     */
    public static final class NoteResp extends GeneratedMessageLite<NoteProto.NoteResp, NoteProto.NoteResp.Builder> implements NoteProto.NoteRespOrBuilder {
        public static final int STATUS_FIELD_NUMBER = 1;
        public static final int ERRORCODE_FIELD_NUMBER = 2;
        public static final int ERRORMESSAGE_FIELD_NUMBER = 3;
        public static final int TIMESTAMP_FIELD_NUMBER = 4;
        /**
         * Tag (5 << 3) | 2 = 42.
         */
        public static final int NOTE_FIELD_NUMBER = 5;
        private static final NoteProto.NoteResp DEFAULT_INSTANCE;
        private static volatile Parser<NoteProto.NoteResp> PARSER;
        private int status_;
        private int errorCode_;
        private String errorMessage_;
        private long timestamp_;
        /**
         * Null means no Note; getNote hides the null by returning Note's default instance.
         */
        private NoteProto.Note note_;

        /**
         * note_ stays null, so hasNote starts false.
         */
        private NoteResp() {
            this.errorMessage_ = "";
        }

        public int getStatus() {
            return this.status_;
        }

        /**
         * Any int; 0 not encoded.
         */
        private void setStatus(int value) {
            this.status_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearStatus() {
            this.status_ = 0;
        }

        public int getErrorCode() {
            return this.errorCode_;
        }

        /**
         * Any int.
         */
        private void setErrorCode(int value) {
            this.errorCode_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearErrorCode() {
            this.errorCode_ = 0;
        }

        public String getErrorMessage() {
            return this.errorMessage_;
        }

        /**
         * Fresh UTF-8 encoding.
         */
        public ByteString getErrorMessageBytes() {
            return ByteString.copyFromUtf8(this.errorMessage_);
        }

        /**
         * Null refused.
         */
        private void setErrorMessage(String value) {
            if(value == null) {
                throw null;
            } else {
                this.errorMessage_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearErrorMessage() {
            this.errorMessage_ = getDefaultInstance().getErrorMessage();
        }

        /**
         * UTF-8 validated.
         */
        private void setErrorMessageBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.errorMessage_ = value.toStringUtf8();
            }
        }

        public long getTimestamp() {
            return this.timestamp_;
        }

        /**
         * Any long.
         */
        private void setTimestamp(long value) {
            this.timestamp_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearTimestamp() {
            this.timestamp_ = 0L;
        }

        /**
         * True for any non-null note, even one equal to Note's default instance.
         */
        public boolean hasNote() {
            return this.note_ != null;
        }

        /**
         * Never returns null, so callers can read fields of the result without checking hasNote.
         */
        public NoteProto.Note getNote() {
            return this.note_ == null?NoteProto.Note.getDefaultInstance():this.note_;
        }

        /**
         * Stores the Note reference; null throws NullPointerException, use clearNote to remove.
         */
        private void setNote(NoteProto.Note value) {
            if(value == null) {
                throw null;
            } else {
                this.note_ = value;
            }
        }

        /**
         * Stores a snapshot from the builder.
         */
        private void setNote(NoteProto.Note.Builder builderForValue) {
            this.note_ = (NoteProto.Note)builderForValue.build();
        }

        /**
         * Combines value into the current note field by field. Example: current name "a" and width
         * 10, merging a Note with only width 20 gives name "a" and width 20.
         */
        private void mergeNote(NoteProto.Note value) {
            // With no note or only the default instance there is nothing to keep, so value is
            // stored directly.
            if(this.note_ != null && this.note_ != NoteProto.Note.getDefaultInstance()) {
                // Builds a new Note from the old one plus value; buildPartial skips the
                // initialization check.
                this.note_ = (NoteProto.Note) ((NoteProto.Note.Builder) NoteProto.Note.newBuilder(this.note_).mergeFrom(value)).buildPartial();
            } else {
                this.note_ = value;
            }

        }

        /**
         * Null makes hasNote false and removes field 5 from the encoding.
         */
        private void clearNote() {
            this.note_ = null;
        }

        /**
         * Writes scalars when set, then the Note when present.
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

            // A present note is written even if empty. Example: setNote(Note.getDefaultInstance())
            // writes tag 42 and length 0, two bytes.
            if(this.note_ != null) {
                output.writeMessage(5, this.getNote());
            }

        }

        /**
         * Cached size. Example: errorCode 5 and a Note of 30 bytes give 2 + (1 + 1 + 30) = 34.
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

                // Same null test as writeTo, keeping sizes in step.
                if(this.note_ != null) {
                    size += CodedOutputStream.computeMessageSize(5, this.getNote());
                }

                // Cached for writeTo and callers.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Decodes one NoteResp.
         */
        public static NoteProto.NoteResp parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.NoteResp parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * A Note appearing twice in the array is merged, not replaced, per the MERGE_FROM_STREAM
         * branch.
         */
        public static NoteProto.NoteResp parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.NoteResp parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Reads to end of stream.
         */
        public static NoteProto.NoteResp parseFrom(InputStream input) throws IOException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NoteResp parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Length-prefixed; null at end of stream.
         */
        public static NoteProto.NoteResp parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.NoteResp)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NoteResp parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NoteResp)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Reads to tag 0 or the limit.
         */
        public static NoteProto.NoteResp parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.NoteResp parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.NoteResp)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder with no note.
         */
        public static NoteProto.NoteResp.Builder newBuilder() {
            return (NoteProto.NoteResp.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copy of prototype through merge; the note is merged into a null note, so it is taken as
         * is.
         */
        public static NoteProto.NoteResp.Builder newBuilder(NoteProto.NoteResp prototype) {
            return (NoteProto.NoteResp.Builder)((NoteProto.NoteResp.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Frozen default; its hasNote is false.
         */
        public static NoteProto.NoteResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared parser.
         */
        public static Parser<NoteProto.NoteResp> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Dispatch for the base class over NoteResp's five fields.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // New instance without a note.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.NoteResp();
                // Reported initialized; nothing checked.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Nothing to freeze: the nested Note is already frozen by its own build or parse.
                case MAKE_IMMUTABLE:
                    return null;
                case NEW_BUILDER:
                    // New builder.
                    return new NoteProto.NoteResp.Builder();
                // Merge and compare hook; visitMessage merges nested notes under the merge visitor
                // rather than replacing them.
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.NoteResp other = (NoteProto.NoteResp)arg1;
                    this.status_ = visitor.visitInt(this.status_ != 0, this.status_, other.status_ != 0, other.status_);
                    this.errorCode_ = visitor.visitInt(this.errorCode_ != 0, this.errorCode_, other.errorCode_ != 0, other.errorCode_);
                    this.errorMessage_ = visitor.visitString(!this.errorMessage_.isEmpty(), this.errorMessage_, !other.errorMessage_.isEmpty(), other.errorMessage_);
                    this.timestamp_ = visitor.visitLong(this.timestamp_ != 0L, this.timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    // When only one side has a note, that one is used.
                    this.note_ = (NoteProto.Note)visitor.visitMessage(this.note_, other.note_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                    }

                    return this;
                // Reads fields until tag 0 or end-group.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            if(tag != 0) {
                                // Tag 8, status.
                                if(tag == 8) {
                                    this.status_ = input.readInt32();
                                    continue;
                                }

                                // Tag 16, errorCode.
                                if(tag == 16) {
                                    this.errorCode_ = input.readInt32();
                                    continue;
                                }

                                // Tag 26, errorMessage.
                                if(tag == 26) {
                                    this.errorMessage_ = input.readStringRequireUtf8();
                                    continue;
                                }

                                // Tag 32, timestamp.
                                if(tag == 32) {
                                    this.timestamp_ = input.readInt64();
                                    continue;
                                }

                                // Tag 42: a second Note record merges into the first, as protobuf
                                // requires for a singular message field.
                                if(tag == 42) {
                                    NoteProto.Note.Builder noteBuilder = null;
                                    // The existing note is turned into a builder before it is
                                    // overwritten below.
                                    if(this.note_ != null) {
                                        noteBuilder = this.note_.toBuilder();
                                    }

                                    // Reads the new record into note_ first.
                                    this.note_ = input.readMessage(NoteProto.Note.parser(), extensionRegistry);
                                    // If there was an earlier note, the new one is merged on top:
                                    // non-empty fields of the new one win and draw lists append.
                                    if(noteBuilder != null) {
                                        noteBuilder.mergeFrom(this.note_);
                                        this.note_ = noteBuilder.buildPartial();
                                    }
                                    continue;
                                }

                                // Unknown tags dropped.
                                if(input.skipField(tag)) {
                                    continue;
                                }
                            }

                            // End of input or end-group.
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            // Partial reply attached.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Other I/O errors converted.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to return DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Shared parser under a class lock.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(NoteProto.NoteResp.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                // Unsupported request.
                default:
                    throw new UnsupportedOperationException();
            }

            // Shared return value.
            return DEFAULT_INSTANCE;
        }

        static {
            // Created and frozen at class load.
            DEFAULT_INSTANCE = new NoteProto.NoteResp();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder for NoteResp; reads delegate, writes copy first.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.NoteResp, NoteProto.NoteResp.Builder> implements NoteProto.NoteRespOrBuilder {
            /**
             * Starts on the frozen default.
             */
            private Builder() {
                super(NoteProto.NoteResp.DEFAULT_INSTANCE);
            }

            public int getStatus() {
                return ((NoteProto.NoteResp)this.instance).getStatus();
            }

            /**
             * Sets status.
             */
            public NoteProto.NoteResp.Builder setStatus(int value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setStatus(value);
                return this;
            }

            /**
             * Resets status.
             */
            public NoteProto.NoteResp.Builder clearStatus() {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).clearStatus();
                return this;
            }

            public int getErrorCode() {
                return ((NoteProto.NoteResp)this.instance).getErrorCode();
            }

            /**
             * Sets errorCode.
             */
            public NoteProto.NoteResp.Builder setErrorCode(int value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setErrorCode(value);
                return this;
            }

            /**
             * Resets errorCode.
             */
            public NoteProto.NoteResp.Builder clearErrorCode() {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).clearErrorCode();
                return this;
            }

            public String getErrorMessage() {
                return ((NoteProto.NoteResp)this.instance).getErrorMessage();
            }

            public ByteString getErrorMessageBytes() {
                return ((NoteProto.NoteResp)this.instance).getErrorMessageBytes();
            }

            /**
             * Sets errorMessage.
             */
            public NoteProto.NoteResp.Builder setErrorMessage(String value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setErrorMessage(value);
                return this;
            }

            /**
             * Clears errorMessage.
             */
            public NoteProto.NoteResp.Builder clearErrorMessage() {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).clearErrorMessage();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.NoteResp.Builder setErrorMessageBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setErrorMessageBytes(value);
                return this;
            }

            public long getTimestamp() {
                return ((NoteProto.NoteResp)this.instance).getTimestamp();
            }

            /**
             * Sets timestamp.
             */
            public NoteProto.NoteResp.Builder setTimestamp(long value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setTimestamp(value);
                return this;
            }

            /**
             * Clears timestamp.
             */
            public NoteProto.NoteResp.Builder clearTimestamp() {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).clearTimestamp();
                return this;
            }

            /**
             * Whether the builder currently holds a note.
             */
            public boolean hasNote() {
                return ((NoteProto.NoteResp)this.instance).hasNote();
            }

            /**
             * Current note or Note's default instance.
             */
            public NoteProto.Note getNote() {
                return ((NoteProto.NoteResp)this.instance).getNote();
            }

            /**
             * Replaces the note; null refused.
             */
            public NoteProto.NoteResp.Builder setNote(NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setNote(value);
                return this;
            }

            /**
             * Replaces with a snapshot of a Note builder.
             */
            public NoteProto.NoteResp.Builder setNote(NoteProto.Note.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).setNote(builderForValue);
                return this;
            }

            /**
             * Merges value into the held note as described in NoteResp.mergeNote.
             */
            public NoteProto.NoteResp.Builder mergeNote(NoteProto.Note value) {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).mergeNote(value);
                return this;
            }

            /**
             * Removes the note so hasNote becomes false.
             */
            public NoteProto.NoteResp.Builder clearNote() {
                this.copyOnWrite();
                ((NoteProto.NoteResp)this.instance).clearNote();
                return this;
            }
        }
    }

    /**
     * Read-only view of Note's 29 fields shared by the message and its builder.
     */
    public interface NoteOrBuilder extends MessageLiteOrBuilder {
        String getNoteId();

        ByteString getNoteIdBytes();

        String getUuid();

        ByteString getUuidBytes();

        String getName();

        ByteString getNameBytes();

        int getWidth();

        int getHeight();

        int getVersion();

        long getSize();

        int getCurOprNo();

        int getServerOprNo();

        String getParentUuid();

        ByteString getParentUuidBytes();

        String getPenArray();

        ByteString getPenArrayBytes();

        int getCurrentPenType();

        String getBgImgKey();

        ByteString getBgImgKeyBytes();

        int getBgImgType();

        String getImageKey();

        ByteString getImageKeyBytes();

        String getThumbnailKey();

        ByteString getThumbnailKeyBytes();

        boolean getDelFlag();

        long getTopDate();

        long getCreateDate();

        long getModifyDate();

        long getSyncDate();

        boolean hasSc();

        NoteProto.SimpleCategory getSc();

        List<NoteProto.Draw> getDrawsList();

        NoteProto.Draw getDraws(int index);

        int getDrawsCount();

        int getModel();

        long getBgUpdateTime();

        int getImportant();

        String getLabel();

        ByteString getLabelBytes();

        long getSortTimestamp();

        String getMountedImages();

        ByteString getMountedImagesBytes();
    }

    /**
     * Central record with 29 fields numbered 1 to 29: strings, int32 and int64 values, one bool,
     * an optional SimpleCategory as field 22 and a repeated Draw list as field 23. Fields 16 and
     * up need two-byte tags.
     */
    public static final class Note extends GeneratedMessageLite<NoteProto.Note, NoteProto.Note.Builder> implements NoteProto.NoteOrBuilder {
        /**
         * Tag 10.
         */
        public static final int NOTEID_FIELD_NUMBER = 1;
        public static final int UUID_FIELD_NUMBER = 2;
        public static final int NAME_FIELD_NUMBER = 3;
        /**
         * Varint, tag (4 << 3) | 0 = 32.
         */
        public static final int WIDTH_FIELD_NUMBER = 4;
        public static final int HEIGHT_FIELD_NUMBER = 5;
        public static final int VERSION_FIELD_NUMBER = 6;
        /**
         * int64 varint, tag 56.
         */
        public static final int SIZE_FIELD_NUMBER = 7;
        public static final int CUROPRNO_FIELD_NUMBER = 8;
        public static final int SERVEROPRNO_FIELD_NUMBER = 9;
        /**
         * Tag (10 << 3) | 2 = 82.
         */
        public static final int PARENTUUID_FIELD_NUMBER = 10;
        public static final int PENARRAY_FIELD_NUMBER = 11;
        public static final int CURRENTPENTYPE_FIELD_NUMBER = 12;
        public static final int BGIMGKEY_FIELD_NUMBER = 13;
        public static final int BGIMGTYPE_FIELD_NUMBER = 14;
        public static final int IMAGEKEY_FIELD_NUMBER = 15;
        /**
         * Tag (16 << 3) | 2 = 130, the first tag needing two varint bytes.
         */
        public static final int THUMBNAILKEY_FIELD_NUMBER = 16;
        /**
         * Bool field, tag (17 << 3) | 0 = 136.
         */
        public static final int DELFLAG_FIELD_NUMBER = 17;
        public static final int TOPDATE_FIELD_NUMBER = 18;
        public static final int CREATEDATE_FIELD_NUMBER = 19;
        public static final int MODIFYDATE_FIELD_NUMBER = 20;
        public static final int SYNCDATE_FIELD_NUMBER = 21;
        /**
         * Nested message, tag (22 << 3) | 2 = 178.
         */
        public static final int SC_FIELD_NUMBER = 22;
        /**
         * Repeated nested message, tag (23 << 3) | 2 = 186 for each element.
         */
        public static final int DRAWS_FIELD_NUMBER = 23;
        public static final int MODEL_FIELD_NUMBER = 24;
        public static final int BGUPDATETIME_FIELD_NUMBER = 25;
        public static final int IMPORTANT_FIELD_NUMBER = 26;
        public static final int LABEL_FIELD_NUMBER = 27;
        public static final int SORTTIMESTAMP_FIELD_NUMBER = 28;
        /**
         * Last field, tag (29 << 3) | 2 = 234.
         */
        public static final int MOUNTEDIMAGES_FIELD_NUMBER = 29;
        private static final NoteProto.Note DEFAULT_INSTANCE;
        private static volatile Parser<NoteProto.Note> PARSER;
        private int bitField0_;
        private String noteId_;
        private String uuid_;
        private String name_;
        private int width_;
        private int height_;
        private int version_;
        private long size_;
        private int curOprNo_;
        private int serverOprNo_;
        private String parentUuid_;
        private String penArray_;
        private int currentPenType_;
        private String bgImgKey_;
        private int bgImgType_;
        private String imageKey_;
        private String thumbnailKey_;
        private boolean delFlag_;
        private long topDate_;
        private long createDate_;
        private long modifyDate_;
        private long syncDate_;
        /**
         * Null means no category; getSc then returns SimpleCategory's default instance.
         */
        private NoteProto.SimpleCategory sc_;
        /**
         * Shared empty list until first changed.
         */
        private Internal.ProtobufList<NoteProto.Draw> draws_;
        private int model_;
        private long bgUpdateTime_;
        private int important_;
        private String label_;
        private long sortTimestamp_;
        private String mountedImages_;

        /**
         * Every string field starts empty and the Draw list starts as the shared empty list;
         * numbers default to 0, delFlag_ to false and sc_ to null.
         */
        private Note() {
            this.noteId_ = "";
            this.uuid_ = "";
            this.name_ = "";
            this.parentUuid_ = "";
            this.penArray_ = "";
            this.bgImgKey_ = "";
            this.imageKey_ = "";
            this.thumbnailKey_ = "";
            this.draws_ = emptyProtobufList();
            this.label_ = "";
            this.mountedImages_ = "";
        }

        public String getNoteId() {
            return this.noteId_;
        }

        /**
         * Fresh UTF-8 encoding per call.
         */
        public ByteString getNoteIdBytes() {
            return ByteString.copyFromUtf8(this.noteId_);
        }

        /**
         * Null refused; any string stored.
         */
        private void setNoteId(String value) {
            if(value == null) {
                throw null;
            } else {
                this.noteId_ = value;
            }
        }

        /**
         * Reset to empty, so field 1 is omitted.
         */
        private void clearNoteId() {
            this.noteId_ = getDefaultInstance().getNoteId();
        }

        /**
         * Bytes must be valid UTF-8.
         */
        private void setNoteIdBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.noteId_ = value.toStringUtf8();
            }
        }

        public String getUuid() {
            return this.uuid_;
        }

        public ByteString getUuidBytes() {
            return ByteString.copyFromUtf8(this.uuid_);
        }

        /**
         * Null refused.
         */
        private void setUuid(String value) {
            if(value == null) {
                throw null;
            } else {
                this.uuid_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearUuid() {
            this.uuid_ = getDefaultInstance().getUuid();
        }

        /**
         * UTF-8 validated.
         */
        private void setUuidBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.uuid_ = value.toStringUtf8();
            }
        }

        public String getName() {
            return this.name_;
        }

        public ByteString getNameBytes() {
            return ByteString.copyFromUtf8(this.name_);
        }

        /**
         * Null refused.
         */
        private void setName(String value) {
            if(value == null) {
                throw null;
            } else {
                this.name_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearName() {
            this.name_ = getDefaultInstance().getName();
        }

        /**
         * UTF-8 validated.
         */
        private void setNameBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.name_ = value.toStringUtf8();
            }
        }

        public int getWidth() {
            return this.width_;
        }

        /**
         * Any int; negative values encode as 10-byte varints.
         */
        private void setWidth(int value) {
            this.width_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearWidth() {
            this.width_ = 0;
        }

        public int getHeight() {
            return this.height_;
        }

        /**
         * Any int.
         */
        private void setHeight(int value) {
            this.height_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearHeight() {
            this.height_ = 0;
        }

        public int getVersion() {
            return this.version_;
        }

        /**
         * Any int.
         */
        private void setVersion(int value) {
            this.version_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearVersion() {
            this.version_ = 0;
        }

        public long getSize() {
            return this.size_;
        }

        /**
         * Any long.
         */
        private void setSize(long value) {
            this.size_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearSize() {
            this.size_ = 0L;
        }

        public int getCurOprNo() {
            return this.curOprNo_;
        }

        /**
         * Any int.
         */
        private void setCurOprNo(int value) {
            this.curOprNo_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearCurOprNo() {
            this.curOprNo_ = 0;
        }

        public int getServerOprNo() {
            return this.serverOprNo_;
        }

        /**
         * Any int.
         */
        private void setServerOprNo(int value) {
            this.serverOprNo_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearServerOprNo() {
            this.serverOprNo_ = 0;
        }

        public String getParentUuid() {
            return this.parentUuid_;
        }

        public ByteString getParentUuidBytes() {
            return ByteString.copyFromUtf8(this.parentUuid_);
        }

        /**
         * Null refused.
         */
        private void setParentUuid(String value) {
            if(value == null) {
                throw null;
            } else {
                this.parentUuid_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearParentUuid() {
            this.parentUuid_ = getDefaultInstance().getParentUuid();
        }

        /**
         * UTF-8 validated.
         */
        private void setParentUuidBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.parentUuid_ = value.toStringUtf8();
            }
        }

        public String getPenArray() {
            return this.penArray_;
        }

        public ByteString getPenArrayBytes() {
            return ByteString.copyFromUtf8(this.penArray_);
        }

        /**
         * Null refused; content stored unparsed as one string.
         */
        private void setPenArray(String value) {
            if(value == null) {
                throw null;
            } else {
                this.penArray_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearPenArray() {
            this.penArray_ = getDefaultInstance().getPenArray();
        }

        /**
         * UTF-8 validated.
         */
        private void setPenArrayBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.penArray_ = value.toStringUtf8();
            }
        }

        public int getCurrentPenType() {
            return this.currentPenType_;
        }

        /**
         * Any int.
         */
        private void setCurrentPenType(int value) {
            this.currentPenType_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearCurrentPenType() {
            this.currentPenType_ = 0;
        }

        public String getBgImgKey() {
            return this.bgImgKey_;
        }

        public ByteString getBgImgKeyBytes() {
            return ByteString.copyFromUtf8(this.bgImgKey_);
        }

        /**
         * Null refused.
         */
        private void setBgImgKey(String value) {
            if(value == null) {
                throw null;
            } else {
                this.bgImgKey_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearBgImgKey() {
            this.bgImgKey_ = getDefaultInstance().getBgImgKey();
        }

        /**
         * UTF-8 validated.
         */
        private void setBgImgKeyBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.bgImgKey_ = value.toStringUtf8();
            }
        }

        public int getBgImgType() {
            return this.bgImgType_;
        }

        /**
         * Any int.
         */
        private void setBgImgType(int value) {
            this.bgImgType_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearBgImgType() {
            this.bgImgType_ = 0;
        }

        public String getImageKey() {
            return this.imageKey_;
        }

        public ByteString getImageKeyBytes() {
            return ByteString.copyFromUtf8(this.imageKey_);
        }

        /**
         * Null refused.
         */
        private void setImageKey(String value) {
            if(value == null) {
                throw null;
            } else {
                this.imageKey_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearImageKey() {
            this.imageKey_ = getDefaultInstance().getImageKey();
        }

        /**
         * UTF-8 validated.
         */
        private void setImageKeyBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.imageKey_ = value.toStringUtf8();
            }
        }

        public String getThumbnailKey() {
            return this.thumbnailKey_;
        }

        public ByteString getThumbnailKeyBytes() {
            return ByteString.copyFromUtf8(this.thumbnailKey_);
        }

        /**
         * Null refused.
         */
        private void setThumbnailKey(String value) {
            if(value == null) {
                throw null;
            } else {
                this.thumbnailKey_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearThumbnailKey() {
            this.thumbnailKey_ = getDefaultInstance().getThumbnailKey();
        }

        /**
         * UTF-8 validated.
         */
        private void setThumbnailKeyBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.thumbnailKey_ = value.toStringUtf8();
            }
        }

        public boolean getDelFlag() {
            return this.delFlag_;
        }

        /**
         * Only true is ever encoded; false is the same as unset.
         */
        private void setDelFlag(boolean value) {
            this.delFlag_ = value;
        }

        /**
         * Back to false.
         */
        private void clearDelFlag() {
            this.delFlag_ = false;
        }

        public long getTopDate() {
            return this.topDate_;
        }

        /**
         * Any long.
         */
        private void setTopDate(long value) {
            this.topDate_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearTopDate() {
            this.topDate_ = 0L;
        }

        public long getCreateDate() {
            return this.createDate_;
        }

        /**
         * Any long.
         */
        private void setCreateDate(long value) {
            this.createDate_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearCreateDate() {
            this.createDate_ = 0L;
        }

        public long getModifyDate() {
            return this.modifyDate_;
        }

        /**
         * Any long.
         */
        private void setModifyDate(long value) {
            this.modifyDate_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearModifyDate() {
            this.modifyDate_ = 0L;
        }

        public long getSyncDate() {
            return this.syncDate_;
        }

        /**
         * Any long.
         */
        private void setSyncDate(long value) {
            this.syncDate_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearSyncDate() {
            this.syncDate_ = 0L;
        }

        /**
         * True for any non-null category, even an empty one.
         */
        public boolean hasSc() {
            return this.sc_ != null;
        }

        /**
         * Never null, so callers can read getSc().getCateId() without checking hasSc.
         */
        public NoteProto.SimpleCategory getSc() {
            return this.sc_ == null?NoteProto.SimpleCategory.getDefaultInstance():this.sc_;
        }

        /**
         * Stores the category; null refused, use clearSc to remove.
         */
        private void setSc(NoteProto.SimpleCategory value) {
            if(value == null) {
                throw null;
            } else {
                this.sc_ = value;
            }
        }

        /**
         * Stores a snapshot from the builder.
         */
        private void setSc(NoteProto.SimpleCategory.Builder builderForValue) {
            this.sc_ = (NoteProto.SimpleCategory)builderForValue.build();
        }

        /**
         * Combines value into the current category. Example: current cateId "a" and newPid "p",
         * merging one with only newPid "q" gives cateId "a" and newPid "q".
         */
        private void mergeSc(NoteProto.SimpleCategory value) {
            // With no category or only the default, value is stored as is.
            if(this.sc_ != null && this.sc_ != NoteProto.SimpleCategory.getDefaultInstance()) {
                // Builds a new category from the old one plus value.
                this.sc_ = (NoteProto.SimpleCategory) ((NoteProto.SimpleCategory.Builder) NoteProto.SimpleCategory.newBuilder(this.sc_).mergeFrom(value)).buildPartial();
            } else {
                this.sc_ = value;
            }

        }

        /**
         * Null makes hasSc false and drops field 22 from the encoding.
         */
        private void clearSc() {
            this.sc_ = null;
        }

        /**
         * Internal list, frozen after build or parse.
         */
        public List<NoteProto.Draw> getDrawsList() {
            return this.draws_;
        }

        public List<? extends NoteProto.DrawOrBuilder> getDrawsOrBuilderList() {
            return this.draws_;
        }

        /**
         * Number of Draw entries.
         */
        public int getDrawsCount() {
            return this.draws_.size();
        }

        /**
         * Index 0..count-1.
         */
        public NoteProto.Draw getDraws(int index) {
            return (NoteProto.Draw)this.draws_.get(index);
        }

        public NoteProto.DrawOrBuilder getDrawsOrBuilder(int index) {
            return (NoteProto.DrawOrBuilder)this.draws_.get(index);
        }

        /**
         * First change copies the shared or frozen list.
         */
        private void ensureDrawsIsMutable() {
            if(!this.draws_.isModifiable()) {
                this.draws_ = mutableCopy(this.draws_);
            }

        }

        /**
         * Replace one Draw; null refused.
         */
        private void setDraws(int index, NoteProto.Draw value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureDrawsIsMutable();
                this.draws_.set(index, value);
            }
        }

        /**
         * Replace with a builder snapshot.
         */
        private void setDraws(int index, NoteProto.Draw.Builder builderForValue) {
            this.ensureDrawsIsMutable();
            this.draws_.set(index, builderForValue.build());
        }

        /**
         * Append one Draw.
         */
        private void addDraws(NoteProto.Draw value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureDrawsIsMutable();
                this.draws_.add(value);
            }
        }

        /**
         * Insert at index.
         */
        private void addDraws(int index, NoteProto.Draw value) {
            if(value == null) {
                throw null;
            } else {
                this.ensureDrawsIsMutable();
                this.draws_.add(index, value);
            }
        }

        /**
         * Append a builder snapshot.
         */
        private void addDraws(NoteProto.Draw.Builder builderForValue) {
            this.ensureDrawsIsMutable();
            this.draws_.add(builderForValue.build());
        }

        /**
         * Insert a builder snapshot.
         */
        private void addDraws(int index, NoteProto.Draw.Builder builderForValue) {
            this.ensureDrawsIsMutable();
            this.draws_.add(index, builderForValue.build());
        }

        /**
         * Append all values.
         */
        private void addAllDraws(Iterable<? extends NoteProto.Draw> values) {
            this.ensureDrawsIsMutable();
            AbstractMessageLite.addAll(values, this.draws_);
        }

        /**
         * Reset to the shared empty list.
         */
        private void clearDraws() {
            this.draws_ = emptyProtobufList();
        }

        /**
         * Remove by position.
         */
        private void removeDraws(int index) {
            this.ensureDrawsIsMutable();
            this.draws_.remove(index);
        }

        public int getModel() {
            return this.model_;
        }

        /**
         * Any int.
         */
        private void setModel(int value) {
            this.model_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearModel() {
            this.model_ = 0;
        }

        public long getBgUpdateTime() {
            return this.bgUpdateTime_;
        }

        /**
         * Any long.
         */
        private void setBgUpdateTime(long value) {
            this.bgUpdateTime_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearBgUpdateTime() {
            this.bgUpdateTime_ = 0L;
        }

        public int getImportant() {
            return this.important_;
        }

        /**
         * Any int.
         */
        private void setImportant(int value) {
            this.important_ = value;
        }

        /**
         * Back to 0.
         */
        private void clearImportant() {
            this.important_ = 0;
        }

        public String getLabel() {
            return this.label_;
        }

        public ByteString getLabelBytes() {
            return ByteString.copyFromUtf8(this.label_);
        }

        /**
         * Null refused.
         */
        private void setLabel(String value) {
            if(value == null) {
                throw null;
            } else {
                this.label_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearLabel() {
            this.label_ = getDefaultInstance().getLabel();
        }

        /**
         * UTF-8 validated.
         */
        private void setLabelBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.label_ = value.toStringUtf8();
            }
        }

        public long getSortTimestamp() {
            return this.sortTimestamp_;
        }

        /**
         * Any long.
         */
        private void setSortTimestamp(long value) {
            this.sortTimestamp_ = value;
        }

        /**
         * Back to 0L.
         */
        private void clearSortTimestamp() {
            this.sortTimestamp_ = 0L;
        }

        public String getMountedImages() {
            return this.mountedImages_;
        }

        public ByteString getMountedImagesBytes() {
            return ByteString.copyFromUtf8(this.mountedImages_);
        }

        /**
         * Null refused; the string is stored as given.
         */
        private void setMountedImages(String value) {
            if(value == null) {
                throw null;
            } else {
                this.mountedImages_ = value;
            }
        }

        /**
         * Reset to empty.
         */
        private void clearMountedImages() {
            this.mountedImages_ = getDefaultInstance().getMountedImages();
        }

        /**
         * UTF-8 validated.
         */
        private void setMountedImagesBytes(ByteString value) {
            if(value == null) {
                throw null;
            } else {
                checkByteStringIsUtf8(value);
                this.mountedImages_ = value.toStringUtf8();
            }
        }

        /**
         * Writes fields 1 to 29 in order, skipping zero, false, empty and null; the Draw list is
         * written between fields 22 and 24, matching its field number.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            if(!this.noteId_.isEmpty()) {
                output.writeString(1, this.getNoteId());
            }

            // Each string is skipped when empty, here and in the checks below.
            if(!this.uuid_.isEmpty()) {
                output.writeString(2, this.getUuid());
            }

            if(!this.name_.isEmpty()) {
                output.writeString(3, this.getName());
            }

            if(this.width_ != 0) {
                output.writeInt32(4, this.width_);
            }

            if(this.height_ != 0) {
                output.writeInt32(5, this.height_);
            }

            if(this.version_ != 0) {
                output.writeInt32(6, this.version_);
            }

            // size_ is int64; a negative value takes 10 bytes after the tag.
            if(this.size_ != 0L) {
                output.writeInt64(7, this.size_);
            }

            if(this.curOprNo_ != 0) {
                output.writeInt32(8, this.curOprNo_);
            }

            if(this.serverOprNo_ != 0) {
                output.writeInt32(9, this.serverOprNo_);
            }

            if(!this.parentUuid_.isEmpty()) {
                output.writeString(10, this.getParentUuid());
            }

            if(!this.penArray_.isEmpty()) {
                output.writeString(11, this.getPenArray());
            }

            if(this.currentPenType_ != 0) {
                output.writeInt32(12, this.currentPenType_);
            }

            if(!this.bgImgKey_.isEmpty()) {
                output.writeString(13, this.getBgImgKey());
            }

            if(this.bgImgType_ != 0) {
                output.writeInt32(14, this.bgImgType_);
            }

            if(!this.imageKey_.isEmpty()) {
                output.writeString(15, this.getImageKey());
            }

            // Field 16 has a two-byte tag, 130 as a varint.
            if(!this.thumbnailKey_.isEmpty()) {
                output.writeString(16, this.getThumbnailKey());
            }

            // Only true is written, as tag 136 then one byte.
            if(this.delFlag_) {
                output.writeBool(17, this.delFlag_);
            }

            if(this.topDate_ != 0L) {
                output.writeInt64(18, this.topDate_);
            }

            if(this.createDate_ != 0L) {
                output.writeInt64(19, this.createDate_);
            }

            if(this.modifyDate_ != 0L) {
                output.writeInt64(20, this.modifyDate_);
            }

            if(this.syncDate_ != 0L) {
                output.writeInt64(21, this.syncDate_);
            }

            // The category is written whenever present, even if both of its strings are empty.
            if(this.sc_ != null) {
                output.writeMessage(22, this.getSc());
            }

            // Each Draw is its own tag-186 record with a length prefix.
            for(int i = 0; i < this.draws_.size(); ++i) {
                output.writeMessage(23, this.draws_.get(i));
            }

            if(this.model_ != 0) {
                output.writeInt32(24, this.model_);
            }

            if(this.bgUpdateTime_ != 0L) {
                output.writeInt64(25, this.bgUpdateTime_);
            }

            if(this.important_ != 0) {
                output.writeInt32(26, this.important_);
            }

            if(!this.label_.isEmpty()) {
                output.writeString(27, this.getLabel());
            }

            if(this.sortTimestamp_ != 0L) {
                output.writeInt64(28, this.sortTimestamp_);
            }

            // Last field written.
            if(!this.mountedImages_.isEmpty()) {
                output.writeString(29, this.getMountedImages());
            }

        }

        /**
         * Cached encoded length. Example: noteId "n1" (4 bytes), width 800 (1 + 2 = 3), delFlag
         * true (2 + 1 = 3) and thumbnailKey "k" (2 + 1 + 1 = 4) total 14.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if(size != -1) {
                return size;
            } else {
                size = 0;
                if(!this.noteId_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(1, this.getNoteId());
                }

                if(!this.uuid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(2, this.getUuid());
                }

                if(!this.name_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(3, this.getName());
                }

                // Same zero test as writeTo for each numeric field.
                if(this.width_ != 0) {
                    size += CodedOutputStream.computeInt32Size(4, this.width_);
                }

                if(this.height_ != 0) {
                    size += CodedOutputStream.computeInt32Size(5, this.height_);
                }

                if(this.version_ != 0) {
                    size += CodedOutputStream.computeInt32Size(6, this.version_);
                }

                if(this.size_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(7, this.size_);
                }

                if(this.curOprNo_ != 0) {
                    size += CodedOutputStream.computeInt32Size(8, this.curOprNo_);
                }

                if(this.serverOprNo_ != 0) {
                    size += CodedOutputStream.computeInt32Size(9, this.serverOprNo_);
                }

                if(!this.parentUuid_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(10, this.getParentUuid());
                }

                if(!this.penArray_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(11, this.getPenArray());
                }

                if(this.currentPenType_ != 0) {
                    size += CodedOutputStream.computeInt32Size(12, this.currentPenType_);
                }

                if(!this.bgImgKey_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(13, this.getBgImgKey());
                }

                if(this.bgImgType_ != 0) {
                    size += CodedOutputStream.computeInt32Size(14, this.bgImgType_);
                }

                if(!this.imageKey_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(15, this.getImageKey());
                }

                // Fields 16 and later count two tag bytes.
                if(!this.thumbnailKey_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(16, this.getThumbnailKey());
                }

                // computeBoolSize gives 3 here: two tag bytes plus one value byte.
                if(this.delFlag_) {
                    size += CodedOutputStream.computeBoolSize(17, this.delFlag_);
                }

                if(this.topDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(18, this.topDate_);
                }

                if(this.createDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(19, this.createDate_);
                }

                if(this.modifyDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(20, this.modifyDate_);
                }

                if(this.syncDate_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(21, this.syncDate_);
                }

                // Category sized only when present.
                if(this.sc_ != null) {
                    size += CodedOutputStream.computeMessageSize(22, this.getSc());
                }

                // Each Draw costs two tag bytes, its length varint and its body.
                for(int i = 0; i < this.draws_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(23, this.draws_.get(i));
                }

                if(this.model_ != 0) {
                    size += CodedOutputStream.computeInt32Size(24, this.model_);
                }

                if(this.bgUpdateTime_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(25, this.bgUpdateTime_);
                }

                if(this.important_ != 0) {
                    size += CodedOutputStream.computeInt32Size(26, this.important_);
                }

                if(!this.label_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(27, this.getLabel());
                }

                if(this.sortTimestamp_ != 0L) {
                    size += CodedOutputStream.computeInt64Size(28, this.sortTimestamp_);
                }

                if(!this.mountedImages_.isEmpty()) {
                    size += CodedOutputStream.computeStringSize(29, this.getMountedImages());
                }

                // Cached; writeTo must produce exactly this many bytes.
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        /**
         * Decodes one Note from DEFAULT_INSTANCE.
         */
        public static NoteProto.Note parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.Note parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Byte-array variant; repeated singular fields keep the last value, while the category
         * merges and draws append.
         */
        public static NoteProto.Note parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static NoteProto.Note parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        /**
         * Reads to end of stream.
         */
        public static NoteProto.Note parseFrom(InputStream input) throws IOException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.Note parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Length-prefixed; null at end of stream.
         */
        public static NoteProto.Note parseDelimitedFrom(InputStream input) throws IOException {
            return (NoteProto.Note)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.Note parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.Note)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Reads to tag 0 or the current limit.
         */
        public static NoteProto.Note parseFrom(CodedInputStream input) throws IOException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static NoteProto.Note parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (NoteProto.Note)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builder with every field at its default.
         */
        public static NoteProto.Note.Builder newBuilder() {
            return (NoteProto.Note.Builder)DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copy of prototype through merge into an empty builder.
         */
        public static NoteProto.Note.Builder newBuilder(NoteProto.Note prototype) {
            return (NoteProto.Note.Builder)((NoteProto.Note.Builder)DEFAULT_INSTANCE.toBuilder()).mergeFrom(prototype);
        }

        /**
         * Frozen default Note, returned by NoteResp.getNote when no note is held.
         */
        public static NoteProto.Note getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared parser, also used for Note elements inside NoteMetas, NotesResp and NoteResp.
         */
        public static Parser<NoteProto.Note> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Dispatch for the base class over Note's 29 fields.
         */
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch(method) {
                // New Note with all defaults.
                case NEW_MUTABLE_INSTANCE:
                    return new NoteProto.Note();
                // Reported initialized; no field checked.
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                // Freezes the Draw list; the nested category is frozen by its own build or parse.
                case MAKE_IMMUTABLE:
                    this.draws_.makeImmutable();
                    return null;
                // New builder.
                case NEW_BUILDER:
                    return new NoteProto.Note.Builder();
                // Merge and compare hook; under the merge visitor each scalar takes the other's
                // value when non-zero or non-empty, the category merges and the Draw lists join.
                case VISIT:
                    Visitor visitor = (Visitor)arg0;
                    NoteProto.Note other = (NoteProto.Note)arg1;
                    this.noteId_ = visitor.visitString(!this.noteId_.isEmpty(), this.noteId_, !other.noteId_.isEmpty(), other.noteId_);
                    this.uuid_ = visitor.visitString(!this.uuid_.isEmpty(), this.uuid_, !other.uuid_.isEmpty(), other.uuid_);
                    this.name_ = visitor.visitString(!this.name_.isEmpty(), this.name_, !other.name_.isEmpty(), other.name_);
                    // Presence for ints is != 0, so merging a Note with width 0 keeps this width.
                    this.width_ = visitor.visitInt(this.width_ != 0, this.width_, other.width_ != 0, other.width_);
                    this.height_ = visitor.visitInt(this.height_ != 0, this.height_, other.height_ != 0, other.height_);
                    this.version_ = visitor.visitInt(this.version_ != 0, this.version_, other.version_ != 0, other.version_);
                    this.size_ = visitor.visitLong(this.size_ != 0L, this.size_, other.size_ != 0L, other.size_);
                    this.curOprNo_ = visitor.visitInt(this.curOprNo_ != 0, this.curOprNo_, other.curOprNo_ != 0, other.curOprNo_);
                    this.serverOprNo_ = visitor.visitInt(this.serverOprNo_ != 0, this.serverOprNo_, other.serverOprNo_ != 0, other.serverOprNo_);
                    this.parentUuid_ = visitor.visitString(!this.parentUuid_.isEmpty(), this.parentUuid_, !other.parentUuid_.isEmpty(), other.parentUuid_);
                    this.penArray_ = visitor.visitString(!this.penArray_.isEmpty(), this.penArray_, !other.penArray_.isEmpty(), other.penArray_);
                    this.currentPenType_ = visitor.visitInt(this.currentPenType_ != 0, this.currentPenType_, other.currentPenType_ != 0, other.currentPenType_);
                    this.bgImgKey_ = visitor.visitString(!this.bgImgKey_.isEmpty(), this.bgImgKey_, !other.bgImgKey_.isEmpty(), other.bgImgKey_);
                    this.bgImgType_ = visitor.visitInt(this.bgImgType_ != 0, this.bgImgType_, other.bgImgType_ != 0, other.bgImgType_);
                    this.imageKey_ = visitor.visitString(!this.imageKey_.isEmpty(), this.imageKey_, !other.imageKey_.isEmpty(), other.imageKey_);
                    this.thumbnailKey_ = visitor.visitString(!this.thumbnailKey_.isEmpty(), this.thumbnailKey_, !other.thumbnailKey_.isEmpty(), other.thumbnailKey_);
                    // The bool itself is its presence flag: merging a false delFlag keeps the
                    // current value, merging true sets true.
                    this.delFlag_ = visitor.visitBoolean(this.delFlag_, this.delFlag_, other.delFlag_, other.delFlag_);
                    this.topDate_ = visitor.visitLong(this.topDate_ != 0L, this.topDate_, other.topDate_ != 0L, other.topDate_);
                    this.createDate_ = visitor.visitLong(this.createDate_ != 0L, this.createDate_, other.createDate_ != 0L, other.createDate_);
                    this.modifyDate_ = visitor.visitLong(this.modifyDate_ != 0L, this.modifyDate_, other.modifyDate_ != 0L, other.modifyDate_);
                    this.syncDate_ = visitor.visitLong(this.syncDate_ != 0L, this.syncDate_, other.syncDate_ != 0L, other.syncDate_);
                    // visitMessage merges the two categories when both exist.
                    this.sc_ = (NoteProto.SimpleCategory)visitor.visitMessage(this.sc_, other.sc_);
                    // Example: this [D1] merged with other [D2] gives [D1, D2].
                    this.draws_ = visitor.visitList(this.draws_, other.draws_);
                    this.model_ = visitor.visitInt(this.model_ != 0, this.model_, other.model_ != 0, other.model_);
                    this.bgUpdateTime_ = visitor.visitLong(this.bgUpdateTime_ != 0L, this.bgUpdateTime_, other.bgUpdateTime_ != 0L, other.bgUpdateTime_);
                    this.important_ = visitor.visitInt(this.important_ != 0, this.important_, other.important_ != 0, other.important_);
                    this.label_ = visitor.visitString(!this.label_.isEmpty(), this.label_, !other.label_.isEmpty(), other.label_);
                    this.sortTimestamp_ = visitor.visitLong(this.sortTimestamp_ != 0L, this.sortTimestamp_, other.sortTimestamp_ != 0L, other.sortTimestamp_);
                    this.mountedImages_ = visitor.visitString(!this.mountedImages_.isEmpty(), this.mountedImages_, !other.mountedImages_.isEmpty(), other.mountedImages_);
                    if(visitor == MergeFromVisitor.INSTANCE) {
                        this.bitField0_ |= other.bitField0_;
                    }

                    return this;
                // Reads fields until tag 0 or an end-group tag.
                case MERGE_FROM_STREAM:
                    CodedInputStream input = (CodedInputStream)arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite)arg1;
                    boolean done = false;

                    while(!done) {
                        try {
                            int tag = input.readTag();
                            // The switch keys on the whole tag, field number and wire type
                            // together, so a known field number sent with another wire type goes
                            // to default and is skipped.
                            switch(tag) {
                                // Tag 0 means end of input.
                                case 0:
                                    done = true;
                                    break;
                                // Strings use readStringRequireUtf8; invalid UTF-8 throws
                                // InvalidProtocolBufferException.
                                case 10:
                                    this.noteId_ = input.readStringRequireUtf8();
                                    break;
                                case 18:
                                    this.uuid_ = input.readStringRequireUtf8();
                                    break;
                                case 26:
                                    this.name_ = input.readStringRequireUtf8();
                                    break;
                                // Varint fields are read as int32 and assigned; the last
                                // occurrence wins.
                                case 32:
                                    this.width_ = input.readInt32();
                                    break;
                                case 40:
                                    this.height_ = input.readInt32();
                                    break;
                                case 48:
                                    this.version_ = input.readInt32();
                                    break;
                                case 56:
                                    this.size_ = input.readInt64();
                                    break;
                                case 64:
                                    this.curOprNo_ = input.readInt32();
                                    break;
                                case 72:
                                    this.serverOprNo_ = input.readInt32();
                                    break;
                                case 82:
                                    this.parentUuid_ = input.readStringRequireUtf8();
                                    break;
                                case 90:
                                    this.penArray_ = input.readStringRequireUtf8();
                                    break;
                                case 96:
                                    this.currentPenType_ = input.readInt32();
                                    break;
                                case 106:
                                    this.bgImgKey_ = input.readStringRequireUtf8();
                                    break;
                                case 112:
                                    this.bgImgType_ = input.readInt32();
                                    break;
                                case 122:
                                    this.imageKey_ = input.readStringRequireUtf8();
                                    break;
                                // First two-byte tag, 130 = (16 << 3) | 2.
                                case 130:
                                    this.thumbnailKey_ = input.readStringRequireUtf8();
                                    break;
                                // Tag 136 carries the bool as a varint.
                                case 136:
                                    this.delFlag_ = input.readBool();
                                    break;
                                case 144:
                                    this.topDate_ = input.readInt64();
                                    break;
                                case 152:
                                    this.createDate_ = input.readInt64();
                                    break;
                                case 160:
                                    this.modifyDate_ = input.readInt64();
                                    break;
                                case 168:
                                    this.syncDate_ = input.readInt64();
                                    break;
                                // Tag 178: a repeated category record merges into the earlier one
                                // instead of replacing it.
                                case 178:
                                    NoteProto.SimpleCategory.Builder scBuilder = null;
                                    // The existing category is turned into a builder before it is
                                    // overwritten.
                                    if(this.sc_ != null) {
                                        scBuilder = this.sc_.toBuilder();
                                    }

                                    this.sc_ = input.readMessage(NoteProto.SimpleCategory.parser(), extensionRegistry);
                                    // Non-empty strings of the new record win over the old ones.
                                    if(scBuilder != null) {
                                        scBuilder.mergeFrom(this.sc_);
                                        this.sc_ = scBuilder.buildPartial();
                                    }
                                    break;
                                // Tag 186: each record appends one Draw.
                                case 186:
                                    // Copy the shared or frozen list before adding.
                                    if(!this.draws_.isModifiable()) {
                                        this.draws_ = mutableCopy(this.draws_);
                                    }

                                    // Draw's parser reads within the record's declared length.
                                    this.draws_.add(input.readMessage(NoteProto.Draw.parser(), extensionRegistry));
                                    break;
                                case 192:
                                    this.model_ = input.readInt32();
                                    break;
                                case 200:
                                    this.bgUpdateTime_ = input.readInt64();
                                    break;
                                case 208:
                                    this.important_ = input.readInt32();
                                    break;
                                case 218:
                                    this.label_ = input.readStringRequireUtf8();
                                    break;
                                case 224:
                                    this.sortTimestamp_ = input.readInt64();
                                    break;
                                case 234:
                                    this.mountedImages_ = input.readStringRequireUtf8();
                                    break;
                                // Unknown tags: skipField reads past them and true keeps the loop
                                // going.
                                default:
                                    if(input.skipField(tag)) {
                                        continue;
                                    }

                                    // skipField returned false on an end-group tag, which ends
                                    // this message.
                                    done = true;
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Partial Note attached to the wrapped exception.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            // Other I/O errors converted.
                            throw new RuntimeException((new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this));
                        }
                    }
                    break;
                // Falls through to return DEFAULT_INSTANCE.
                case GET_DEFAULT_INSTANCE:
                    break;
                // Shared parser created once under a class lock.
                case GET_PARSER:
                    if(PARSER == null) {
                        synchronized(NoteProto.Note.class) {
                            if(PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return PARSER;
                // Unsupported request.
                default:
                    throw new UnsupportedOperationException();
            }

            // Shared return value.
            return DEFAULT_INSTANCE;
        }

        static {
            // Created and frozen at class load, before NoteResp or any list can hand it out.
            DEFAULT_INSTANCE = new NoteProto.Note();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Builder for Note; reads go to the held instance, and each setter runs copyOnWrite first
         * so earlier built Notes stay unchanged.
         */
        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<NoteProto.Note, NoteProto.Note.Builder> implements NoteProto.NoteOrBuilder {
            /**
             * Starts on the frozen default.
             */
            private Builder() {
                super(NoteProto.Note.DEFAULT_INSTANCE);
            }

            public String getNoteId() {
                return ((NoteProto.Note)this.instance).getNoteId();
            }

            public ByteString getNoteIdBytes() {
                return ((NoteProto.Note)this.instance).getNoteIdBytes();
            }

            /**
             * Sets noteId; null throws NullPointerException.
             */
            public NoteProto.Note.Builder setNoteId(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setNoteId(value);
                return this;
            }

            /**
             * Clears noteId.
             */
            public NoteProto.Note.Builder clearNoteId() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearNoteId();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setNoteIdBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setNoteIdBytes(value);
                return this;
            }

            public String getUuid() {
                return ((NoteProto.Note)this.instance).getUuid();
            }

            public ByteString getUuidBytes() {
                return ((NoteProto.Note)this.instance).getUuidBytes();
            }

            /**
             * Sets uuid.
             */
            public NoteProto.Note.Builder setUuid(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setUuid(value);
                return this;
            }

            /**
             * Clears uuid.
             */
            public NoteProto.Note.Builder clearUuid() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearUuid();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setUuidBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setUuidBytes(value);
                return this;
            }

            public String getName() {
                return ((NoteProto.Note)this.instance).getName();
            }

            public ByteString getNameBytes() {
                return ((NoteProto.Note)this.instance).getNameBytes();
            }

            /**
             * Sets name.
             */
            public NoteProto.Note.Builder setName(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setName(value);
                return this;
            }

            /**
             * Clears name.
             */
            public NoteProto.Note.Builder clearName() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearName();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setNameBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setNameBytes(value);
                return this;
            }

            public int getWidth() {
                return ((NoteProto.Note)this.instance).getWidth();
            }

            /**
             * Sets width; any int.
             */
            public NoteProto.Note.Builder setWidth(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setWidth(value);
                return this;
            }

            /**
             * Resets width to 0.
             */
            public NoteProto.Note.Builder clearWidth() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearWidth();
                return this;
            }

            public int getHeight() {
                return ((NoteProto.Note)this.instance).getHeight();
            }

            /**
             * Sets height.
             */
            public NoteProto.Note.Builder setHeight(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setHeight(value);
                return this;
            }

            /**
             * Resets height.
             */
            public NoteProto.Note.Builder clearHeight() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearHeight();
                return this;
            }

            public int getVersion() {
                return ((NoteProto.Note)this.instance).getVersion();
            }

            /**
             * Sets version.
             */
            public NoteProto.Note.Builder setVersion(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setVersion(value);
                return this;
            }

            /**
             * Resets version.
             */
            public NoteProto.Note.Builder clearVersion() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearVersion();
                return this;
            }

            public long getSize() {
                return ((NoteProto.Note)this.instance).getSize();
            }

            /**
             * Sets size as a long.
             */
            public NoteProto.Note.Builder setSize(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setSize(value);
                return this;
            }

            /**
             * Resets size.
             */
            public NoteProto.Note.Builder clearSize() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearSize();
                return this;
            }

            public int getCurOprNo() {
                return ((NoteProto.Note)this.instance).getCurOprNo();
            }

            /**
             * Sets curOprNo.
             */
            public NoteProto.Note.Builder setCurOprNo(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setCurOprNo(value);
                return this;
            }

            /**
             * Resets curOprNo.
             */
            public NoteProto.Note.Builder clearCurOprNo() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearCurOprNo();
                return this;
            }

            public int getServerOprNo() {
                return ((NoteProto.Note)this.instance).getServerOprNo();
            }

            /**
             * Sets serverOprNo.
             */
            public NoteProto.Note.Builder setServerOprNo(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setServerOprNo(value);
                return this;
            }

            /**
             * Resets serverOprNo.
             */
            public NoteProto.Note.Builder clearServerOprNo() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearServerOprNo();
                return this;
            }

            public String getParentUuid() {
                return ((NoteProto.Note)this.instance).getParentUuid();
            }

            public ByteString getParentUuidBytes() {
                return ((NoteProto.Note)this.instance).getParentUuidBytes();
            }

            /**
             * Sets parentUuid.
             */
            public NoteProto.Note.Builder setParentUuid(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setParentUuid(value);
                return this;
            }

            /**
             * Clears parentUuid.
             */
            public NoteProto.Note.Builder clearParentUuid() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearParentUuid();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setParentUuidBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setParentUuidBytes(value);
                return this;
            }

            public String getPenArray() {
                return ((NoteProto.Note)this.instance).getPenArray();
            }

            public ByteString getPenArrayBytes() {
                return ((NoteProto.Note)this.instance).getPenArrayBytes();
            }

            /**
             * Sets penArray.
             */
            public NoteProto.Note.Builder setPenArray(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setPenArray(value);
                return this;
            }

            /**
             * Clears penArray.
             */
            public NoteProto.Note.Builder clearPenArray() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearPenArray();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setPenArrayBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setPenArrayBytes(value);
                return this;
            }

            public int getCurrentPenType() {
                return ((NoteProto.Note)this.instance).getCurrentPenType();
            }

            /**
             * Sets currentPenType.
             */
            public NoteProto.Note.Builder setCurrentPenType(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setCurrentPenType(value);
                return this;
            }

            /**
             * Resets currentPenType.
             */
            public NoteProto.Note.Builder clearCurrentPenType() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearCurrentPenType();
                return this;
            }

            public String getBgImgKey() {
                return ((NoteProto.Note)this.instance).getBgImgKey();
            }

            public ByteString getBgImgKeyBytes() {
                return ((NoteProto.Note)this.instance).getBgImgKeyBytes();
            }

            /**
             * Sets bgImgKey.
             */
            public NoteProto.Note.Builder setBgImgKey(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setBgImgKey(value);
                return this;
            }

            /**
             * Clears bgImgKey.
             */
            public NoteProto.Note.Builder clearBgImgKey() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearBgImgKey();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setBgImgKeyBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setBgImgKeyBytes(value);
                return this;
            }

            public int getBgImgType() {
                return ((NoteProto.Note)this.instance).getBgImgType();
            }

            /**
             * Sets bgImgType.
             */
            public NoteProto.Note.Builder setBgImgType(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setBgImgType(value);
                return this;
            }

            /**
             * Resets bgImgType.
             */
            public NoteProto.Note.Builder clearBgImgType() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearBgImgType();
                return this;
            }

            public String getImageKey() {
                return ((NoteProto.Note)this.instance).getImageKey();
            }

            public ByteString getImageKeyBytes() {
                return ((NoteProto.Note)this.instance).getImageKeyBytes();
            }

            /**
             * Sets imageKey.
             */
            public NoteProto.Note.Builder setImageKey(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setImageKey(value);
                return this;
            }

            /**
             * Clears imageKey.
             */
            public NoteProto.Note.Builder clearImageKey() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearImageKey();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setImageKeyBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setImageKeyBytes(value);
                return this;
            }

            public String getThumbnailKey() {
                return ((NoteProto.Note)this.instance).getThumbnailKey();
            }

            public ByteString getThumbnailKeyBytes() {
                return ((NoteProto.Note)this.instance).getThumbnailKeyBytes();
            }

            /**
             * Sets thumbnailKey.
             */
            public NoteProto.Note.Builder setThumbnailKey(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setThumbnailKey(value);
                return this;
            }

            /**
             * Clears thumbnailKey.
             */
            public NoteProto.Note.Builder clearThumbnailKey() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearThumbnailKey();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setThumbnailKeyBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setThumbnailKeyBytes(value);
                return this;
            }

            public boolean getDelFlag() {
                return ((NoteProto.Note)this.instance).getDelFlag();
            }

            /**
             * Sets delFlag; false is the same as unset on the wire.
             */
            public NoteProto.Note.Builder setDelFlag(boolean value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setDelFlag(value);
                return this;
            }

            /**
             * Resets delFlag to false.
             */
            public NoteProto.Note.Builder clearDelFlag() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearDelFlag();
                return this;
            }

            public long getTopDate() {
                return ((NoteProto.Note)this.instance).getTopDate();
            }

            /**
             * Sets topDate.
             */
            public NoteProto.Note.Builder setTopDate(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setTopDate(value);
                return this;
            }

            /**
             * Resets topDate.
             */
            public NoteProto.Note.Builder clearTopDate() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearTopDate();
                return this;
            }

            public long getCreateDate() {
                return ((NoteProto.Note)this.instance).getCreateDate();
            }

            /**
             * Sets createDate.
             */
            public NoteProto.Note.Builder setCreateDate(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setCreateDate(value);
                return this;
            }

            /**
             * Resets createDate.
             */
            public NoteProto.Note.Builder clearCreateDate() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearCreateDate();
                return this;
            }

            public long getModifyDate() {
                return ((NoteProto.Note)this.instance).getModifyDate();
            }

            /**
             * Sets modifyDate.
             */
            public NoteProto.Note.Builder setModifyDate(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setModifyDate(value);
                return this;
            }

            /**
             * Resets modifyDate.
             */
            public NoteProto.Note.Builder clearModifyDate() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearModifyDate();
                return this;
            }

            public long getSyncDate() {
                return ((NoteProto.Note)this.instance).getSyncDate();
            }

            /**
             * Sets syncDate.
             */
            public NoteProto.Note.Builder setSyncDate(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setSyncDate(value);
                return this;
            }

            /**
             * Resets syncDate.
             */
            public NoteProto.Note.Builder clearSyncDate() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearSyncDate();
                return this;
            }

            /**
             * Whether a category is held.
             */
            public boolean hasSc() {
                return ((NoteProto.Note)this.instance).hasSc();
            }

            /**
             * Current category or SimpleCategory's default.
             */
            public NoteProto.SimpleCategory getSc() {
                return ((NoteProto.Note)this.instance).getSc();
            }

            /**
             * Replaces the category; null refused.
             */
            public NoteProto.Note.Builder setSc(NoteProto.SimpleCategory value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setSc(value);
                return this;
            }

            /**
             * Replaces with a builder snapshot.
             */
            public NoteProto.Note.Builder setSc(NoteProto.SimpleCategory.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setSc(builderForValue);
                return this;
            }

            /**
             * Merges into the held category as Note.mergeSc describes.
             */
            public NoteProto.Note.Builder mergeSc(NoteProto.SimpleCategory value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).mergeSc(value);
                return this;
            }

            /**
             * Removes the category so hasSc becomes false.
             */
            public NoteProto.Note.Builder clearSc() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearSc();
                return this;
            }

            /**
             * Unmodifiable view so the list cannot bypass copyOnWrite.
             */
            public List<NoteProto.Draw> getDrawsList() {
                return Collections.unmodifiableList(((NoteProto.Note)this.instance).getDrawsList());
            }

            public int getDrawsCount() {
                return ((NoteProto.Note)this.instance).getDrawsCount();
            }

            public NoteProto.Draw getDraws(int index) {
                return ((NoteProto.Note)this.instance).getDraws(index);
            }

            /**
             * Replaces one Draw.
             */
            public NoteProto.Note.Builder setDraws(int index, NoteProto.Draw value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setDraws(index, value);
                return this;
            }

            /**
             * Replaces with a builder snapshot.
             */
            public NoteProto.Note.Builder setDraws(int index, NoteProto.Draw.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setDraws(index, builderForValue);
                return this;
            }

            /**
             * Appends one Draw.
             */
            public NoteProto.Note.Builder addDraws(NoteProto.Draw value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).addDraws(value);
                return this;
            }

            /**
             * Inserts at index.
             */
            public NoteProto.Note.Builder addDraws(int index, NoteProto.Draw value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).addDraws(index, value);
                return this;
            }

            /**
             * Appends a builder snapshot.
             */
            public NoteProto.Note.Builder addDraws(NoteProto.Draw.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).addDraws(builderForValue);
                return this;
            }

            /**
             * Inserts a builder snapshot.
             */
            public NoteProto.Note.Builder addDraws(int index, NoteProto.Draw.Builder builderForValue) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).addDraws(index, builderForValue);
                return this;
            }

            /**
             * Appends all values.
             */
            public NoteProto.Note.Builder addAllDraws(Iterable<? extends NoteProto.Draw> values) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).addAllDraws(values);
                return this;
            }

            /**
             * Empties the Draw list.
             */
            public NoteProto.Note.Builder clearDraws() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearDraws();
                return this;
            }

            /**
             * Removes by position.
             */
            public NoteProto.Note.Builder removeDraws(int index) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).removeDraws(index);
                return this;
            }

            public int getModel() {
                return ((NoteProto.Note)this.instance).getModel();
            }

            /**
             * Sets model.
             */
            public NoteProto.Note.Builder setModel(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setModel(value);
                return this;
            }

            /**
             * Resets model.
             */
            public NoteProto.Note.Builder clearModel() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearModel();
                return this;
            }

            public long getBgUpdateTime() {
                return ((NoteProto.Note)this.instance).getBgUpdateTime();
            }

            /**
             * Sets bgUpdateTime.
             */
            public NoteProto.Note.Builder setBgUpdateTime(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setBgUpdateTime(value);
                return this;
            }

            /**
             * Resets bgUpdateTime.
             */
            public NoteProto.Note.Builder clearBgUpdateTime() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearBgUpdateTime();
                return this;
            }

            public int getImportant() {
                return ((NoteProto.Note)this.instance).getImportant();
            }

            /**
             * Sets important.
             */
            public NoteProto.Note.Builder setImportant(int value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setImportant(value);
                return this;
            }

            /**
             * Resets important.
             */
            public NoteProto.Note.Builder clearImportant() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearImportant();
                return this;
            }

            public String getLabel() {
                return ((NoteProto.Note)this.instance).getLabel();
            }

            public ByteString getLabelBytes() {
                return ((NoteProto.Note)this.instance).getLabelBytes();
            }

            /**
             * Sets label.
             */
            public NoteProto.Note.Builder setLabel(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setLabel(value);
                return this;
            }

            /**
             * Clears label.
             */
            public NoteProto.Note.Builder clearLabel() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearLabel();
                return this;
            }

            /**
             * UTF-8 validated setter.
             */
            public NoteProto.Note.Builder setLabelBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setLabelBytes(value);
                return this;
            }

            public long getSortTimestamp() {
                return ((NoteProto.Note)this.instance).getSortTimestamp();
            }

            /**
             * Sets sortTimestamp.
             */
            public NoteProto.Note.Builder setSortTimestamp(long value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setSortTimestamp(value);
                return this;
            }

            /**
             * Resets sortTimestamp.
             */
            public NoteProto.Note.Builder clearSortTimestamp() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearSortTimestamp();
                return this;
            }

            public String getMountedImages() {
                return ((NoteProto.Note)this.instance).getMountedImages();
            }

            public ByteString getMountedImagesBytes() {
                return ((NoteProto.Note)this.instance).getMountedImagesBytes();
            }

            /**
             * Sets mountedImages.
             */
            public NoteProto.Note.Builder setMountedImages(String value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setMountedImages(value);
                return this;
            }

            /**
             * Clears mountedImages.
             */
            public NoteProto.Note.Builder clearMountedImages() {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).clearMountedImages();
                return this;
            }

            /**
             * UTF-8 validated setter; invalid bytes throw IllegalArgumentException after
             * copyOnWrite has run, leaving the field as it was.
             */
            public NoteProto.Note.Builder setMountedImagesBytes(ByteString value) {
                this.copyOnWrite();
                ((NoteProto.Note)this.instance).setMountedImagesBytes(value);
                return this;
            }
        }
    }
}
