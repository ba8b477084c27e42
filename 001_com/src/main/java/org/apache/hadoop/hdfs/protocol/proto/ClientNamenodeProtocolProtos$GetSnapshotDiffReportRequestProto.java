/*
 * Holds a protocol buffers request message with three required string fields (a snapshot root, a
 * from-snapshot and a to-snapshot) plus a mutable Builder that assembles it. Data enters either
 * through the Builder setters and build() or buildPartial(), or through PARSER, whose stream
 * constructor reads tagged fields straight into the private fields. Each field is kept as an
 * Object holding a String or a ByteString, and the getters swap between the two forms lazily.
 * bitField0_ records which fields are present, and isInitialized, getSerializedSize and hashCode
 * cache their results because presence and values do not change once a message exists.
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

import java.io.InputStream;

/**
 * Immutable once built; it shares the OrBuilder read interface with Builder, so code that only
 * reads fields can accept either.
 */
final class GetSnapshotDiffReportRequestProto extends
    GeneratedMessage
    implements ClientNamenodeProtocolProtos.GetSnapshotDiffReportRequestProtoOrBuilder {
  // Use GetSnapshotDiffReportRequestProto.newBuilder() to construct.
  private GetSnapshotDiffReportRequestProto(GeneratedMessage.Builder<?> builder) {
    super(builder);
    // Field values are not copied here; buildPartial assigns them and the presence bits after this
    // constructor returns.
    this.unknownFields = builder.getUnknownFields();
  }
  /**
   * Only the static block uses this constructor; fields stay null until initFields runs there.
   */
  private GetSnapshotDiffReportRequestProto(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

  /**
   * Shared instance with no presence bits set and every field equal to "", returned by
   * getDefaultInstance and used by mergeFrom as a fast "nothing to merge" check.
   */
  private static final GetSnapshotDiffReportRequestProto defaultInstance;
  public static GetSnapshotDiffReportRequestProto getDefaultInstance() {
    return defaultInstance;
  }

  public GetSnapshotDiffReportRequestProto getDefaultInstanceForType() {
    return defaultInstance;
  }

  private final UnknownFieldSet unknownFields;
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  private GetSnapshotDiffReportRequestProto(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs first so that fields missing from the input read as "" rather than null.
    initFields();
    int mutable_bitField0_ = 0;
    com.google.protobuf.UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is (field number << 3) | wire type, so 10, 18 and 26 are fields 1, 2 and 3 with
        // the length-delimited wire type; 0 means the input has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unrecognised tags are kept in unknownFields so they are written out again by
            // writeTo; a false return (an end-group tag) stops the loop.
            if (!parseUnknownField(input, unknownFields,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            bitField0_ |= 0x00000001;
            // Raw bytes are stored and decoded to UTF-8 only when a String getter is first called;
            // if a field number appears twice, the last value wins.
            snapshotRoot_ = input.readBytes();
            break;
          }
          case 18: {
            bitField0_ |= 0x00000002;
            fromSnapshot_ = input.readBytes();
            break;
          }
          case 26: {
            bitField0_ |= 0x00000004;
            toSnapshot_ = input.readBytes();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled message lets Builder.mergeFrom keep the fields that were read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e.getMessage()).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so even an unfinished message has a usable unknown-field
      // set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return ClientNamenodeProtocolProtos._access$46100();
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return ClientNamenodeProtocolProtos._access$46200()
      .ensureFieldAccessorsInitialized(
          GetSnapshotDiffReportRequestProto.class, Builder.class);
  }

  /**
   * Each parse builds a new message through the stream constructor; parsePartialFrom itself does
   * not check required fields, while the AbstractParser parseFrom methods reject a result whose
   * isInitialized is false.
   */
  public static Parser<GetSnapshotDiffReportRequestProto> PARSER =
      new AbstractParser<GetSnapshotDiffReportRequestProto>() {
    public GetSnapshotDiffReportRequestProto parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new GetSnapshotDiffReportRequestProto(input, extensionRegistry);
    }
  };

  @Override
  public Parser<GetSnapshotDiffReportRequestProto> getParserForType() {
    return PARSER;
  }

  /**
   * Bit 0x1 marks snapshotRoot, 0x2 fromSnapshot and 0x4 toSnapshot as present.
   */
  private int bitField0_;
  // required string snapshotRoot = 1;
  public static final int SNAPSHOTROOT_FIELD_NUMBER = 1;
  private Object snapshotRoot_;
  public boolean hasSnapshotRoot() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * Decodes stored bytes on demand and caches the String only when the bytes are valid UTF-8;
   * invalid bytes stay stored, so getSnapshotRootBytes still returns them unchanged while this
   * method re-decodes them on each call.
   */
  public String getSnapshotRoot() {
    Object ref = snapshotRoot_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        snapshotRoot_ = s;
      }
      return s;
    }
  }
  /**
   * Encodes a stored String once and caches the ByteString, so repeated serialisation does not
   * re-encode; a later getSnapshotRoot decodes it back.
   */
  public ByteString
      getSnapshotRootBytes() {
    Object ref = snapshotRoot_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      snapshotRoot_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  // required string fromSnapshot = 2;
  public static final int FROMSNAPSHOT_FIELD_NUMBER = 2;
  private Object fromSnapshot_;
  public boolean hasFromSnapshot() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * Same lazy decoding as getSnapshotRoot, applied to fromSnapshot_.
   */
  public String getFromSnapshot() {
    Object ref = fromSnapshot_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        fromSnapshot_ = s;
      }
      return s;
    }
  }
  /**
   * Same caching as getSnapshotRootBytes, applied to fromSnapshot_.
   */
  public ByteString
      getFromSnapshotBytes() {
    Object ref = fromSnapshot_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      fromSnapshot_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  // required string toSnapshot = 3;
  public static final int TOSNAPSHOT_FIELD_NUMBER = 3;
  private Object toSnapshot_;
  public boolean hasToSnapshot() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * Same lazy decoding as getSnapshotRoot, applied to toSnapshot_.
   */
  public String getToSnapshot() {
    Object ref = toSnapshot_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        toSnapshot_ = s;
      }
      return s;
    }
  }
  public ByteString
      getToSnapshotBytes() {
    Object ref = toSnapshot_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      toSnapshot_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Sets every field to "" without setting presence bits, which is why has* stays false for fields
   * never read or set.
   */
  private void initFields() {
    snapshotRoot_ = "";
    fromSnapshot_ = "";
    toSnapshot_ = "";
  }
  /**
   * -1 means not yet computed, 0 means a required field is missing, 1 means all are present.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    // Example: with only snapshotRoot and fromSnapshot present, bitField0_ is 0x3, so the
    // toSnapshot check fails, 0 is cached and later calls return false immediately.
    if (!hasSnapshotRoot()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasFromSnapshot()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasToSnapshot()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Called for its side effect of filling memoizedSerializedSize before any bytes are written.
    getSerializedSize();
    // Only present fields are written, in field-number order, with unknown fields appended after
    // them.
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.writeBytes(1, getSnapshotRootBytes());
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.writeBytes(2, getFromSnapshotBytes());
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      output.writeBytes(3, getToSnapshotBytes());
    }
    getUnknownFields().writeTo(output);
  }

  private int memoizedSerializedSize = -1;
  /**
   * Computed once and cached. For each present field, computeBytesSize counts the tag, the length
   * prefix and the bytes; for example, snapshotRoot "/a" adds 1 + 1 + 2 = 4.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
        .computeBytesSize(1, getSnapshotRootBytes());
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
        .computeBytesSize(2, getFromSnapshotBytes());
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += CodedOutputStream
        .computeBytesSize(3, getToSnapshotBytes());
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  private static final long serialVersionUID = 0L;
  @Override
  protected Object writeReplace()
      throws java.io.ObjectStreamException {
    return super.writeReplace();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof GetSnapshotDiffReportRequestProto)) {
      // Any other type is handed to the superclass comparison.
      return super.equals(obj);
    }
    GetSnapshotDiffReportRequestProto other = (GetSnapshotDiffReportRequestProto) obj;

    boolean result = true;
    // Two messages are equal only if each field has the same presence and, when present, the same
    // decoded String, and the unknown fields also match.
    result = result && (hasSnapshotRoot() == other.hasSnapshotRoot());
    if (hasSnapshotRoot()) {
      result = result && getSnapshotRoot()
          .equals(other.getSnapshotRoot());
    }
    result = result && (hasFromSnapshot() == other.hasFromSnapshot());
    if (hasFromSnapshot()) {
      result = result && getFromSnapshot()
          .equals(other.getFromSnapshot());
    }
    result = result && (hasToSnapshot() == other.hasToSnapshot());
    if (hasToSnapshot()) {
      result = result && getToSnapshot()
          .equals(other.getToSnapshot());
    }
    result = result &&
        getUnknownFields().equals(other.getUnknownFields());
    return result;
  }

  private int memoizedHashCode = 0;
  @Override
  public int hashCode() {
    // 0 marks "not computed", so a hash that really comes out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor, then each present field's number and value with different
    // multipliers, so the same text in different fields hashes differently.
    hash = (19 * hash) + getDescriptorForType().hashCode();
    if (hasSnapshotRoot()) {
      hash = (37 * hash) + SNAPSHOTROOT_FIELD_NUMBER;
      hash = (53 * hash) + getSnapshotRoot().hashCode();
    }
    if (hasFromSnapshot()) {
      hash = (37 * hash) + FROMSNAPSHOT_FIELD_NUMBER;
      hash = (53 * hash) + getFromSnapshot().hashCode();
    }
    if (hasToSnapshot()) {
      hash = (37 * hash) + TOSNAPSHOT_FIELD_NUMBER;
      hash = (53 * hash) + getToSnapshot().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All parseFrom overloads delegate to PARSER and throw InvalidProtocolBufferException if any of
   * the three required fields is absent.
   */
  public static GetSnapshotDiffReportRequestProto parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(InputStream input)
      throws java.io.IOException {
    return PARSER.parseFrom(input);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return PARSER.parseFrom(input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, so several messages can be read one after another from the
   * same stream.
   */
  public static GetSnapshotDiffReportRequestProto parseDelimitedFrom(InputStream input)
      throws java.io.IOException {
    return PARSER.parseDelimitedFrom(input);
  }
  public static GetSnapshotDiffReportRequestProto parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return PARSER.parseDelimitedFrom(input, extensionRegistry);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return PARSER.parseFrom(input);
  }
  public static GetSnapshotDiffReportRequestProto parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return PARSER.parseFrom(input, extensionRegistry);
  }

  public static Builder newBuilder() { return Builder.create(); }
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Copies the prototype's present fields and unknown fields into a fresh builder, which toBuilder
   * uses to make an editable copy.
   */
  public static Builder newBuilder(GetSnapshotDiffReportRequestProto prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  public Builder toBuilder() { return newBuilder(this); }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent notifies that parent when it changes, for use as a nested message
    // builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart holding its own bitField0_ and field objects; required fields are checked
   * only by build() and isInitialized().
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder>
     implements ClientNamenodeProtocolProtos.GetSnapshotDiffReportRequestProtoOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ClientNamenodeProtocolProtos._access$46100();
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ClientNamenodeProtocolProtos._access$46200()
        .ensureFieldAccessorsInitialized(
            GetSnapshotDiffReportRequestProto.class, Builder.class);
    }

    // Construct using ClientNamenodeProtocolProtos.GetSnapshotDiffReportRequestProto.newBuilder()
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

    public Builder clear() {
      // Each field is reset to "" and its bit cleared; both are needed so that has* returns false
      // and a new set starts clean.
      super.clear();
      snapshotRoot_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      fromSnapshot_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      toSnapshot_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    public Builder clone() {
      // Goes through buildPartial so the clone is independent and need not have its required
      // fields set.
      return create().mergeFrom(buildPartial());
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return ClientNamenodeProtocolProtos._access$46100();
    }

    public GetSnapshotDiffReportRequestProto getDefaultInstanceForType() {
      return GetSnapshotDiffReportRequestProto.getDefaultInstance();
    }

    public GetSnapshotDiffReportRequestProto build() {
      GetSnapshotDiffReportRequestProto result = buildPartial();
      // Throws if any required field is missing; buildPartial is the variant that skips this
      // check.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    public GetSnapshotDiffReportRequestProto buildPartial() {
      GetSnapshotDiffReportRequestProto result = new GetSnapshotDiffReportRequestProto(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      // Values are copied for every field, but a bit is carried over only if the field was set, so
      // unset fields reach the message as "" and read as absent.
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      result.snapshotRoot_ = snapshotRoot_;
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
        to_bitField0_ |= 0x00000002;
      }
      result.fromSnapshot_ = fromSnapshot_;
      if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
        to_bitField0_ |= 0x00000004;
      }
      result.toSnapshot_ = toSnapshot_;
      result.bitField0_ = to_bitField0_;
      // The builder stays usable after this; the message shares the same String or ByteString
      // objects, which are immutable.
      onBuilt();
      return result;
    }

    public Builder mergeFrom(Message other) {
      if (other instanceof GetSnapshotDiffReportRequestProto) {
        return mergeFrom((GetSnapshotDiffReportRequestProto)other);
      } else {
        // Other message types go through the superclass's descriptor-based merge.
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(GetSnapshotDiffReportRequestProto other) {
      // The default instance has nothing set, so merging it would change nothing.
      if (other == GetSnapshotDiffReportRequestProto.getDefaultInstance()) return this;
      // Only fields present in other overwrite this builder. Example: if this builder holds all
      // three fields and other has only toSnapshot = "s2", only toSnapshot is replaced.
      if (other.hasSnapshotRoot()) {
        bitField0_ |= 0x00000001;
        snapshotRoot_ = other.snapshotRoot_;
        onChanged();
      }
      if (other.hasFromSnapshot()) {
        bitField0_ |= 0x00000002;
        fromSnapshot_ = other.fromSnapshot_;
        onChanged();
      }
      if (other.hasToSnapshot()) {
        bitField0_ |= 0x00000004;
        toSnapshot_ = other.toSnapshot_;
        onChanged();
      }
      this.mergeUnknownFields(other.getUnknownFields());
      return this;
    }

    /**
     * Not memoised, because the builder's fields can change between calls.
     */
    public final boolean isInitialized() {
      if (!hasSnapshotRoot()) {
        
        return false;
      }
      if (!hasFromSnapshot()) {
        
        return false;
      }
      if (!hasToSnapshot()) {
        
        return false;
      }
      return true;
    }

    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      GetSnapshotDiffReportRequestProto parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the fields read so far are still merged by the finally block before
        // the exception propagates.
        parsedMessage = (GetSnapshotDiffReportRequestProto) e.getUnfinishedMessage();
        throw e;
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Uses the same bit layout as the message's bitField0_, which buildPartial relies on when
     * copying bits.
     */
    private int bitField0_;

    // required string snapshotRoot = 1;
    private Object snapshotRoot_ = "";
    public boolean hasSnapshotRoot() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Unlike the message's getter, this one caches the decoded String whether or not the bytes
     * were valid UTF-8, so a later getSnapshotRootBytes re-encodes that String.
     */
    public String getSnapshotRoot() {
      Object ref = snapshotRoot_;
      if (!(ref instanceof String)) {
        String s = ((ByteString) ref).toStringUtf8();
        snapshotRoot_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getSnapshotRootBytes() {
      Object ref = snapshotRoot_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        snapshotRoot_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public Builder setSnapshotRoot(
        String value) {
      // Null is rejected, so a present field never holds null.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      snapshotRoot_ = value;
      onChanged();
      return this;
    }
    public Builder clearSnapshotRoot() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Restores the "" default from the shared instance and clears the presence bit.
      snapshotRoot_ = getDefaultInstance().getSnapshotRoot();
      onChanged();
      return this;
    }
    /**
     * Stores the bytes without checking UTF-8; they are decoded only when a String getter is
     * called.
     */
    public Builder setSnapshotRootBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      snapshotRoot_ = value;
      onChanged();
      return this;
    }

    // required string fromSnapshot = 2;
    private Object fromSnapshot_ = "";
    public boolean hasFromSnapshot() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Same conversion as the Builder's getSnapshotRoot, applied to fromSnapshot_.
     */
    public String getFromSnapshot() {
      Object ref = fromSnapshot_;
      if (!(ref instanceof String)) {
        String s = ((ByteString) ref).toStringUtf8();
        fromSnapshot_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getFromSnapshotBytes() {
      Object ref = fromSnapshot_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        fromSnapshot_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * Rejects null, then marks bit 0x2 present.
     */
    public Builder setFromSnapshot(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      fromSnapshot_ = value;
      onChanged();
      return this;
    }
    /**
     * Clears bit 0x2 and restores "" from the default instance.
     */
    public Builder clearFromSnapshot() {
      bitField0_ = (bitField0_ & ~0x00000002);
      fromSnapshot_ = getDefaultInstance().getFromSnapshot();
      onChanged();
      return this;
    }
    /**
     * Stores bytes unchecked, as setSnapshotRootBytes does.
     */
    public Builder setFromSnapshotBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      fromSnapshot_ = value;
      onChanged();
      return this;
    }

    // required string toSnapshot = 3;
    private Object toSnapshot_ = "";
    public boolean hasToSnapshot() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Same conversion as the Builder's getSnapshotRoot, applied to toSnapshot_.
     */
    public String getToSnapshot() {
      Object ref = toSnapshot_;
      if (!(ref instanceof String)) {
        String s = ((ByteString) ref).toStringUtf8();
        toSnapshot_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getToSnapshotBytes() {
      Object ref = toSnapshot_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        toSnapshot_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * Rejects null, then marks bit 0x4 present.
     */
    public Builder setToSnapshot(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      toSnapshot_ = value;
      onChanged();
      return this;
    }
    /**
     * Clears bit 0x4 and restores "" from the default instance.
     */
    public Builder clearToSnapshot() {
      bitField0_ = (bitField0_ & ~0x00000004);
      toSnapshot_ = getDefaultInstance().getToSnapshot();
      onChanged();
      return this;
    }
    /**
     * Stores bytes unchecked; decoding waits for getToSnapshot.
     */
    public Builder setToSnapshotBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      toSnapshot_ = value;
      onChanged();
      return this;
    }
  }

  static {
    // Builds the shared default without parsing; initFields gives every field "", and bitField0_
    // stays 0, so no field counts as present.
    defaultInstance = new GetSnapshotDiffReportRequestProto(true);
    defaultInstance.initFields();
  }
}
