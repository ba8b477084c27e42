/*
 * Holds a cache pool description as a protocol buffer message that callers can only read, plus its
 * mutable Builder. The description has six optional fields: pool name, owner, group, mode, limit
 * and maximum relative expiry. Bytes come in through PARSER, whose parsePartialFrom runs the
 * private stream constructor; it reads tagged fields and sets one presence bit per field in
 * bitField0_. writeTo and getSerializedSize emit only fields whose bit is set, followed by any
 * unknown fields kept from parsing. A Builder collects values through setters or mergeFrom, and
 * buildPartial copies them, with their bits, into a new message. String fields hold either a
 * String or a ByteString and convert lazily in either direction.
 */
package org.apache.hadoop.hdfs.protocol.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Values reach an instance only through the parsing constructor, through Builder.buildPartial, or
 * through initFields for the default instance. Presence is tracked apart from the value, so an
 * unset field and one set explicitly to "" or 0 read the same through the getters. They still
 * differ in the has methods, equals, hashCode and the serialized bytes.
 */
final class CachePoolInfoProto extends
        GeneratedMessage
        implements ClientNamenodeProtocolProtos.CachePoolInfoProtoOrBuilder {
    // Use CachePoolInfoProto.newBuilder() to construct.
    private CachePoolInfoProto(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
    }private CachePoolInfoProto(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty message, created in the static block and then filled by initFields, so every
     * presence bit is clear and the strings are "". Builder.mergeFrom compares against it by
     * identity to skip work, and the Builder's string clear methods read their defaults from it.
     */
    private static final CachePoolInfoProto defaultInstance;
    public static CachePoolInfoProto getDefaultInstance() {
        return defaultInstance;
    }

    public CachePoolInfoProto getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Fields whose tags this message does not recognise, kept from parsing so that writeTo,
     * getSerializedSize, equals and hashCode carry them through unchanged.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * Reads tags until readTag returns 0 at end of input, or until parseUnknownField reports an
     * end-group tag. initFields runs first so that fields absent from the input hold "" or 0
     * rather than null. A field that appears twice keeps the last value read, and its presence bit
     * is simply set again.
     */
    private CachePoolInfoProto(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Each tag is the field number shifted left three bits, ORed with the wire type.
                // For example, 10 is field 1 (poolName) with wire type 2 (length-delimited), 26 is
                // field 3 with type 2, and 32 is field 4 (mode) with wire type 0 (varint).
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Any tag not matched by a case, including a known field number arriving with
                    // a different wire type, is stored in unknownFields instead of being rejected.
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        bitField0_ |= 0x00000001;
                        // Raw bytes are kept, and UTF-8 decoding waits until getPoolName, so bytes
                        // that are not valid UTF-8 do not make the parse fail.
                        poolName_ = input.readBytes();
                        break;
                    }
                    case 18: {
                        bitField0_ |= 0x00000002;
                        ownerName_ = input.readBytes();
                        break;
                    }
                    case 26: {
                        bitField0_ |= 0x00000004;
                        groupName_ = input.readBytes();
                        break;
                    }
                    case 32: {
                        bitField0_ |= 0x00000008;
                        // The presence bit is set even when the value read is 0, so an explicit
                        // zero mode is still reported by hasMode and written back by writeTo.
                        mode_ = input.readInt32();
                        break;
                    }
                    case 40: {
                        bitField0_ |= 0x00000010;
                        // limit and maxRelativeExpiry are read as signed 64-bit varints; bits 0x10
                        // and 0x20 mark them present whatever value arrives.
                        limit_ = input.readInt64();
                        break;
                    }
                    case 48: {
                        bitField0_ |= 0x00000020;
                        maxRelativeExpiry_ = input.readInt64();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this partly filled message, so that callers such as Builder.mergeFrom can
            // recover the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are rewrapped using their message text, so this constructor only
            // ever throws InvalidProtocolBufferException, again with the partial message attached.
            throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so the partial message handed out with an
            // exception still has the unknown fields gathered up to that point.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        return ClientNamenodeProtocolProtos.internal_static_hadoop_hdfs_CachePoolInfoProto_descriptor;
    }

    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds reflective field access to this class and its Builder on first use; later calls
        // get the same, already-initialised table.
        return ClientNamenodeProtocolProtos.internal_static_hadoop_hdfs_CachePoolInfoProto_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        CachePoolInfoProto.class, Builder.class);
    }

    /**
     * Every static parseFrom and parseDelimitedFrom below and Builder.mergeFrom go through this
     * parser. parsePartialFrom does no required-field check, which changes nothing here because
     * isInitialized always returns true.
     */
    public static Parser<CachePoolInfoProto> PARSER =
            new AbstractParser<CachePoolInfoProto>() {
                public CachePoolInfoProto parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new CachePoolInfoProto(input, extensionRegistry);
                }
            };

    @Override
    public Parser<CachePoolInfoProto> getParserForType() {
        return PARSER;
    }

    /**
     * Presence bits, one per field: 0x01 poolName, 0x02 ownerName, 0x04 groupName, 0x08 mode, 0x10
     * limit and 0x20 maxRelativeExpiry. Each has method tests its bit. The getters ignore the bit
     * and return whatever value is stored.
     */
    private int bitField0_;
    // optional string poolName = 1;
    public static final int POOLNAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString. getPoolName and getPoolNameBytes each swap in the
     * form they produce, so repeated calls in the same direction skip the conversion.
     */
    private Object poolName_;
    /**
     * <code>optional string poolName = 1;</code>
     */
    @Override
    public boolean hasPoolName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string poolName = 1;</code>
     */
    @Override
    public String getPoolName() {
        // Decodes the bytes as UTF-8 and caches the String only when the bytes are valid UTF-8.
        // Otherwise the ByteString stays in place, so getPoolNameBytes still returns exactly the
        // bytes received, and each getPoolName call decodes again.
        Object ref = poolName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                poolName_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string poolName = 1;</code>
     */
    @Override
    public ByteString
    getPoolNameBytes() {
        // Encodes a cached String to UTF-8 once and keeps the resulting ByteString, which
        // getSerializedSize and writeTo then both reuse.
        Object ref = poolName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            poolName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    // optional string ownerName = 2;
    public static final int OWNERNAME_FIELD_NUMBER = 2;
    private Object ownerName_;
    /**
     * <code>optional string ownerName = 2;</code>
     */
    @Override
    public boolean hasOwnerName() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string ownerName = 2;</code>
     */
    @Override
    public String getOwnerName() {
        // Same lazy decode as getPoolName: the String replaces the stored bytes only when they are
        // valid UTF-8.
        Object ref = ownerName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                ownerName_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string ownerName = 2;</code>
     */
    @Override
    public ByteString
    getOwnerNameBytes() {
        // Same lazy encode as getPoolNameBytes; writeTo and getSerializedSize use it for field 2.
        Object ref = ownerName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            ownerName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    // optional string groupName = 3;
    public static final int GROUPNAME_FIELD_NUMBER = 3;
    private Object groupName_;
    /**
     * <code>optional string groupName = 3;</code>
     */
    @Override
    public boolean hasGroupName() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string groupName = 3;</code>
     */
    @Override
    public String getGroupName() {
        // Same lazy decode as getPoolName, applied to field 3; invalid UTF-8 bytes stay cached as
        // bytes.
        Object ref = groupName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                groupName_ = s;
            }
            return s;
        }
    }
    /**
     * <code>optional string groupName = 3;</code>
     */
    @Override
    public ByteString
    getGroupNameBytes() {
        // Same lazy encode as getPoolNameBytes; the encoded bytes are what field 3 is serialized
        // from.
        Object ref = groupName_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            groupName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    // optional int32 mode = 4;
    public static final int MODE_FIELD_NUMBER = 4;
    private int mode_;
    /**
     * <code>optional int32 mode = 4;</code>
     */
    @Override
    public boolean hasMode() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional int32 mode = 4;</code>
     */
    @Override
    public int getMode() {
        // Returns 0 when mode is absent; only hasMode tells that apart from an explicit 0. The
        // same holds for getLimit and getMaxRelativeExpiry below.
        return mode_;
    }

    // optional int64 limit = 5;
    public static final int LIMIT_FIELD_NUMBER = 5;
    private long limit_;
    /**
     * <code>optional int64 limit = 5;</code>
     */
    @Override
    public boolean hasLimit() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional int64 limit = 5;</code>
     */
    @Override
    public long getLimit() {
        return limit_;
    }

    // optional int64 maxRelativeExpiry = 6;
    public static final int MAXRELATIVEEXPIRY_FIELD_NUMBER = 6;
    private long maxRelativeExpiry_;
    /**
     * <code>optional int64 maxRelativeExpiry = 6;</code>
     */
    @Override
    public boolean hasMaxRelativeExpiry() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional int64 maxRelativeExpiry = 6;</code>
     */
    @Override
    public long getMaxRelativeExpiry() {
        return maxRelativeExpiry_;
    }

    /**
     * Sets every value to its default without touching bitField0_. The parsing constructor calls
     * it before reading, and the static block calls it for the default instance.
     */
    private void initFields() {
        poolName_ = "";
        ownerName_ = "";
        groupName_ = "";
        mode_ = 0;
        limit_ = 0L;
        maxRelativeExpiry_ = 0L;
    }
    /**
     * Cache for isInitialized: -1 means not computed yet and 1 means initialized. No field is
     * required, so the first call stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Computes and memoizes the size first. This also converts any cached String field to a
        // ByteString through the get...Bytes methods, so the writes below reuse those bytes.
        getSerializedSize();
        // Fields are written in field-number order, each only when its presence bit is set; an
        // unset field adds no bytes at all.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, getPoolNameBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getOwnerNameBytes());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, getGroupNameBytes());
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeInt32(4, mode_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            output.writeInt64(5, limit_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            output.writeInt64(6, maxRelativeExpiry_);
        }
        // Unknown fields kept from parsing follow the known ones, so re-serializing a parsed
        // message keeps data this class does not interpret.
        getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not computed yet. The memo stays valid because field values never change after
     * construction; only a string field's String/ByteString form changes, and that has the same
     * encoded size.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        // Example: with only poolName set to "p1", computeBytesSize gives 1 tag byte (10), 1
        // length byte and 2 UTF-8 bytes, for a total of 4, plus the unknown fields.
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeBytesSize(1, getPoolNameBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeBytesSize(2, getOwnerNameBytes());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += CodedOutputStream
                    .computeBytesSize(3, getGroupNameBytes());
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += CodedOutputStream
                    .computeInt32Size(4, mode_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            // Example: a limit of 300 costs 1 tag byte (40) plus a 2-byte varint, 3 in all; a
            // negative value costs the full 10 varint bytes plus the tag.
            size += CodedOutputStream
                    .computeInt64Size(5, limit_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += CodedOutputStream
                    .computeInt64Size(6, maxRelativeExpiry_);
        }
        // Unknown fields are counted too, matching the bytes writeTo appends after the known
        // fields.
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
            throws ObjectStreamException {
        // Java serialization of this message is handed to the superclass's writeReplace.
        return super.writeReplace();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of any other class are left to the superclass's comparison.
        if (!(obj instanceof CachePoolInfoProto)) {
            return super.equals(obj);
        }
        CachePoolInfoProto other = (CachePoolInfoProto) obj;

        boolean result = true;
        // For each field, the messages differ if only one has it set, even when both values read
        // as the default. Values are compared only when both are present, and strings are compared
        // in their decoded form.
        result = result && (hasPoolName() == other.hasPoolName());
        if (hasPoolName()) {
            result = result && getPoolName()
                    .equals(other.getPoolName());
        }
        result = result && (hasOwnerName() == other.hasOwnerName());
        if (hasOwnerName()) {
            result = result && getOwnerName()
                    .equals(other.getOwnerName());
        }
        result = result && (hasGroupName() == other.hasGroupName());
        if (hasGroupName()) {
            result = result && getGroupName()
                    .equals(other.getGroupName());
        }
        result = result && (hasMode() == other.hasMode());
        if (hasMode()) {
            result = result && (getMode()
                    == other.getMode());
        }
        result = result && (hasLimit() == other.hasLimit());
        if (hasLimit()) {
            result = result && (getLimit()
                    == other.getLimit());
        }
        result = result && (hasMaxRelativeExpiry() == other.hasMaxRelativeExpiry());
        if (hasMaxRelativeExpiry()) {
            result = result && (getMaxRelativeExpiry()
                    == other.getMaxRelativeExpiry());
        }
        // Unknown fields must match as well, so two messages with equal known fields but different
        // unparsed data are not equal.
        result = result &&
                getUnknownFields().equals(other.getUnknownFields());
        return result;
    }

    /**
     * 0 means not computed yet; if the hash itself comes out as 0, it is recomputed on every call.
     */
    private int memoizedHashCode = 0;
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each present field mixes in its field number and then its value, so the same value in
        // different fields hashes differently, and int overflow simply wraps. With no fields and
        // no unknown fields the result is 29 * (19 * 41 + descriptor hash) + the empty
        // unknown-field hash.
        int hash = 41;
        hash = (19 * hash) + getDescriptorForType().hashCode();
        if (hasPoolName()) {
            hash = (37 * hash) + POOLNAME_FIELD_NUMBER;
            hash = (53 * hash) + getPoolName().hashCode();
        }
        if (hasOwnerName()) {
            hash = (37 * hash) + OWNERNAME_FIELD_NUMBER;
            hash = (53 * hash) + getOwnerName().hashCode();
        }
        if (hasGroupName()) {
            hash = (37 * hash) + GROUPNAME_FIELD_NUMBER;
            hash = (53 * hash) + getGroupName().hashCode();
        }
        if (hasMode()) {
            hash = (37 * hash) + MODE_FIELD_NUMBER;
            hash = (53 * hash) + getMode();
        }
        if (hasLimit()) {
            hash = (37 * hash) + LIMIT_FIELD_NUMBER;
            // hashLong reduces the 64-bit value to an int before it is mixed in; maxRelativeExpiry
            // below is handled the same way.
            hash = (53 * hash) + hashLong(getLimit());
        }
        if (hasMaxRelativeExpiry()) {
            hash = (37 * hash) + MAXRELATIVEEXPIRY_FIELD_NUMBER;
            hash = (53 * hash) + hashLong(getMaxRelativeExpiry());
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * These overloads differ only in their input source, and each delegates to PARSER. Malformed
     * input raises InvalidProtocolBufferException, and the InputStream forms can also raise other
     * IOExceptions.
     */
    public static CachePoolInfoProto parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CachePoolInfoProto parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CachePoolInfoProto parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static CachePoolInfoProto parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static CachePoolInfoProto parseFrom(InputStream input)
            throws IOException {
        return PARSER.parseFrom(input);
    }
    public static CachePoolInfoProto parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes as one message, so
     * several messages can follow each other in one stream.
     */
    public static CachePoolInfoProto parseDelimitedFrom(InputStream input)
            throws IOException {
        return PARSER.parseDelimitedFrom(input);
    }
    public static CachePoolInfoProto parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static CachePoolInfoProto parseFrom(
            CodedInputStream input)
            throws IOException {
        return PARSER.parseFrom(input);
    }
    public static CachePoolInfoProto parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * newBuilder starts empty. newBuilder(prototype) copies the prototype's present fields and
     * unknown fields through mergeFrom, and toBuilder does that for this message.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(CachePoolInfoProto prototype) {
        return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * A builder created with a parent reports its changes to that parent through onChanged.
     */
    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Mutable counterpart with its own bitField0_ and field values. Setters set the field's bit
     * and call onChanged; clear methods clear the bit and restore the default; buildPartial copies
     * everything into a new message.
     */
    public static final class Builder extends
            GeneratedMessage.Builder<Builder>
            implements ClientNamenodeProtocolProtos.CachePoolInfoProtoOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return ClientNamenodeProtocolProtos.internal_static_hadoop_hdfs_CachePoolInfoProto_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return ClientNamenodeProtocolProtos.internal_static_hadoop_hdfs_CachePoolInfoProto_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            CachePoolInfoProto.class, Builder.class);
        }

        // Construct using org.apache.hadoop.hdfs.protocol.proto.ClientNamenodeProtocolProtos.CachePoolInfoProto.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (GeneratedMessage.alwaysUseFieldBuilders) {
            }
        }
        private static Builder create() {
            return new Builder();
        }

        /**
         * super.clear resets the unknown fields, and then each value and its bit are reset, so
         * every has method returns false afterwards.
         */
        public Builder clear() {
            super.clear();
            poolName_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            ownerName_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            groupName_ = "";
            bitField0_ = (bitField0_ & ~0x00000004);
            mode_ = 0;
            bitField0_ = (bitField0_ & ~0x00000008);
            limit_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000010);
            maxRelativeExpiry_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000020);
            return this;
        }

        /**
         * Takes a snapshot of the current state through buildPartial and merges it into a fresh
         * builder that has no parent.
         */
        public Builder clone() {
            return create().mergeFrom(buildPartial());
        }

        public Descriptors.Descriptor
        getDescriptorForType() {
            return ClientNamenodeProtocolProtos.internal_static_hadoop_hdfs_CachePoolInfoProto_descriptor;
        }

        public CachePoolInfoProto getDefaultInstanceForType() {
            return CachePoolInfoProto.getDefaultInstance();
        }

        /**
         * isInitialized is always true for this message, so build returns the same result as
         * buildPartial and never throws for missing fields.
         */
        public CachePoolInfoProto build() {
            CachePoolInfoProto result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies every value whatever its presence, but only set bits carry over into the message,
         * so an unset field arrives as its default with its bit clear. String fields are shared as
         * the same String or ByteString object. Example: after setMode(5) and setLimit(100),
         * from_bitField0_ is 0x18 and to_bitField0_ becomes 0x18.
         */
        public CachePoolInfoProto buildPartial() {
            CachePoolInfoProto result = new CachePoolInfoProto(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                to_bitField0_ |= 0x00000001;
            }
            result.poolName_ = poolName_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                to_bitField0_ |= 0x00000002;
            }
            result.ownerName_ = ownerName_;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                to_bitField0_ |= 0x00000004;
            }
            result.groupName_ = groupName_;
            if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                to_bitField0_ |= 0x00000008;
            }
            result.mode_ = mode_;
            if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                to_bitField0_ |= 0x00000010;
            }
            result.limit_ = limit_;
            if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                to_bitField0_ |= 0x00000020;
            }
            result.maxRelativeExpiry_ = maxRelativeExpiry_;
            // The bits are assigned after the values; the message's has methods read only these
            // bits.
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
        }

        /**
         * Messages of this type take the typed merge below; any other Message goes to the
         * superclass's descriptor-based merge.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof CachePoolInfoProto) {
                return mergeFrom((CachePoolInfoProto)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Each field present in other overwrites this builder's value, and absent fields leave it
         * unchanged. The identity check skips the shared default instance, which has no fields set
         * and empty unknown fields.
         */
        public Builder mergeFrom(CachePoolInfoProto other) {
            if (other == CachePoolInfoProto.getDefaultInstance()) return this;
            if (other.hasPoolName()) {
                bitField0_ |= 0x00000001;
                // Copies the stored object directly, so a ByteString received from the wire stays
                // undecoded until something reads it.
                poolName_ = other.poolName_;
                onChanged();
            }
            if (other.hasOwnerName()) {
                bitField0_ |= 0x00000002;
                ownerName_ = other.ownerName_;
                onChanged();
            }
            if (other.hasGroupName()) {
                bitField0_ |= 0x00000004;
                groupName_ = other.groupName_;
                onChanged();
            }
            if (other.hasMode()) {
                // Numeric fields go through their setters, which set the presence bit and call
                // onChanged.
                setMode(other.getMode());
            }
            if (other.hasLimit()) {
                setLimit(other.getLimit());
            }
            if (other.hasMaxRelativeExpiry()) {
                setMaxRelativeExpiry(other.getMaxRelativeExpiry());
            }
            // Unknown fields are merged into the builder's existing ones rather than replacing
            // them.
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }

        public final boolean isInitialized() {
            return true;
        }

        /**
         * On a parse error, the fields read before the failure are still merged in by the finally
         * block, and then the exception propagates. A caller that catches it therefore holds a
         * partly updated builder.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            CachePoolInfoProto parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (CachePoolInfoProto) e.getUnfinishedMessage();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Same bit layout as the message's bitField0_; buildPartial copies these bits across
         * unchanged.
         */
        private int bitField0_;

        // optional string poolName = 1;
        private Object poolName_ = "";
        /**
         * <code>optional string poolName = 1;</code>
         */
        public boolean hasPoolName() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string poolName = 1;</code>
         */
        public String getPoolName() {
            // Unlike the message's getter, this caches the decoded String unconditionally. Bytes
            // that are not valid UTF-8 are therefore replaced by their decoded form, and a later
            // getPoolNameBytes re-encodes that String.
            Object ref = poolName_;
            if (!(ref instanceof String)) {
                String s = ((ByteString) ref)
                        .toStringUtf8();
                poolName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>optional string poolName = 1;</code>
         */
        public ByteString
        getPoolNameBytes() {
            // Encodes a stored String once and keeps the bytes; buildPartial passes whichever form
            // is held at that moment to the message.
            Object ref = poolName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                poolName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>optional string poolName = 1;</code>
         */
        public Builder setPoolName(
                String value) {
            // null is rejected. To unset the field, use clearPoolName, which also clears its
            // presence bit.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            poolName_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>optional string poolName = 1;</code>
         */
        public Builder clearPoolName() {
            bitField0_ = (bitField0_ & ~0x00000001);
            // Reads "" from the default instance, where initFields set it.
            poolName_ = getDefaultInstance().getPoolName();
            onChanged();
            return this;
        }
        /**
         * <code>optional string poolName = 1;</code>
         */
        public Builder setPoolNameBytes(
                ByteString value) {
            // Stores the bytes as given, without a UTF-8 check; they are decoded only when a
            // getter reads them as a String.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            poolName_ = value;
            onChanged();
            return this;
        }

        // optional string ownerName = 2;
        private Object ownerName_ = "";
        /**
         * <code>optional string ownerName = 2;</code>
         */
        public boolean hasOwnerName() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>optional string ownerName = 2;</code>
         */
        public String getOwnerName() {
            // Caches the decoded String unconditionally, the same way the builder's getPoolName
            // does.
            Object ref = ownerName_;
            if (!(ref instanceof String)) {
                String s = ((ByteString) ref)
                        .toStringUtf8();
                ownerName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>optional string ownerName = 2;</code>
         */
        public ByteString
        getOwnerNameBytes() {
            Object ref = ownerName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ownerName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>optional string ownerName = 2;</code>
         */
        public Builder setOwnerName(
                String value) {
            // Rejects null and sets bit 0x02; an empty string still counts as present and is
            // serialized.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            ownerName_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>optional string ownerName = 2;</code>
         */
        public Builder clearOwnerName() {
            bitField0_ = (bitField0_ & ~0x00000002);
            // Restores "" from the default instance and clears bit 0x02, so writeTo skips the
            // field.
            ownerName_ = getDefaultInstance().getOwnerName();
            onChanged();
            return this;
        }
        /**
         * <code>optional string ownerName = 2;</code>
         */
        public Builder setOwnerNameBytes(
                ByteString value) {
            // Keeps raw bytes unchecked, as setPoolNameBytes does.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            ownerName_ = value;
            onChanged();
            return this;
        }

        // optional string groupName = 3;
        private Object groupName_ = "";
        /**
         * <code>optional string groupName = 3;</code>
         */
        public boolean hasGroupName() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <code>optional string groupName = 3;</code>
         */
        public String getGroupName() {
            // Caches the decoded String unconditionally, the same way the builder's getPoolName
            // does.
            Object ref = groupName_;
            if (!(ref instanceof String)) {
                String s = ((ByteString) ref)
                        .toStringUtf8();
                groupName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>optional string groupName = 3;</code>
         */
        public ByteString
        getGroupNameBytes() {
            Object ref = groupName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                groupName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>optional string groupName = 3;</code>
         */
        public Builder setGroupName(
                String value) {
            // Rejects null and sets bit 0x04; an empty string still counts as present.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            groupName_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>optional string groupName = 3;</code>
         */
        public Builder clearGroupName() {
            bitField0_ = (bitField0_ & ~0x00000004);
            // Restores "" from the default instance and clears bit 0x04.
            groupName_ = getDefaultInstance().getGroupName();
            onChanged();
            return this;
        }
        /**
         * <code>optional string groupName = 3;</code>
         */
        public Builder setGroupNameBytes(
                ByteString value) {
            // Keeps raw bytes unchecked, as setPoolNameBytes does.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            groupName_ = value;
            onChanged();
            return this;
        }

        // optional int32 mode = 4;
        private int mode_ ;
        /**
         * <code>optional int32 mode = 4;</code>
         */
        public boolean hasMode() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * <code>optional int32 mode = 4;</code>
         */
        public int getMode() {
            return mode_;
        }
        /**
         * <code>optional int32 mode = 4;</code>
         */
        public Builder setMode(int value) {
            // Sets bit 0x08 even for 0, so an explicit zero mode is still serialized and reported
            // by hasMode.
            bitField0_ |= 0x00000008;
            mode_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>optional int32 mode = 4;</code>
         */
        public Builder clearMode() {
            // Clearing both resets the value and drops the bit, so an unset mode adds no bytes to
            // the message.
            bitField0_ = (bitField0_ & ~0x00000008);
            mode_ = 0;
            onChanged();
            return this;
        }

        // optional int64 limit = 5;
        private long limit_ ;
        /**
         * <code>optional int64 limit = 5;</code>
         */
        public boolean hasLimit() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        /**
         * <code>optional int64 limit = 5;</code>
         */
        public long getLimit() {
            return limit_;
        }
        /**
         * <code>optional int64 limit = 5;</code>
         */
        public Builder setLimit(long value) {
            // Any long is accepted, negatives included, and the presence bit 0x10 is set
            // regardless of the value.
            bitField0_ |= 0x00000010;
            limit_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>optional int64 limit = 5;</code>
         */
        public Builder clearLimit() {
            // Resets the value to 0 and clears bit 0x10.
            bitField0_ = (bitField0_ & ~0x00000010);
            limit_ = 0L;
            onChanged();
            return this;
        }

        // optional int64 maxRelativeExpiry = 6;
        private long maxRelativeExpiry_ ;
        /**
         * <code>optional int64 maxRelativeExpiry = 6;</code>
         */
        public boolean hasMaxRelativeExpiry() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        /**
         * <code>optional int64 maxRelativeExpiry = 6;</code>
         */
        public long getMaxRelativeExpiry() {
            return maxRelativeExpiry_;
        }
        /**
         * <code>optional int64 maxRelativeExpiry = 6;</code>
         */
        public Builder setMaxRelativeExpiry(long value) {
            // Any long is accepted, and the presence bit 0x20 is set regardless of the value.
            bitField0_ |= 0x00000020;
            maxRelativeExpiry_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>optional int64 maxRelativeExpiry = 6;</code>
         */
        public Builder clearMaxRelativeExpiry() {
            // Resets the value to 0 and clears bit 0x20.
            bitField0_ = (bitField0_ & ~0x00000020);
            maxRelativeExpiry_ = 0L;
            onChanged();
            return this;
        }
    }

    static {
        // The boolean constructor leaves the string fields null, so initFields must run before
        // anyone reads the default instance; bitField0_ stays 0.
        defaultInstance = new CachePoolInfoProto(true);
        defaultInstance.initFields();
    }
}
