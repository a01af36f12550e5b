/*
 * Holds a protobuf-lite message with an algorithm enum, a repeated list of key id byte strings,
 * three text fields, a content id and a crypto period index. The parsing constructor reads tags
 * from a CodedInputStream, while writeTo and getSerializedSize walk the same fields in
 * field-number order; for every field except the key id list, one bit in a shared presence mask
 * decides whether it is written. The Builder calls copyOnWrite to get its own message instance and
 * then changes it through the message's private setters. The library reaches parsing, merging,
 * builders and the parser through dynamicMethod, and the default instance is built by reading an
 * empty stream when the class loads.
 */
package com.cytavex.hss.utils;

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
 * Outer holder class; the private constructor keeps it from being instantiated, so only its nested
 * types are used.
 */
public final class WidevineCencHeaderOuterClass {
    private WidevineCencHeaderOuterClass() {
    }

    /**
     * Has an empty body, so calling it leaves the given registry unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static final class WidevineCencHeader extends GeneratedMessageLite<WidevineCencHeader, WidevineCencHeader.Builder> implements WidevineCencHeaderOrBuilder {
        /**
         * Field numbers are the ones writeTo passes to the output and the parsing constructor
         * decodes from tags, where tag = number * 8 + wire type.
         */
        public static final int ALGORITHM_FIELD_NUMBER = 1;
        public static final int CONTENT_ID_FIELD_NUMBER = 4;
        public static final int CRYPTO_PERIOD_INDEX_FIELD_NUMBER = 7;
        /**
         * Built in the static initializer from an empty stream, so every field holds its default
         * and no presence bit is set.
         */
        private static final WidevineCencHeader DEFAULT_INSTANCE;
        public static final int KEY_ID_FIELD_NUMBER = 2;
        public static final int POLICY_FIELD_NUMBER = 6;
        /**
         * Created lazily in dynamicMethod under a class lock; volatile so a thread that sees it
         * non-null also sees a fully built parser.
         */
        private static volatile Parser<WidevineCencHeader> PARSER = null;
        public static final int PROVIDER_FIELD_NUMBER = 3;
        public static final int TRACK_TYPE_FIELD_NUMBER = 5;
        /**
         * Holds the raw enum number; the parser and setAlgorithmValue only store numbers that
         * forNumber recognises.
         */
        private int algorithm_;
        /**
         * Presence bits: 1 algorithm, 2 provider, 4 content id, 8 track type, 16 policy, 32 crypto
         * period index; the key id list has no bit and counts as present when non-empty.
         */
        private int bitField0_;
        private ByteString contentId_;
        private int cryptoPeriodIndex_;
        /**
         * May be an immutable list shared with another message or the empty default, so every
         * write path calls ensureKeyIdIsMutable or replaces the list first.
         */
        private Internal.ProtobufList<ByteString> keyId_;
        private String policy_;
        private String provider_;
        private String trackType_;

        /**
         * Enum numbers are the values written on the wire for field 1.
         */
        public enum Algorithm implements Internal.EnumLite {
            UNENCRYPTED(0),
            AESCTR(1);
            
            public static final int AESCTR_VALUE = 1;
            public static final int UNENCRYPTED_VALUE = 0;
            /**
             * Lets library code look up constants by wire number; it only delegates to forNumber.
             */
            private static final Internal.EnumLiteMap<Algorithm> internalValueMap = new Internal.EnumLiteMap<Algorithm>() {
                public Algorithm findValueByNumber(int number) {
                    return Algorithm.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            /**
             * Same result as forNumber, kept under the older name.
             */
            @Deprecated
            public static Algorithm valueOf(int value) {
                return forNumber(value);
            }

            /**
             * Returns null for any unknown number, e.g. 2; the parser keeps such a number as an
             * unknown field and getAlgorithm falls back to UNENCRYPTED.
             */
            public static Algorithm forNumber(int value) {
                switch (value) {
                    case 0:
                        return UNENCRYPTED;
                    case 1:
                        return AESCTR;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<Algorithm> internalGetValueMap() {
                return internalValueMap;
            }

            private Algorithm(int value) {
                this.value = value;
            }
        }

        /**
         * Builder that stores its state in a message instance; getters read that instance
         * directly, and each setter first calls copyOnWrite so a message already returned from the
         * builder is not changed later.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<WidevineCencHeader, Builder> implements WidevineCencHeaderOrBuilder {
            // Used by dynamicMethod to create new builders.
            Builder(byte ignored) {
                this();
            }

            private Builder() {
                super(WidevineCencHeader.DEFAULT_INSTANCE);
            }

            public final boolean hasAlgorithm() {
                return this.instance.hasAlgorithm();
            }

            public final Algorithm getAlgorithm() {
                return this.instance.getAlgorithm();
            }

            public final Builder setAlgorithm(Algorithm value) {
                copyOnWrite();
                this.instance.setAlgorithmValue(value);
                return this;
            }

            public final Builder clearAlgorithm() {
                copyOnWrite();
                // -2 is ~1 in two's complement, so only the algorithm bit is cleared; e.g. a mask
                // of 0b100011 becomes 0b100010, and algorithm_ goes back to 0 (UNENCRYPTED).
                this.instance.bitField0_ = this.instance.bitField0_ & -2;
                this.instance.algorithm_ = 0;
                return this;
            }

            public final List<ByteString> getKeyIdList() {
                // Wrapped so callers cannot change the builder's list through this getter and skip
                // copyOnWrite.
                return Collections.unmodifiableList(this.instance.getKeyIdList());
            }

            public final int getKeyIdCount() {
                return this.instance.getKeyIdCount();
            }

            public final ByteString getKeyId(int index) {
                return this.instance.getKeyId(index);
            }

            /**
             * The index must lie in 0 to getKeyIdCount() - 1, otherwise the underlying list
             * throws.
             */
            public final Builder setKeyId(int index, ByteString value) {
                copyOnWrite();
                WidevineCencHeader.setKeyIdValue(this.instance, index, value);
                return this;
            }

            public final Builder addKeyId(ByteString value) {
                copyOnWrite();
                WidevineCencHeader.addKeyIdValue(this.instance, value);
                return this;
            }

            public final Builder addAllKeyId(Iterable<? extends ByteString> values) {
                copyOnWrite();
                WidevineCencHeader.addAllKeyIdValues(this.instance, values);
                return this;
            }

            public final Builder clearKeyId() {
                copyOnWrite();
                // Replaces the list with the shared empty list instead of clearing it; the next
                // add makes a mutable copy through ensureKeyIdIsMutable.
                this.instance.keyId_ = WidevineCencHeader.emptyProtobufList();
                return this;
            }

            public final boolean hasProvider() {
                return this.instance.hasProvider();
            }

            public final String getProvider() {
                return this.instance.getProvider();
            }

            public final ByteString getProviderBytes() {
                return this.instance.getProviderBytes();
            }

            public final Builder setProvider(String value) {
                copyOnWrite();
                WidevineCencHeader.setProviderValue(this.instance, value);
                return this;
            }

            public final Builder clearProvider() {
                copyOnWrite();
                // -3 is ~2, clearing only the provider bit so hasProvider turns false and writeTo
                // skips field 3.
                this.instance.bitField0_ = this.instance.bitField0_ & -3;
                // The default instance's provider is the empty string set by the parsing
                // constructor.
                this.instance.provider_ = WidevineCencHeader.getDefaultInstance().getProvider();
                return this;
            }

            /**
             * Decodes the bytes as UTF-8 and stores the resulting String; getProviderBytes
             * re-encodes it on each call.
             */
            public final Builder setProviderBytes(ByteString value) {
                copyOnWrite();
                WidevineCencHeader.setProviderBytesValue(this.instance, value);
                return this;
            }

            public final boolean hasContentId() {
                return this.instance.hasContentId();
            }

            public final ByteString getContentId() {
                return this.instance.getContentId();
            }

            public final Builder setContentId(ByteString value) {
                copyOnWrite();
                this.instance.setContentIdValue(value);
                return this;
            }

            public final Builder clearContentId() {
                copyOnWrite();
                // -5 is ~4, clearing only the content id bit; the value goes back to
                // ByteString.EMPTY from the default instance.
                this.instance.bitField0_ = this.instance.bitField0_ & -5;
                this.instance.contentId_ = WidevineCencHeader.getDefaultInstance().getContentId();
                return this;
            }

            public final boolean hasTrackType() {
                return this.instance.hasTrackType();
            }

            public final String getTrackType() {
                return this.instance.getTrackType();
            }

            public final ByteString getTrackTypeBytes() {
                return this.instance.getTrackTypeBytes();
            }

            public final Builder setTrackType(String value) {
                copyOnWrite();
                WidevineCencHeader.setTrackTypeValue(this.instance, value);
                return this;
            }

            public final Builder clearTrackType() {
                copyOnWrite();
                // -9 is ~8, clearing only the track type bit.
                this.instance.bitField0_ = this.instance.bitField0_ & -9;
                this.instance.trackType_ = WidevineCencHeader.getDefaultInstance().getTrackType();
                return this;
            }

            public final Builder setTrackTypeBytes(ByteString value) {
                copyOnWrite();
                WidevineCencHeader.setTrackTypeBytesValue(this.instance, value);
                return this;
            }

            public final boolean hasPolicy() {
                return this.instance.hasPolicy();
            }

            public final String getPolicy() {
                return this.instance.getPolicy();
            }

            public final ByteString getPolicyBytes() {
                return this.instance.getPolicyBytes();
            }

            public final Builder setPolicy(String value) {
                copyOnWrite();
                WidevineCencHeader.setPolicyValue(this.instance, value);
                return this;
            }

            public final Builder clearPolicy() {
                copyOnWrite();
                // -17 is ~16, clearing only the policy bit.
                this.instance.bitField0_ = this.instance.bitField0_ & -17;
                this.instance.policy_ = WidevineCencHeader.getDefaultInstance().getPolicy();
                return this;
            }

            public final Builder setPolicyBytes(ByteString value) {
                copyOnWrite();
                WidevineCencHeader.setPolicyBytesValue(this.instance, value);
                return this;
            }

            public final boolean hasCryptoPeriodIndex() {
                return this.instance.hasCryptoPeriodIndex();
            }

            public final int getCryptoPeriodIndex() {
                return this.instance.getCryptoPeriodIndex();
            }

            public final Builder setCryptoPeriodIndex(int value) {
                copyOnWrite();
                this.instance.setCryptoPeriodIndexValue(value);
                return this;
            }

            public final Builder clearCryptoPeriodIndex() {
                copyOnWrite();
                // -33 is ~32, clearing only the crypto period index bit and resetting the value to
                // 0.
                this.instance.bitField0_ = this.instance.bitField0_ & -33;
                this.instance.cryptoPeriodIndex_ = 0;
                return this;
            }
        }

        // Reads all fields from the stream until the end tag is reached.
        private WidevineCencHeader(CodedInputStream input) {
            // Defaults are set before reading so fields missing from the stream keep them; an
            // empty stream therefore yields a message equal to the default instance.
            this.algorithm_ = 0;
            this.keyId_ = emptyProtobufList();
            this.provider_ = "";
            this.contentId_ = ByteString.EMPTY;
            this.trackType_ = "";
            this.policy_ = "";
            this.cryptoPeriodIndex_ = 0;
            boolean done = false;
            while (!done) {
                try {
                    try {
                        // readTag returns 0 once the input is exhausted, which ends the loop.
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 8) {
                            int rawValue = input.readEnum();
                            // Unrecognised enum numbers go to the unknown fields as varint field
                            // 1, so writing the message out again keeps them, while hasAlgorithm
                            // stays false.
                            if (Algorithm.forNumber(rawValue) == null) {
                                super.mergeVarintField(1, rawValue);
                            } else {
                                this.bitField0_ |= 1;
                                this.algorithm_ = rawValue;
                            }
                        } else if (tag == 18) {
                            // The list starts as the immutable empty list, so the first key id
                            // swaps in a fresh mutable list.
                            if (!this.keyId_.isModifiable()) {
                                this.keyId_ = newProtobufList();
                            }
                            this.keyId_.add(input.readBytes());
                        } else if (tag != 26) {
                            if (tag != 34) {
                                if (tag != 42) {
                                    if (tag != 50) {
                                        if (tag != 56) {
                                            // Any other tag is stored as an unknown field; a false
                                            // result means an end-group tag was met, which also
                                            // stops reading.
                                            if (!parseUnknownField(tag, input)) {
                                                done = true;
                                            }
                                        } else {
                                            this.bitField0_ |= 32;
                                            this.cryptoPeriodIndex_ = input.readUInt32();
                                        }
                                    } else {
                                        String s = input.readString();
                                        this.bitField0_ |= 16;
                                        this.policy_ = s;
                                    }
                                } else {
                                    String s = input.readString();
                                    this.bitField0_ |= 8;
                                    this.trackType_ = s;
                                }
                            } else {
                                this.bitField0_ |= 4;
                                this.contentId_ = input.readBytes();
                            }
                        } else {
                            String s = input.readString();
                            this.bitField0_ |= 2;
                            this.provider_ = s;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The constructor declares no checked exceptions, so the parse error is
                        // rethrown unchecked, with the partly read message attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // A plain IOException is first turned into an
                        // InvalidProtocolBufferException, so every read failure carries the partly
                        // read message the same way.
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                } catch (Throwable t) {
                    // Even on failure the list is frozen and doneParsing runs, so the partial
                    // message attached to the exception is finished like a fully parsed one.
                    if (this.keyId_.isModifiable()) {
                        this.keyId_.makeImmutable();
                    }
                    doneParsing();
                    throw t;
                }
            }
            // Freezing the list after a full read means the list later returned by getKeyIdList
            // rejects changes.
            if (this.keyId_.isModifiable()) {
                this.keyId_.makeImmutable();
            }
            doneParsing();
        }

        /**
         * Null is rejected before the mask is touched, so a failed call leaves the message
         * unchanged.
         */
        private void setAlgorithmValue(Algorithm value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.bitField0_ |= 1;
            this.algorithm_ = value.getNumber();
        }

        /**
         * Static setters take the target message explicitly; the Builder passes its own copy after
         * copyOnWrite.
         */
        private static void setKeyIdValue(WidevineCencHeader widevineCencHeader, int index, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.ensureKeyIdIsMutable();
            widevineCencHeader.keyId_.set(index, value);
        }

        private static void addKeyIdValue(WidevineCencHeader widevineCencHeader, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.ensureKeyIdIsMutable();
            widevineCencHeader.keyId_.add(value);
        }

        /**
         * Makes the list mutable first, then appends every element of values through the library
         * helper.
         */
        private static void addAllKeyIdValues(WidevineCencHeader widevineCencHeader, Iterable values) {
            widevineCencHeader.ensureKeyIdIsMutable();
            AbstractMessageLite.addAll(values, widevineCencHeader.keyId_);
        }

        /**
         * Stores the String as given and sets bit 2; writeTo encodes it as UTF-8 when writing
         * field 3.
         */
        private static void setProviderValue(WidevineCencHeader widevineCencHeader, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.bitField0_ |= 2;
            widevineCencHeader.provider_ = value;
        }

        private static void setProviderBytesValue(WidevineCencHeader widevineCencHeader, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.bitField0_ |= 2;
            widevineCencHeader.provider_ = value.toStringUtf8();
        }

        private void setContentIdValue(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.bitField0_ |= 4;
            this.contentId_ = value;
        }

        private static void setTrackTypeValue(WidevineCencHeader widevineCencHeader, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.bitField0_ |= 8;
            widevineCencHeader.trackType_ = value;
        }

        private static void setTrackTypeBytesValue(WidevineCencHeader widevineCencHeader, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.bitField0_ |= 8;
            widevineCencHeader.trackType_ = value.toStringUtf8();
        }

        private static void setPolicyValue(WidevineCencHeader widevineCencHeader, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.bitField0_ |= 16;
            widevineCencHeader.policy_ = value;
        }

        private static void setPolicyBytesValue(WidevineCencHeader widevineCencHeader, ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            widevineCencHeader.bitField0_ |= 16;
            widevineCencHeader.policy_ = value.toStringUtf8();
        }

        /**
         * No range check: any int is accepted, and writeTo writes it as uint32, so -1 goes out as
         * 4294967295.
         */
        private void setCryptoPeriodIndexValue(int value) {
            this.bitField0_ |= 32;
            this.cryptoPeriodIndex_ = value;
        }

        public final boolean hasAlgorithm() {
            // Presence comes only from the mask, so a field explicitly set to its default value
            // still reports true.
            return (this.bitField0_ & 1) == 1;
        }

        public final Algorithm getAlgorithm() {
            // Falls back to UNENCRYPTED for any number forNumber does not know.
            Algorithm result = Algorithm.forNumber(this.algorithm_);
            return result == null ? Algorithm.UNENCRYPTED : result;
        }

        public final List<ByteString> getKeyIdList() {
            // Returns the list itself, not a copy; after parsing it is immutable.
            return this.keyId_;
        }

        public final int getKeyIdCount() {
            return this.keyId_.size();
        }

        public final ByteString getKeyId(int index) {
            return this.keyId_.get(index);
        }

        private void ensureKeyIdIsMutable() {
            // Copies only when the current list is frozen, so repeated adds reuse the same mutable
            // list.
            if (!this.keyId_.isModifiable()) {
                this.keyId_ = newProtobufList(this.keyId_);
            }
        }

        public final boolean hasProvider() {
            return (this.bitField0_ & 2) == 2;
        }

        public final String getProvider() {
            return this.provider_;
        }

        public final ByteString getProviderBytes() {
            // Encodes the String again on each call, so each call returns a new ByteString.
            return ByteString.copyFromUtf8(this.provider_);
        }

        public final boolean hasContentId() {
            return (this.bitField0_ & 4) == 4;
        }

        public final ByteString getContentId() {
            return this.contentId_;
        }

        public final boolean hasTrackType() {
            return (this.bitField0_ & 8) == 8;
        }

        public final String getTrackType() {
            return this.trackType_;
        }

        public final ByteString getTrackTypeBytes() {
            return ByteString.copyFromUtf8(this.trackType_);
        }

        public final boolean hasPolicy() {
            return (this.bitField0_ & 16) == 16;
        }

        public final String getPolicy() {
            return this.policy_;
        }

        public final ByteString getPolicyBytes() {
            return ByteString.copyFromUtf8(this.policy_);
        }

        public final boolean hasCryptoPeriodIndex() {
            return (this.bitField0_ & 32) == 32;
        }

        public final int getCryptoPeriodIndex() {
            return this.cryptoPeriodIndex_;
        }

        public final void writeTo(CodedOutputStream output) throws IOException {
            // Fields are written in field-number order, each only when its presence bit is set,
            // and unknown fields come last.
            if ((this.bitField0_ & 1) == 1) {
                output.writeEnum(1, this.algorithm_);
            }
            // Each key id is written with its own tag; an empty list writes nothing for field 2.
            for (int i = 0; i < this.keyId_.size(); i++) {
                output.writeBytes(2, this.keyId_.get(i));
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeString(3, getProvider());
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeBytes(4, this.contentId_);
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeString(5, getTrackType());
            }
            if ((this.bitField0_ & 16) == 16) {
                output.writeString(6, getPolicy());
            }
            if ((this.bitField0_ & 32) == 32) {
                output.writeUInt32(7, this.cryptoPeriodIndex_);
            }
            this.unknownFields.writeTo(output);
        }

        public final int getSerializedSize() {
            // -1 marks a size not yet computed; after the first call the cached value is returned.
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((this.bitField0_ & 1) == 1) {
                size2 = CodedOutputStream.computeEnumSize(1, this.algorithm_) + 0;
            }
            int dataSize = 0;
            for (int i = 0; i < this.keyId_.size(); i++) {
                dataSize += CodedOutputStream.computeBytesSizeNoTag(this.keyId_.get(i));
            }
            // Each key id's tag (18) takes one byte, so one byte is added per element; e.g. two
            // 16-byte ids give 2 * (1 length byte + 16) = 34 data bytes plus 2 tag bytes = 36.
            int size3 = size2 + dataSize + (getKeyIdList().size() * 1);
            if ((this.bitField0_ & 2) == 2) {
                size3 += CodedOutputStream.computeStringSize(3, getProvider());
            }
            if ((this.bitField0_ & 4) == 4) {
                size3 += CodedOutputStream.computeBytesSize(4, this.contentId_);
            }
            if ((this.bitField0_ & 8) == 8) {
                size3 += CodedOutputStream.computeStringSize(5, getTrackType());
            }
            if ((this.bitField0_ & 16) == 16) {
                size3 += CodedOutputStream.computeStringSize(6, getPolicy());
            }
            if ((this.bitField0_ & 32) == 32) {
                size3 += CodedOutputStream.computeUInt32Size(7, this.cryptoPeriodIndex_);
            }
            // Unknown fields are counted too because writeTo writes them.
            int size4 = size3 + this.unknownFields.getSerializedSize();
            this.memoizedSerializedSize = size4;
            return size4;
        }

        /**
         * Every parseFrom overload hands its input to the shared parser from parser().
         */
        public static WidevineCencHeader parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parser().parseFrom(data);
        }

        public static WidevineCencHeader parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parser().parseFrom(data, extensionRegistry);
        }

        public static WidevineCencHeader parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parser().parseFrom(data);
        }

        public static WidevineCencHeader parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parser().parseFrom(data, extensionRegistry);
        }

        public static WidevineCencHeader parseFrom(InputStream input) throws IOException {
            return parser().parseFrom(input);
        }

        public static WidevineCencHeader parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parser().parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and parses only that many bytes as the message.
         */
        public static WidevineCencHeader parseDelimitedFrom(InputStream input) throws IOException {
            return parser().parseDelimitedFrom(input);
        }

        public static WidevineCencHeader parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parser().parseDelimitedFrom(input, extensionRegistry);
        }

        public static WidevineCencHeader parseFrom(CodedInputStream input) throws IOException {
            return parser().parseFrom(input);
        }

        public static WidevineCencHeader parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parser().parseFrom(input, extensionRegistry);
        }

        /**
         * A builder from the default instance starts with every field at its default and no
         * presence bits set.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(WidevineCencHeader prototype) {
            // Copies the prototype's set fields into the new builder through the MERGE_FROM branch
            // below.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Single entry point the protobuf runtime calls to parse, create, freeze, merge or fetch
         * the default instance and parser.
         */
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case PARSE_PARTIAL_FROM:
                    return new WidevineCencHeader((CodedInputStream) arg0);
                case NEW_INSTANCE: {
                    // A new instance is made by reading an empty stream, which leaves every field
                    // at its default.
                    CodedInputStream stream = Internal.EMPTY_CODED_INPUT_STREAM;
                    ExtensionRegistryLite.getEmptyRegistry();
                    return new WidevineCencHeader(stream);
                }
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    // Only the key id list needs freezing; the other fields are immutable values.
                    this.keyId_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder((byte) 0);
                case MERGE_FROM:
                    // Merging the default instance is skipped because it has no presence bits set
                    // and no key ids.
                    if (arg0 != getDefaultInstance()) {
                        WidevineCencHeader other = (WidevineCencHeader) arg0;
                        if (other.hasAlgorithm()) {
                            // Only fields set in other overwrite this message's values; fields
                            // unset there keep their current values.
                            setAlgorithmValue(other.getAlgorithm());
                        }
                        // Key ids are appended rather than replaced; when this list is empty,
                        // other's list object is taken as is, otherwise its elements are added to
                        // a mutable copy.
                        if (!other.keyId_.isEmpty()) {
                            if (this.keyId_.isEmpty()) {
                                this.keyId_ = other.keyId_;
                            } else {
                                ensureKeyIdIsMutable();
                                this.keyId_.addAll(other.keyId_);
                            }
                        }
                        if (other.hasProvider()) {
                            // Assigned directly without a null check because other's value went
                            // through a null-checking setter or the parser.
                            this.bitField0_ |= 2;
                            this.provider_ = other.provider_;
                        }
                        if (other.hasContentId()) {
                            setContentIdValue(other.getContentId());
                        }
                        if (other.hasTrackType()) {
                            this.bitField0_ |= 8;
                            this.trackType_ = other.trackType_;
                        }
                        if (other.hasPolicy()) {
                            this.bitField0_ |= 16;
                            this.policy_ = other.policy_;
                        }
                        if (other.hasCryptoPeriodIndex()) {
                            setCryptoPeriodIndexValue(other.getCryptoPeriodIndex());
                        }
                        // Unknown fields from other are merged as well, so unrecognised data
                        // survives the merge.
                        mergeUnknownFields(other.unknownFields);
                    }
                    return this;
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Double-checked locking: the lock is taken only while PARSER is still null,
                    // and the second read under the lock stops two threads from creating separate
                    // parsers.
                    Parser<WidevineCencHeader> parser = PARSER;
                    if (parser == null) {
                        synchronized (WidevineCencHeader.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                default:
                    // Any other method kind is rejected.
                    throw new UnsupportedOperationException();
            }
        }

        public static WidevineCencHeader getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<WidevineCencHeader> parser() {
            // getParserForType goes through dynamicMethod's GET_PARSER branch, so this returns the
            // lazily created shared parser.
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            // Runs when the class loads; reading an empty stream gives an instance with all
            // defaults and a frozen empty key id list.
            CodedInputStream stream = Internal.EMPTY_CODED_INPUT_STREAM;
            ExtensionRegistryLite.getEmptyRegistry();
            DEFAULT_INSTANCE = new WidevineCencHeader(stream);
        }
    }

    /**
     * Read-only view shared by the message and its Builder, so code can read fields from either
     * one.
     */
    public interface WidevineCencHeaderOrBuilder extends MessageLiteOrBuilder {
        WidevineCencHeader.Algorithm getAlgorithm();

        ByteString getContentId();

        int getCryptoPeriodIndex();

        ByteString getKeyId(int i);

        int getKeyIdCount();

        List<ByteString> getKeyIdList();

        String getPolicy();

        ByteString getPolicyBytes();

        String getProvider();

        ByteString getProviderBytes();

        String getTrackType();

        ByteString getTrackTypeBytes();

        boolean hasAlgorithm();

        boolean hasContentId();

        boolean hasCryptoPeriodIndex();

        boolean hasPolicy();

        boolean hasProvider();

        boolean hasTrackType();
    }
}
