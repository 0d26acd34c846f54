/*
 * Holds one Thrift record that pairs a drip identifier and a subscriber with a change time in
 * milliseconds and an add-or-drop flag, and converts it to and from Thrift protocols. The two
 * struct fields are marked present by being non-null, while the two primitives use bits in a
 * shared byte; every setter, unset, clear, copy and read path keeps these two kinds of presence in
 * step. read and write pick a scheme by the protocol's scheme class. The standard scheme writes
 * tagged fields and skips unknown ones, and the tuple scheme writes a four-bit presence mask
 * followed by only the set values. Java serialization goes through the compact protocol, and a
 * static block registers field metadata for access by _Fields.
 */
package com.bravevo.expeditor.models.thrift;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Ordering, equality and hashing all walk the fields in Thrift id order 1 to 4. equals and
 * hashCode compare the two primitives by value whatever their presence bits, while compareTo sorts
 * on presence first.
 */
public class AddDropDripSubscriber
        implements TBase<AddDropDripSubscriber, AddDropDripSubscriber._Fields>, Serializable, Cloneable, Comparable<AddDropDripSubscriber> {
    /**
     * Struct name passed to writeStructBegin by the standard scheme.
     */
    private static final TStruct STRUCT_DESC = new TStruct("AddDropDripSubscriber");

    /**
     * Each descriptor pairs a wire name with its type and Thrift id; ids 1 to 4 must match the
     * case labels in the standard reader and the _Fields constants.
     */
    private static final TField DRIP_ID_FIELD_DESC = new TField("dripId", TType.STRUCT, (short) 1);
    private static final TField SUBSCRIBER_FIELD_DESC = new TField("subscriber", TType.STRUCT, (short) 2);
    private static final TField CHANGE_TIME_MILLIS_FIELD_DESC = new TField("changeTimeMillis", TType.I64, (short) 3);
    private static final TField ADD_USER_FIELD_DESC = new TField("addUser", TType.BOOL, (short) 4);

    /**
     * Keyed by scheme class so read and write can dispatch on TProtocol.getScheme(); a scheme
     * class missing from this map makes the lookup return null.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<>();

    static {
        schemes.put(StandardScheme.class, new AddDropDripSubscriberStandardSchemeFactory());
        schemes.put(TupleScheme.class, new AddDropDripSubscriberTupleSchemeFactory());
    }

    /**
     * Public fields can be assigned directly, but assigning changeTimeMillis or addUser this way
     * does not raise their presence bits. The tuple scheme and compareTo then treat those fields
     * as unset, while the standard scheme still writes them.
     */
    public TUUID dripId;
    public Subscriber subscriber;
    public long changeTimeMillis;
    public boolean addUser;

    /**
     * Bit positions inside __isset_bitfield: bit 0 for changeTimeMillis and bit 1 for addUser, so
     * a byte value of 3 means both primitives are set.
     */
    private static final int __CHANGETIMEMILLIS_ISSET_ID = 0;
    private static final int __ADDUSER_ISSET_ID = 1;
    /**
     * Only the two primitives need bits, since a null reference already marks a struct field
     * absent.
     */
    private byte __isset_bitfield = 0;
    /**
     * Filled in the static block at the end of the class, once _Fields is available.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    /**
     * Leaves every field absent: both references null and both presence bits clear.
     */
    public AddDropDripSubscriber() {
    }

    /**
     * Marks both primitives present even when passed 0 or false, so a tuple write will include
     * them.
     */
    public AddDropDripSubscriber(TUUID dripId, Subscriber subscriber, long changeTimeMillis, boolean addUser) {
        this();
        this.dripId = dripId;
        this.subscriber = subscriber;
        this.changeTimeMillis = changeTimeMillis;
        setChangeTimeMillisIsSet(true);
        this.addUser = addUser;
        setAddUserIsSet(true);
    }

    /**
     * The presence byte is copied first so the primitive bits match the source. The nested structs
     * are rebuilt through their copy constructors only when non-null, so nulls stay null.
     */
    public AddDropDripSubscriber(AddDropDripSubscriber other) {
        __isset_bitfield = other.__isset_bitfield;
        if (other.isSetDripId()) {
            this.dripId = new TUUID(other.dripId);
        }
        if (other.isSetSubscriber()) {
            this.subscriber = new Subscriber(other.subscriber);
        }
        this.changeTimeMillis = other.changeTimeMillis;
        this.addUser = other.addUser;
    }

    /**
     * Delegates to the copy constructor, so the result gets new TUUID and Subscriber objects
     * wherever this one has them.
     */
    public AddDropDripSubscriber deepCopy() {
        return new AddDropDripSubscriber(this);
    }

    /**
     * Returns the object to the no-argument state: references nulled, presence bits cleared and
     * primitives zeroed.
     */
    @Override
    public void clear() {
        this.dripId = null;
        this.subscriber = null;
        setChangeTimeMillisIsSet(false);
        this.changeTimeMillis = 0;
        setAddUserIsSet(false);
        this.addUser = false;
    }

    public TUUID getDripId() {
        return this.dripId;
    }

    public AddDropDripSubscriber setDripId(TUUID dripId) {
        this.dripId = dripId;
        return this;
    }

    public void unsetDripId() {
        this.dripId = null;
    }

    /**
     * Returns true if field dripId is set (has been assigned a value) and false otherwise
     */
    public boolean isSetDripId() {
        return this.dripId != null;
    }

    /**
     * Passing true does nothing, because presence for this field is the non-null reference itself;
     * only false has an effect, which is to null the value.
     */
    public void setDripIdIsSet(boolean value) {
        if (!value) {
            this.dripId = null;
        }
    }

    public Subscriber getSubscriber() {
        return this.subscriber;
    }

    public AddDropDripSubscriber setSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    public void unsetSubscriber() {
        this.subscriber = null;
    }

    /**
     * Returns true if field subscriber is set (has been assigned a value) and false otherwise
     */
    public boolean isSetSubscriber() {
        return this.subscriber != null;
    }

    /**
     * As with dripId, only false changes anything, by nulling the reference.
     */
    public void setSubscriberIsSet(boolean value) {
        if (!value) {
            this.subscriber = null;
        }
    }

    public long getChangeTimeMillis() {
        return this.changeTimeMillis;
    }

    /**
     * Setting a value also raises its presence bit, so setChangeTimeMillis(0) still counts as set.
     */
    public AddDropDripSubscriber setChangeTimeMillis(long changeTimeMillis) {
        this.changeTimeMillis = changeTimeMillis;
        setChangeTimeMillisIsSet(true);
        return this;
    }

    /**
     * Clears only the presence bit; the stored number is kept, and equals still compares it and
     * the standard scheme still writes it.
     */
    public void unsetChangeTimeMillis() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CHANGETIMEMILLIS_ISSET_ID);
    }

    /**
     * Returns true if field changeTimeMillis is set (has been assigned a value) and false otherwise
     */
    public boolean isSetChangeTimeMillis() {
        return EncodingUtils.testBit(__isset_bitfield, __CHANGETIMEMILLIS_ISSET_ID);
    }

    /**
     * EncodingUtils.setBit sets or clears bit 0 of the byte according to value and leaves the
     * addUser bit untouched.
     */
    public void setChangeTimeMillisIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CHANGETIMEMILLIS_ISSET_ID, value);
    }

    public boolean isAddUser() {
        return this.addUser;
    }

    public AddDropDripSubscriber setAddUser(boolean addUser) {
        this.addUser = addUser;
        setAddUserIsSet(true);
        return this;
    }

    /**
     * Like unsetChangeTimeMillis, this clears bit 1 but keeps the stored boolean.
     */
    public void unsetAddUser() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ADDUSER_ISSET_ID);
    }

    /**
     * Returns true if field addUser is set (has been assigned a value) and false otherwise
     */
    public boolean isSetAddUser() {
        return EncodingUtils.testBit(__isset_bitfield, __ADDUSER_ISSET_ID);
    }

    public void setAddUserIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ADDUSER_ISSET_ID, value);
    }

    /**
     * Generic setter keyed by _Fields. A null value unsets the field; any other value is cast to
     * the field's type, so a value of the wrong type raises ClassCastException. Long and Boolean
     * values are unboxed into the typed setters, which also raise the presence bits.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case DRIP_ID:
                if (value == null) {
                    unsetDripId();
                } else {
                    setDripId((TUUID) value);
                }
                break;

            case SUBSCRIBER:
                if (value == null) {
                    unsetSubscriber();
                } else {
                    setSubscriber((Subscriber) value);
                }
                break;

            case CHANGE_TIME_MILLIS:
                if (value == null) {
                    unsetChangeTimeMillis();
                } else {
                    setChangeTimeMillis((Long) value);
                }
                break;

            case ADD_USER:
                if (value == null) {
                    unsetAddUser();
                } else {
                    setAddUser((Boolean) value);
                }
                break;

        }
    }

    /**
     * Primitives are returned boxed as Long and Boolean, whether or not their presence bits are
     * set.
     */
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case DRIP_ID:
                return getDripId();

            case SUBSCRIBER:
                return getSubscriber();

            case CHANGE_TIME_MILLIS:
                return getChangeTimeMillis();

            case ADD_USER:
                return isAddUser();

        }
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // A null field is rejected before the switch, which would otherwise throw
        // NullPointerException.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case DRIP_ID:
                return isSetDripId();
            case SUBSCRIBER:
                return isSetSubscriber();
            case CHANGE_TIME_MILLIS:
                return isSetChangeTimeMillis();
            case ADD_USER:
                return isSetAddUser();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof AddDropDripSubscriber)
            return this.equals((AddDropDripSubscriber) that);
        return false;
    }

    /**
     * Struct fields must be both present or both absent, and equal when present. The two
     * primitives are always treated as present, so only their values are compared. Two fresh
     * instances are therefore equal, and so are two instances with changeTimeMillis unset but both
     * holding 0.
     */
    public boolean equals(AddDropDripSubscriber that) {
        if (that == null)
            return false;

        boolean this_present_dripId = true && this.isSetDripId();
        boolean that_present_dripId = true && that.isSetDripId();
        if (this_present_dripId || that_present_dripId) {
            if (!(this_present_dripId && that_present_dripId))
                return false;
            if (!this.dripId.equals(that.dripId))
                return false;
        }

        boolean this_present_subscriber = true && this.isSetSubscriber();
        boolean that_present_subscriber = true && that.isSetSubscriber();
        if (this_present_subscriber || that_present_subscriber) {
            if (!(this_present_subscriber && that_present_subscriber))
                return false;
            if (!this.subscriber.equals(that.subscriber))
                return false;
        }

        // The constant true means presence bits are ignored for this field.
        boolean this_present_changeTimeMillis = true;
        boolean that_present_changeTimeMillis = true;
        if (this_present_changeTimeMillis || that_present_changeTimeMillis) {
            if (!(this_present_changeTimeMillis && that_present_changeTimeMillis))
                return false;
            if (this.changeTimeMillis != that.changeTimeMillis)
                return false;
        }

        boolean this_present_addUser = true;
        boolean that_present_addUser = true;
        if (this_present_addUser || that_present_addUser) {
            if (!(this_present_addUser && that_present_addUser))
                return false;
            if (this.addUser != that.addUser)
                return false;
        }

        return true;
    }

    /**
     * Builds a list of presence flags and values in field order and hashes it, matching equals.
     * For a fresh instance the list is [false, false, true, 0L, true, false].
     */
    @Override
    public int hashCode() {
        List<Object> list = new ArrayList<>();

        boolean present_dripId = true && (isSetDripId());
        list.add(present_dripId);
        if (present_dripId)
            list.add(dripId);

        boolean present_subscriber = true && (isSetSubscriber());
        list.add(present_subscriber);
        if (present_subscriber)
            list.add(subscriber);

        boolean present_changeTimeMillis = true;
        list.add(present_changeTimeMillis);
        if (present_changeTimeMillis)
            list.add(changeTimeMillis);

        boolean present_addUser = true;
        list.add(present_addUser);
        if (present_addUser)
            list.add(addUser);

        return list.hashCode();
    }

    /**
     * Objects of different classes are ordered by class name. Otherwise each field, in id order,
     * compares presence first, where unset sorts before set because false < true, and then
     * compares values. The method returns at the first difference and, unlike equals, does consult
     * the primitive presence bits.
     */
    @Override
    public int compareTo(AddDropDripSubscriber other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        lastComparison = Boolean.valueOf(isSetDripId()).compareTo(other.isSetDripId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDripId()) {
            lastComparison = TBaseHelper.compareTo(this.dripId, other.dripId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSubscriber()).compareTo(other.isSetSubscriber());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSubscriber()) {
            lastComparison = TBaseHelper.compareTo(this.subscriber, other.subscriber);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetChangeTimeMillis()).compareTo(other.isSetChangeTimeMillis());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetChangeTimeMillis()) {
            lastComparison = TBaseHelper.compareTo(this.changeTimeMillis, other.changeTimeMillis);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetAddUser()).compareTo(other.isSetAddUser());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetAddUser()) {
            lastComparison = TBaseHelper.compareTo(this.addUser, other.addUser);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Returns null for any id other than 1 to 4.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Dispatches to the standard or tuple scheme registered for this protocol's scheme class; the
     * factory creates a fresh scheme object on each call.
     */
    public void read(TProtocol iprot) throws TException {
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AddDropDripSubscriber(");
        boolean first = true;

        sb.append("dripId:");
        if (this.dripId == null) {
            sb.append("null");
        } else {
            sb.append(this.dripId);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("subscriber:");
        if (this.subscriber == null) {
            sb.append("null");
        } else {
            sb.append(this.subscriber);
        }
        if (!first) sb.append(", ");
        first = false;
        sb.append("changeTimeMillis:");
        sb.append(this.changeTimeMillis);
        if (!first) sb.append(", ");
        first = false;
        sb.append("addUser:");
        sb.append(this.addUser);
        first = false;
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws TException {
        if (dripId != null) {
            dripId.validate();
        }
        if (subscriber != null) {
            subscriber.validate();
        }
    }

    /**
     * Java serialization writes the struct with TCompactProtocol over the object stream instead of
     * the default field-by-field form, and wraps any TException in IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Presence bits are cleared before reading so that only the primitives found in the
            // stream end up marked set.
            __isset_bitfield = 0;
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Each call returns a new scheme instance; the scheme classes declare no fields.
     */
    private static class AddDropDripSubscriberStandardSchemeFactory implements SchemeFactory {
        public AddDropDripSubscriberStandardScheme getScheme() {
            return new AddDropDripSubscriberStandardScheme();
        }
    }

    private static class AddDropDripSubscriberStandardScheme extends StandardScheme<AddDropDripSubscriber> {
        /**
         * Reads fields in any order until STOP. A known id with the expected type fills that
         * field. A known id with another type, or an unknown id, is skipped with
         * TProtocolUtil.skip so the read can carry on. Fields missing from the input keep whatever
         * value the struct already held.
         */
        public void read(TProtocol iprot, AddDropDripSubscriber struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true) {
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == TType.STOP) {
                    break;
                }
                switch (schemeField.id) {
                    case 1:
                        if (schemeField.type == TType.STRUCT) {
                            // A new TUUID is created before reading into it. The
                            // setDripIdIsSet(true) call that follows has no effect, because the
                            // non-null reference already marks presence.
                            struct.dripId = new TUUID();
                            struct.dripId.read(iprot);
                            struct.setDripIdIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if (schemeField.type == TType.STRUCT) {
                            struct.subscriber = new Subscriber();
                            struct.subscriber.read(iprot);
                            struct.setSubscriberIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3:
                        if (schemeField.type == TType.I64) {
                            struct.changeTimeMillis = iprot.readI64();
                            struct.setChangeTimeMillisIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4:
                        if (schemeField.type == TType.BOOL) {
                            struct.addUser = iprot.readBool();
                            struct.setAddUserIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // Validation runs only after the whole struct has been read, and it checks only the
            // nested structs.
            struct.validate();
        }

        /**
         * Struct fields are written only when non-null, but both primitives are always written
         * whatever their presence bits. For example, a fresh instance produces changeTimeMillis 0
         * and addUser false on the wire, followed by the field stop.
         */
        public void write(TProtocol oprot, AddDropDripSubscriber struct) throws TException {
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            if (struct.dripId != null) {
                oprot.writeFieldBegin(DRIP_ID_FIELD_DESC);
                struct.dripId.write(oprot);
                oprot.writeFieldEnd();
            }
            if (struct.subscriber != null) {
                oprot.writeFieldBegin(SUBSCRIBER_FIELD_DESC);
                struct.subscriber.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldBegin(CHANGE_TIME_MILLIS_FIELD_DESC);
            oprot.writeI64(struct.changeTimeMillis);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(ADD_USER_FIELD_DESC);
            oprot.writeBool(struct.addUser);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static class AddDropDripSubscriberTupleSchemeFactory implements SchemeFactory {
        public AddDropDripSubscriberTupleScheme getScheme() {
            return new AddDropDripSubscriberTupleScheme();
        }
    }

    /**
     * Uses a compact layout with no field headers. Writer and reader must agree on the bit order
     * (0 dripId, 1 subscriber, 2 changeTimeMillis, 3 addUser) and write the values in that same
     * order.
     */
    private static class AddDropDripSubscriberTupleScheme extends TupleScheme<AddDropDripSubscriber> {

        @Override
        public void write(TProtocol prot, AddDropDripSubscriber struct) throws TException {
            // The cast relies on this scheme being chosen only when the protocol's scheme is the
            // tuple scheme, which is how read and write dispatch.
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // Unlike the standard scheme, primitives are included only when their presence bits
            // are set. For example, with only dripId and addUser set, the mask has bits 0 and 3
            // and is followed by the TUUID and then the boolean.
            BitSet optionals = new BitSet();
            if (struct.isSetDripId()) {
                optionals.set(0);
            }
            if (struct.isSetSubscriber()) {
                optionals.set(1);
            }
            if (struct.isSetChangeTimeMillis()) {
                optionals.set(2);
            }
            if (struct.isSetAddUser()) {
                optionals.set(3);
            }
            // The width of 4 covers the four fields, and the reader passes the same count.
            oprot.writeBitSet(optionals, 4);
            if (struct.isSetDripId()) {
                struct.dripId.write(oprot);
            }
            if (struct.isSetSubscriber()) {
                struct.subscriber.write(oprot);
            }
            if (struct.isSetChangeTimeMillis()) {
                oprot.writeI64(struct.changeTimeMillis);
            }
            if (struct.isSetAddUser()) {
                oprot.writeBool(struct.addUser);
            }
        }

        @Override
        public void read(TProtocol prot, AddDropDripSubscriber struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            BitSet incoming = iprot.readBitSet(4);
            if (incoming.get(0)) {
                struct.dripId = new TUUID();
                struct.dripId.read(iprot);
                struct.setDripIdIsSet(true);
            }
            if (incoming.get(1)) {
                struct.subscriber = new Subscriber();
                struct.subscriber.read(iprot);
                struct.setSubscriberIsSet(true);
            }
            if (incoming.get(2)) {
                struct.changeTimeMillis = iprot.readI64();
                struct.setChangeTimeMillisIsSet(true);
            }
            if (incoming.get(3)) {
                struct.addUser = iprot.readBool();
                struct.setAddUserIsSet(true);
            }
        }
    }

    /**
     * Maps each field to its Thrift id and wire name, for use by the generic accessors and the
     * metadata map.
     */
    public enum _Fields implements TFieldIdEnum {
        DRIP_ID((short) 1, "dripId"),
        SUBSCRIBER((short) 2, "subscriber"),
        CHANGE_TIME_MILLIS((short) 3, "changeTimeMillis"),
        ADD_USER((short) 4, "addUser");

        /**
         * Filled from every constant when the enum is initialized, so findByName needs the exact
         * wire name, such as changeTimeMillis.
         */
        private static final Map<String, _Fields> byName = new HashMap<>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return DRIP_ID;
                case 2:
                    return SUBSCRIBER;
                case 3:
                    return CHANGE_TIME_MILLIS;
                case 4:
                    return ADD_USER;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Wraps findByThriftId and turns its null result for an unknown id into an
            // IllegalArgumentException that names the id.
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    static {
        // Every field has DEFAULT requirement, so no field is enforced as required on read or
        // write. The EnumMap keeps its entries in _Fields order, and the finished map is
        // registered under this class.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.DRIP_ID, new FieldMetaData("dripId", TFieldRequirementType.DEFAULT, new StructMetaData(TType.STRUCT, TUUID.class)));
        tmpMap.put(_Fields.SUBSCRIBER, new FieldMetaData("subscriber", TFieldRequirementType.DEFAULT, new StructMetaData(TType.STRUCT, Subscriber.class)));
        tmpMap.put(_Fields.CHANGE_TIME_MILLIS, new FieldMetaData("changeTimeMillis", TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.ADD_USER, new FieldMetaData("addUser", TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.BOOL)));
        // The map is wrapped as unmodifiable so callers cannot change the shared metadata.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(AddDropDripSubscriber.class, metaDataMap);
    }
}
