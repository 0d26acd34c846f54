/*
 * Holds at most one of nineteen struct values as an Apache Thrift union, tagged with field ids 1
 * to 19. The base TUnion class owns the setField_ and value_ pair; static factories, typed setters
 * and the read hooks fill it, and the isSet checks and typed getters read it back. Writing with
 * either the standard or the tuple scheme calls back into the hooks here for the payload of the
 * set branch, and reading calls back to build it. The descriptors, the _Fields enum, metaDataMap
 * and every switch below must list the same ids and classes, or reads, writes and lookups
 * disagree.
 */
package com.bravevo.expeditor.models.thrift;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TUnion;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The type parameters let the base union return FinalizedMessage and _Fields from its generic
 * methods; its protected setField_ and value_ fields are assigned directly by every setter here
 * and read by the write hooks.
 */
public class FinalizedMessage extends TUnion<FinalizedMessage, FinalizedMessage._Fields> {
  /**
   * Struct header handed out by getStructDesc, written by the base class as the union's struct
   * begin marker.
   */
  private static final TStruct STRUCT_DESC = new TStruct("FinalizedMessage");
  /**
   * Each descriptor holds the wire name, type 12 (TType.STRUCT) and the field id. getFieldDesc
   * supplies one as the field header when writing, and standardSchemeReadValue compares an
   * incoming header's type with the descriptor's type before it parses anything.
   */
  private static final TField SUCCESSFUL_FIELD_DESC = new TField("successful", (byte)12, (short)1);
  private static final TField REJECTED_DUPLICATE_MESSAGE_FIELD_DESC = new TField("rejectedDuplicateMessage", (byte)12, (short)2);
  private static final TField REJECTED_RATE_LIMITED_FIELD_DESC = new TField("rejectedRateLimited", (byte)12, (short)3);
  private static final TField NO_VALID_HANDLER_FIELD_DESC = new TField("noValidHandler", (byte)12, (short)4);
  private static final TField UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED_FIELD_DESC = new TField("unsuccessfulHttppushGetParamFailed", (byte)12, (short)5);
  private static final TField UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED_FIELD_DESC = new TField("unsuccessfulHttppushPayloadEncryptionFailed", (byte)12, (short)6);
  private static final TField UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR_FIELD_DESC = new TField("unsuccessfulHttppushInternalError", (byte)12, (short)7);
  private static final TField UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN_FIELD_DESC = new TField("unsuccessfulHttppushMissingRegistrationToken", (byte)12, (short)8);
  private static final TField UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN_FIELD_DESC = new TField("unsuccessfulHttppushInvalidRegistrationToken", (byte)12, (short)9);
  private static final TField UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE_FIELD_DESC = new TField("unsuccessfulHttppushUnregisteredDevice", (byte)12, (short)10);
  private static final TField UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR_FIELD_DESC = new TField("unsuccessfulHttppushAuthenticationError", (byte)12, (short)11);
  private static final TField UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID_FIELD_DESC = new TField("unsuccessfulHttppushMismatchSenderId", (byte)12, (short)12);
  private static final TField UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR_FIELD_DESC = new TField("unsuccessfulHttppushInternalServerError", (byte)12, (short)13);
  private static final TField UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED_FIELD_DESC = new TField("unsuccessfulHttppushDeviceMessageRateLimited", (byte)12, (short)14);
  private static final TField UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR_FIELD_DESC = new TField("unsuccessfulHttppushUnknownError", (byte)12, (short)15);
  private static final TField EXPIRED_FIELD_DESC = new TField("expired", (byte)12, (short)16);
  private static final TField UNSUCCESSFUL_EXPIRED_URLENDPOINT_FIELD_DESC = new TField("unsuccessfulExpiredURLEndpoint", (byte)12, (short)17);
  private static final TField UNSUCCESSFUL_BAD_REQUEST_FIELD_DESC = new TField("unsuccessfulBadRequest", (byte)12, (short)18);
  /**
   * Ids run without gaps from 1 to 19. Adding a branch means a descriptor here, a _Fields
   * constant, a metaDataMap entry and a case in checkType, both read hooks, both write hooks and
   * getFieldDesc.
   */
  private static final TField UNSUCCESSFUL_MAX_RETRIES_EXCEEDED_FIELD_DESC = new TField("unsuccessfulMaxRetriesExceeded", (byte)12, (short)19);


  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Declaration order fixes each ordinal, and compareTo orders different branches by ordinal:
     * SUCCESSFUL has ordinal 0 and EXPIRED 15, so a successful union sorts before an expired one.
     * Here ordinal is always id minus one, and each id must equal its descriptor's id.
     */
    SUCCESSFUL((short)1, "successful"),
    REJECTED_DUPLICATE_MESSAGE((short)2, "rejectedDuplicateMessage"),
    REJECTED_RATE_LIMITED((short)3, "rejectedRateLimited"),
    NO_VALID_HANDLER((short)4, "noValidHandler"),
    UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED((short)5, "unsuccessfulHttppushGetParamFailed"),
    UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED((short)6, "unsuccessfulHttppushPayloadEncryptionFailed"),
    UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR((short)7, "unsuccessfulHttppushInternalError"),
    UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN((short)8, "unsuccessfulHttppushMissingRegistrationToken"),
    UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN((short)9, "unsuccessfulHttppushInvalidRegistrationToken"),
    UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE((short)10, "unsuccessfulHttppushUnregisteredDevice"),
    UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR((short)11, "unsuccessfulHttppushAuthenticationError"),
    UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID((short)12, "unsuccessfulHttppushMismatchSenderId"),
    UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR((short)13, "unsuccessfulHttppushInternalServerError"),
    UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED((short)14, "unsuccessfulHttppushDeviceMessageRateLimited"),
    UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR((short)15, "unsuccessfulHttppushUnknownError"),
    EXPIRED((short)16, "expired"),
    UNSUCCESSFUL_EXPIRED_URLENDPOINT((short)17, "unsuccessfulExpiredURLEndpoint"),
    UNSUCCESSFUL_BAD_REQUEST((short)18, "unsuccessfulBadRequest"),
    UNSUCCESSFUL_MAX_RETRIES_EXCEEDED((short)19, "unsuccessfulMaxRetriesExceeded");

    /**
     * Filled once by the static block below, keyed by wire name; only findByName reads it, so it
     * never changes after class initialization.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf walks the constants in declaration order; every wire name is distinct, so no
      // put overwrites an earlier entry.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // A switch over the raw id: 1 to 19 give their constants, and any other value, such as 0, a
      // negative id or 20, gives null. standardSchemeReadValue treats that null as a field to
      // skip, while tupleSchemeReadValue throws on it.
      switch(fieldId) {
        case 1: // SUCCESSFUL
          return SUCCESSFUL;
        case 2: // REJECTED_DUPLICATE_MESSAGE
          return REJECTED_DUPLICATE_MESSAGE;
        case 3: // REJECTED_RATE_LIMITED
          return REJECTED_RATE_LIMITED;
        case 4: // NO_VALID_HANDLER
          return NO_VALID_HANDLER;
        case 5: // UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED
          return UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED;
        case 6: // UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED
          return UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED;
        case 7: // UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR
          return UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR;
        case 8: // UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN
          return UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN;
        case 9: // UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN
          return UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN;
        case 10: // UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE
          return UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE;
        case 11: // UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR
          return UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR;
        case 12: // UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID
          return UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID;
        case 13: // UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR
          return UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR;
        case 14: // UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED
          return UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED;
        case 15: // UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR
          return UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR;
        case 16: // EXPIRED
          return EXPIRED;
        case 17: // UNSUCCESSFUL_EXPIRED_URLENDPOINT
          return UNSUCCESSFUL_EXPIRED_URLENDPOINT;
        case 18: // UNSUCCESSFUL_BAD_REQUEST
          return UNSUCCESSFUL_BAD_REQUEST;
        case 19: // UNSUCCESSFUL_MAX_RETRIES_EXCEEDED
          return UNSUCCESSFUL_MAX_RETRIES_EXCEEDED;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Strict variant used by enumForId; for id 20 it throws IllegalArgumentException with the
      // message "Field 20 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name: "expired" finds EXPIRED, but "EXPIRED" or an
      // unknown name returns null, as does null, because no null key is stored.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * This short id is the value added to hashCode's list and the one the descriptors carry on the
     * wire.
     */
    public short getThriftFieldId() {
      return _thriftId;
    }

    /**
     * Returns the wire name, which is also the key under which byName stores the constant.
     */
    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * Public, unmodifiable once initialization ends, and ordered by EnumMap in declaration order.
   * Each entry declares its branch as a DEFAULT-requirement struct of the named class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Built in a mutable EnumMap and wrapped only after all nineteen entries are in, so callers
    // can never change an entry.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SUCCESSFUL, new FieldMetaData("successful", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, Successful.class)));
    tmpMap.put(_Fields.REJECTED_DUPLICATE_MESSAGE, new FieldMetaData("rejectedDuplicateMessage", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, RejectedDuplicateMessage.class)));
    tmpMap.put(_Fields.REJECTED_RATE_LIMITED, new FieldMetaData("rejectedRateLimited", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, RejectedRateLimited.class)));
    tmpMap.put(_Fields.NO_VALID_HANDLER, new FieldMetaData("noValidHandler", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, NoValidHandler.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED, new FieldMetaData("unsuccessfulHttppushGetParamFailed", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushGetParamFailed.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED, new FieldMetaData("unsuccessfulHttppushPayloadEncryptionFailed", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushPayloadEncryptionFailed.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR, new FieldMetaData("unsuccessfulHttppushInternalError", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushInternalError.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN, new FieldMetaData("unsuccessfulHttppushMissingRegistrationToken", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushMissingRegistrationToken.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN, new FieldMetaData("unsuccessfulHttppushInvalidRegistrationToken", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushInvalidRegistrationToken.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE, new FieldMetaData("unsuccessfulHttppushUnregisteredDevice", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushUnregisteredDevice.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR, new FieldMetaData("unsuccessfulHttppushAuthenticationError", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushAuthenticationError.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID, new FieldMetaData("unsuccessfulHttppushMismatchSenderId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushMismatchSenderId.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR, new FieldMetaData("unsuccessfulHttppushInternalServerError", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushInternalServerError.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED, new FieldMetaData("unsuccessfulHttppushDeviceMessageRateLimited", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushDeviceMessageRateLimited.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR, new FieldMetaData("unsuccessfulHttppushUnknownError", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulHttppushUnknownError.class)));
    tmpMap.put(_Fields.EXPIRED, new FieldMetaData("expired", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, Expired.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_EXPIRED_URLENDPOINT, new FieldMetaData("unsuccessfulExpiredURLEndpoint", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulExpiredURLEndpoint.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_BAD_REQUEST, new FieldMetaData("unsuccessfulBadRequest", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulBadRequest.class)));
    tmpMap.put(_Fields.UNSUCCESSFUL_MAX_RETRIES_EXCEEDED, new FieldMetaData("unsuccessfulMaxRetriesExceeded", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, UnsuccessfulMaxRetriesExceeded.class)));
    // Collections.unmodifiableMap makes any put or remove on metaDataMap throw
    // UnsupportedOperationException.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registering with FieldMetaData lets code that inspects structs generically fetch this map by
    // class through FieldMetaData.getStructMetaDataMap; it runs once, during class initialization.
    FieldMetaData.addStructMetaDataMap(FinalizedMessage.class, metaDataMap);
  }

  /**
   * Leaves the union unset, with setField_ and value_ null, until a setter, factory or read fills
   * them; getters, equals, compareTo and writing all need a branch set first.
   */
  public FinalizedMessage() {
    super();
  }

  /**
   * The base constructor passes the pair through checkType before storing it, so (EXPIRED, new
   * Successful()) throws ClassCastException and a null value throws NullPointerException from the
   * getClass() call in that check.
   */
  public FinalizedMessage(_Fields setField, Object value) {
    super(setField, value);
  }

  /**
   * The base copy constructor takes over the set branch and deep-copies the value, so changing the
   * copy's struct leaves the source unchanged.
   */
  public FinalizedMessage(FinalizedMessage other) {
    super(other);
  }
  /**
   * Goes through the copy constructor, so the result holds the same branch with an independent
   * copy of its value.
   */
  public FinalizedMessage deepCopy() {
    return new FinalizedMessage(this);
  }

  /**
   * Static shortcut for an empty union plus one setter call; the result writes field id 1 named
   * "successful". A null argument throws NullPointerException from the setter, so no half-built
   * union is returned.
   */
  public static FinalizedMessage successful(Successful value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setSuccessful(value);
    return x;
  }

  /**
   * Result carries field id 2, named "rejectedDuplicateMessage", when written;
   * isSetRejectedDuplicateMessage() then returns true and every other isSet check returns false.
   */
  public static FinalizedMessage rejectedDuplicateMessage(RejectedDuplicateMessage value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setRejectedDuplicateMessage(value);
    return x;
  }

  /**
   * Builds the branch with id 3 and ordinal 2, so compareTo places it after successful and
   * rejectedDuplicateMessage unions and before every other branch.
   */
  public static FinalizedMessage rejectedRateLimited(RejectedRateLimited value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setRejectedRateLimited(value);
    return x;
  }

  /**
   * Gives a union whose written header has id 4 and name "noValidHandler"; getNoValidHandler() on
   * it returns the same object passed in, since the setter stores the reference.
   */
  public static FinalizedMessage noValidHandler(NoValidHandler value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setNoValidHandler(value);
    return x;
  }

  /**
   * Branch id 5; the stored struct is the argument itself, so changes the caller makes to it
   * afterwards show up in this union.
   */
  public static FinalizedMessage unsuccessfulHttppushGetParamFailed(UnsuccessfulHttppushGetParamFailed value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushGetParamFailed(value);
    return x;
  }

  /**
   * Branch id 6. Writing this union with the tuple scheme sends id 6 followed by the struct's own
   * bytes.
   */
  public static FinalizedMessage unsuccessfulHttppushPayloadEncryptionFailed(UnsuccessfulHttppushPayloadEncryptionFailed value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushPayloadEncryptionFailed(value);
    return x;
  }

  /**
   * Branch id 7, ordinal 6; hashCode on the result hashes the class name, the id 7 and the
   * argument.
   */
  public static FinalizedMessage unsuccessfulHttppushInternalError(UnsuccessfulHttppushInternalError value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushInternalError(value);
    return x;
  }

  /**
   * Branch id 8; reading that id back through either scheme rebuilds a fresh struct of the same
   * class.
   */
  public static FinalizedMessage unsuccessfulHttppushMissingRegistrationToken(UnsuccessfulHttppushMissingRegistrationToken value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushMissingRegistrationToken(value);
    return x;
  }

  /**
   * Branch id 9, ordinal 8; equals against another union set through this factory with an equal
   * struct returns true.
   */
  public static FinalizedMessage unsuccessfulHttppushInvalidRegistrationToken(UnsuccessfulHttppushInvalidRegistrationToken value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushInvalidRegistrationToken(value);
    return x;
  }

  /**
   * Branch id 10. A union from this factory compares unequal to one set to any other branch,
   * whatever the values are.
   */
  public static FinalizedMessage unsuccessfulHttppushUnregisteredDevice(UnsuccessfulHttppushUnregisteredDevice value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushUnregisteredDevice(value);
    return x;
  }

  /**
   * Branch id 11, written with the name "unsuccessfulHttppushAuthenticationError" in its field
   * header.
   */
  public static FinalizedMessage unsuccessfulHttppushAuthenticationError(UnsuccessfulHttppushAuthenticationError value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushAuthenticationError(value);
    return x;
  }

  /**
   * Branch id 12; the result's getFieldValue() returns the argument, while getters for other
   * branches throw.
   */
  public static FinalizedMessage unsuccessfulHttppushMismatchSenderId(UnsuccessfulHttppushMismatchSenderId value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushMismatchSenderId(value);
    return x;
  }

  /**
   * Branch id 13, ordinal 12; in compareTo it sorts after ids 1 to 12 and before ids 14 to 19.
   */
  public static FinalizedMessage unsuccessfulHttppushInternalServerError(UnsuccessfulHttppushInternalServerError value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushInternalServerError(value);
    return x;
  }

  /**
   * Branch id 14. Serializing the result through writeObject stores it as compact-protocol bytes
   * tagged with this id.
   */
  public static FinalizedMessage unsuccessfulHttppushDeviceMessageRateLimited(UnsuccessfulHttppushDeviceMessageRateLimited value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushDeviceMessageRateLimited(value);
    return x;
  }

  /**
   * Branch id 15, ordinal 14; like every factory, this one goes through the setter, so checkType
   * is not involved.
   */
  public static FinalizedMessage unsuccessfulHttppushUnknownError(UnsuccessfulHttppushUnknownError value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulHttppushUnknownError(value);
    return x;
  }

  /**
   * Branch id 16, ordinal 15. On read, id 16 with a struct type rebuilds an Expired value; any
   * other type under id 16 is skipped.
   */
  public static FinalizedMessage expired(Expired value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setExpired(value);
    return x;
  }

  /**
   * Branch id 17, named "unsuccessfulExpiredURLEndpoint" in its header.
   */
  public static FinalizedMessage unsuccessfulExpiredURLEndpoint(UnsuccessfulExpiredURLEndpoint value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulExpiredURLEndpoint(value);
    return x;
  }

  /**
   * Branch id 18, ordinal 17, sorting after every branch except id 19.
   */
  public static FinalizedMessage unsuccessfulBadRequest(UnsuccessfulBadRequest value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulBadRequest(value);
    return x;
  }

  /**
   * Highest id, 19, and highest ordinal, 18, so in compareTo this branch sorts after every other
   * one.
   */
  public static FinalizedMessage unsuccessfulMaxRetriesExceeded(UnsuccessfulMaxRetriesExceeded value) {
    FinalizedMessage x = new FinalizedMessage();
    x.setUnsuccessfulMaxRetriesExceeded(value);
    return x;
  }


  /**
   * Hook the base union calls before storing a value given by field constant: the two-argument
   * constructor and its generic setter. Each case lets through only the struct class declared for
   * that branch. For example, (EXPIRED, new Successful()) throws "Was expecting value of type
   * Expired for field 'expired', but got Successful". A null value fails instanceof, and the
   * getClass() in the message then throws NullPointerException instead.
   */
  @Override
  protected void checkType(_Fields setField, Object value) throws ClassCastException {
    // A null setField makes this switch throw NullPointerException before any case is tried.
    switch (setField) {
      case SUCCESSFUL:
        if (value instanceof Successful) {
          // break leaves the switch without throwing, and the caller goes on to store the pair.
          break;
        }
        throw new ClassCastException("Was expecting value of type Successful for field 'successful', but got " + value.getClass().getSimpleName());
      case REJECTED_DUPLICATE_MESSAGE:
        if (value instanceof RejectedDuplicateMessage) {
          break;
        }
        throw new ClassCastException("Was expecting value of type RejectedDuplicateMessage for field 'rejectedDuplicateMessage', but got " + value.getClass().getSimpleName());
      case REJECTED_RATE_LIMITED:
        if (value instanceof RejectedRateLimited) {
          break;
        }
        throw new ClassCastException("Was expecting value of type RejectedRateLimited for field 'rejectedRateLimited', but got " + value.getClass().getSimpleName());
      case NO_VALID_HANDLER:
        if (value instanceof NoValidHandler) {
          break;
        }
        throw new ClassCastException("Was expecting value of type NoValidHandler for field 'noValidHandler', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED:
        if (value instanceof UnsuccessfulHttppushGetParamFailed) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushGetParamFailed for field 'unsuccessfulHttppushGetParamFailed', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED:
        if (value instanceof UnsuccessfulHttppushPayloadEncryptionFailed) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushPayloadEncryptionFailed for field 'unsuccessfulHttppushPayloadEncryptionFailed', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR:
        if (value instanceof UnsuccessfulHttppushInternalError) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushInternalError for field 'unsuccessfulHttppushInternalError', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN:
        if (value instanceof UnsuccessfulHttppushMissingRegistrationToken) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushMissingRegistrationToken for field 'unsuccessfulHttppushMissingRegistrationToken', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN:
        if (value instanceof UnsuccessfulHttppushInvalidRegistrationToken) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushInvalidRegistrationToken for field 'unsuccessfulHttppushInvalidRegistrationToken', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE:
        if (value instanceof UnsuccessfulHttppushUnregisteredDevice) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushUnregisteredDevice for field 'unsuccessfulHttppushUnregisteredDevice', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR:
        if (value instanceof UnsuccessfulHttppushAuthenticationError) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushAuthenticationError for field 'unsuccessfulHttppushAuthenticationError', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID:
        if (value instanceof UnsuccessfulHttppushMismatchSenderId) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushMismatchSenderId for field 'unsuccessfulHttppushMismatchSenderId', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR:
        if (value instanceof UnsuccessfulHttppushInternalServerError) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushInternalServerError for field 'unsuccessfulHttppushInternalServerError', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED:
        if (value instanceof UnsuccessfulHttppushDeviceMessageRateLimited) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushDeviceMessageRateLimited for field 'unsuccessfulHttppushDeviceMessageRateLimited', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR:
        if (value instanceof UnsuccessfulHttppushUnknownError) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulHttppushUnknownError for field 'unsuccessfulHttppushUnknownError', but got " + value.getClass().getSimpleName());
      case EXPIRED:
        if (value instanceof Expired) {
          break;
        }
        throw new ClassCastException("Was expecting value of type Expired for field 'expired', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_EXPIRED_URLENDPOINT:
        if (value instanceof UnsuccessfulExpiredURLEndpoint) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulExpiredURLEndpoint for field 'unsuccessfulExpiredURLEndpoint', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_BAD_REQUEST:
        if (value instanceof UnsuccessfulBadRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulBadRequest for field 'unsuccessfulBadRequest', but got " + value.getClass().getSimpleName());
      case UNSUCCESSFUL_MAX_RETRIES_EXCEEDED:
        if (value instanceof UnsuccessfulMaxRetriesExceeded) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UnsuccessfulMaxRetriesExceeded for field 'unsuccessfulMaxRetriesExceeded', but got " + value.getClass().getSimpleName());
      default:
        // Reached only by a constant that has no case above; all nineteen have one.
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected Object standardSchemeReadValue(TProtocol iprot, TField field) throws TException {
    // The field header has already been read: field.id picks the branch and field.type is checked
    // against that branch's descriptor. Returning null tells the base class that nothing was set.
    _Fields setField = _Fields.findByThriftId(field.id);
    if (setField != null) {
      switch (setField) {
        case SUCCESSFUL:
          // On a type mismatch the value is skipped instead of parsed, so the stream stays aligned
          // on the next field; for example, id 1 sent with a non-struct type yields null rather
          // than a Successful.
          if (field.type == SUCCESSFUL_FIELD_DESC.type) {
            Successful successful;
            // A fresh struct is created and filled by its own read, which consumes exactly its
            // bytes and leaves the protocol at this field's end.
            successful = new Successful();
            successful.read(iprot);
            return successful;
          } else {
            // TProtocolUtil.skip reads past one value of the given type, recursing into nested
            // containers and structs, and discards it.
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case REJECTED_DUPLICATE_MESSAGE:
          if (field.type == REJECTED_DUPLICATE_MESSAGE_FIELD_DESC.type) {
            RejectedDuplicateMessage rejectedDuplicateMessage;
            rejectedDuplicateMessage = new RejectedDuplicateMessage();
            rejectedDuplicateMessage.read(iprot);
            return rejectedDuplicateMessage;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case REJECTED_RATE_LIMITED:
          // Same pattern as every case: type check, fresh instance, read in place; only the class
          // and descriptor change.
          if (field.type == REJECTED_RATE_LIMITED_FIELD_DESC.type) {
            RejectedRateLimited rejectedRateLimited;
            rejectedRateLimited = new RejectedRateLimited();
            rejectedRateLimited.read(iprot);
            return rejectedRateLimited;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case NO_VALID_HANDLER:
          if (field.type == NO_VALID_HANDLER_FIELD_DESC.type) {
            NoValidHandler noValidHandler;
            noValidHandler = new NoValidHandler();
            noValidHandler.read(iprot);
            return noValidHandler;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED_FIELD_DESC.type) {
            UnsuccessfulHttppushGetParamFailed unsuccessfulHttppushGetParamFailed;
            unsuccessfulHttppushGetParamFailed = new UnsuccessfulHttppushGetParamFailed();
            unsuccessfulHttppushGetParamFailed.read(iprot);
            return unsuccessfulHttppushGetParamFailed;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED_FIELD_DESC.type) {
            UnsuccessfulHttppushPayloadEncryptionFailed unsuccessfulHttppushPayloadEncryptionFailed;
            unsuccessfulHttppushPayloadEncryptionFailed = new UnsuccessfulHttppushPayloadEncryptionFailed();
            unsuccessfulHttppushPayloadEncryptionFailed.read(iprot);
            return unsuccessfulHttppushPayloadEncryptionFailed;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR_FIELD_DESC.type) {
            UnsuccessfulHttppushInternalError unsuccessfulHttppushInternalError;
            unsuccessfulHttppushInternalError = new UnsuccessfulHttppushInternalError();
            unsuccessfulHttppushInternalError.read(iprot);
            return unsuccessfulHttppushInternalError;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN_FIELD_DESC.type) {
            UnsuccessfulHttppushMissingRegistrationToken unsuccessfulHttppushMissingRegistrationToken;
            unsuccessfulHttppushMissingRegistrationToken = new UnsuccessfulHttppushMissingRegistrationToken();
            unsuccessfulHttppushMissingRegistrationToken.read(iprot);
            return unsuccessfulHttppushMissingRegistrationToken;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN_FIELD_DESC.type) {
            UnsuccessfulHttppushInvalidRegistrationToken unsuccessfulHttppushInvalidRegistrationToken;
            unsuccessfulHttppushInvalidRegistrationToken = new UnsuccessfulHttppushInvalidRegistrationToken();
            unsuccessfulHttppushInvalidRegistrationToken.read(iprot);
            return unsuccessfulHttppushInvalidRegistrationToken;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE_FIELD_DESC.type) {
            UnsuccessfulHttppushUnregisteredDevice unsuccessfulHttppushUnregisteredDevice;
            unsuccessfulHttppushUnregisteredDevice = new UnsuccessfulHttppushUnregisteredDevice();
            unsuccessfulHttppushUnregisteredDevice.read(iprot);
            return unsuccessfulHttppushUnregisteredDevice;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR_FIELD_DESC.type) {
            UnsuccessfulHttppushAuthenticationError unsuccessfulHttppushAuthenticationError;
            unsuccessfulHttppushAuthenticationError = new UnsuccessfulHttppushAuthenticationError();
            unsuccessfulHttppushAuthenticationError.read(iprot);
            return unsuccessfulHttppushAuthenticationError;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID_FIELD_DESC.type) {
            UnsuccessfulHttppushMismatchSenderId unsuccessfulHttppushMismatchSenderId;
            unsuccessfulHttppushMismatchSenderId = new UnsuccessfulHttppushMismatchSenderId();
            unsuccessfulHttppushMismatchSenderId.read(iprot);
            return unsuccessfulHttppushMismatchSenderId;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR_FIELD_DESC.type) {
            UnsuccessfulHttppushInternalServerError unsuccessfulHttppushInternalServerError;
            unsuccessfulHttppushInternalServerError = new UnsuccessfulHttppushInternalServerError();
            unsuccessfulHttppushInternalServerError.read(iprot);
            return unsuccessfulHttppushInternalServerError;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED_FIELD_DESC.type) {
            UnsuccessfulHttppushDeviceMessageRateLimited unsuccessfulHttppushDeviceMessageRateLimited;
            unsuccessfulHttppushDeviceMessageRateLimited = new UnsuccessfulHttppushDeviceMessageRateLimited();
            unsuccessfulHttppushDeviceMessageRateLimited.read(iprot);
            return unsuccessfulHttppushDeviceMessageRateLimited;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR:
          if (field.type == UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR_FIELD_DESC.type) {
            UnsuccessfulHttppushUnknownError unsuccessfulHttppushUnknownError;
            unsuccessfulHttppushUnknownError = new UnsuccessfulHttppushUnknownError();
            unsuccessfulHttppushUnknownError.read(iprot);
            return unsuccessfulHttppushUnknownError;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case EXPIRED:
          // Id 16 under a struct type parses an Expired; the same id under any other type falls to
          // the skip below.
          if (field.type == EXPIRED_FIELD_DESC.type) {
            Expired expired;
            expired = new Expired();
            expired.read(iprot);
            return expired;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_EXPIRED_URLENDPOINT:
          if (field.type == UNSUCCESSFUL_EXPIRED_URLENDPOINT_FIELD_DESC.type) {
            UnsuccessfulExpiredURLEndpoint unsuccessfulExpiredURLEndpoint;
            unsuccessfulExpiredURLEndpoint = new UnsuccessfulExpiredURLEndpoint();
            unsuccessfulExpiredURLEndpoint.read(iprot);
            return unsuccessfulExpiredURLEndpoint;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_BAD_REQUEST:
          if (field.type == UNSUCCESSFUL_BAD_REQUEST_FIELD_DESC.type) {
            UnsuccessfulBadRequest unsuccessfulBadRequest;
            unsuccessfulBadRequest = new UnsuccessfulBadRequest();
            unsuccessfulBadRequest.read(iprot);
            return unsuccessfulBadRequest;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNSUCCESSFUL_MAX_RETRIES_EXCEEDED:
          if (field.type == UNSUCCESSFUL_MAX_RETRIES_EXCEEDED_FIELD_DESC.type) {
            UnsuccessfulMaxRetriesExceeded unsuccessfulMaxRetriesExceeded;
            unsuccessfulMaxRetriesExceeded = new UnsuccessfulMaxRetriesExceeded();
            unsuccessfulMaxRetriesExceeded.read(iprot);
            return unsuccessfulMaxRetriesExceeded;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        default:
          // Unreachable while every constant has a case, because findByThriftId returns only
          // constants or null.
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      // Unknown id, such as 25: the value is skipped by its declared type and null is returned, so
      // input with extra fields still parses.
      TProtocolUtil.skip(iprot, field.type);
      return null;
    }
  }

  @Override
  protected void standardSchemeWriteValue(TProtocol oprot) throws TException {
    // Writes only the payload. The base class writes the field header from getFieldDesc before
    // this and the field end after it. Each cast relies on value_ holding the class that matches
    // setField_, which the typed setters and checkType keep true.
    switch (setField_) {
      case SUCCESSFUL:
        Successful successful = (Successful)value_;
        // The struct writes its own begin marker, fields and stop, so a reader can parse it with
        // that class's read.
        successful.write(oprot);
        return;
      case REJECTED_DUPLICATE_MESSAGE:
        RejectedDuplicateMessage rejectedDuplicateMessage = (RejectedDuplicateMessage)value_;
        rejectedDuplicateMessage.write(oprot);
        return;
      case REJECTED_RATE_LIMITED:
        RejectedRateLimited rejectedRateLimited = (RejectedRateLimited)value_;
        rejectedRateLimited.write(oprot);
        return;
      case NO_VALID_HANDLER:
        NoValidHandler noValidHandler = (NoValidHandler)value_;
        noValidHandler.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED:
        UnsuccessfulHttppushGetParamFailed unsuccessfulHttppushGetParamFailed = (UnsuccessfulHttppushGetParamFailed)value_;
        unsuccessfulHttppushGetParamFailed.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED:
        UnsuccessfulHttppushPayloadEncryptionFailed unsuccessfulHttppushPayloadEncryptionFailed = (UnsuccessfulHttppushPayloadEncryptionFailed)value_;
        unsuccessfulHttppushPayloadEncryptionFailed.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR:
        UnsuccessfulHttppushInternalError unsuccessfulHttppushInternalError = (UnsuccessfulHttppushInternalError)value_;
        unsuccessfulHttppushInternalError.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN:
        UnsuccessfulHttppushMissingRegistrationToken unsuccessfulHttppushMissingRegistrationToken = (UnsuccessfulHttppushMissingRegistrationToken)value_;
        unsuccessfulHttppushMissingRegistrationToken.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN:
        UnsuccessfulHttppushInvalidRegistrationToken unsuccessfulHttppushInvalidRegistrationToken = (UnsuccessfulHttppushInvalidRegistrationToken)value_;
        unsuccessfulHttppushInvalidRegistrationToken.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE:
        UnsuccessfulHttppushUnregisteredDevice unsuccessfulHttppushUnregisteredDevice = (UnsuccessfulHttppushUnregisteredDevice)value_;
        unsuccessfulHttppushUnregisteredDevice.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR:
        UnsuccessfulHttppushAuthenticationError unsuccessfulHttppushAuthenticationError = (UnsuccessfulHttppushAuthenticationError)value_;
        unsuccessfulHttppushAuthenticationError.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID:
        UnsuccessfulHttppushMismatchSenderId unsuccessfulHttppushMismatchSenderId = (UnsuccessfulHttppushMismatchSenderId)value_;
        unsuccessfulHttppushMismatchSenderId.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR:
        UnsuccessfulHttppushInternalServerError unsuccessfulHttppushInternalServerError = (UnsuccessfulHttppushInternalServerError)value_;
        unsuccessfulHttppushInternalServerError.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED:
        UnsuccessfulHttppushDeviceMessageRateLimited unsuccessfulHttppushDeviceMessageRateLimited = (UnsuccessfulHttppushDeviceMessageRateLimited)value_;
        unsuccessfulHttppushDeviceMessageRateLimited.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR:
        UnsuccessfulHttppushUnknownError unsuccessfulHttppushUnknownError = (UnsuccessfulHttppushUnknownError)value_;
        unsuccessfulHttppushUnknownError.write(oprot);
        return;
      case EXPIRED:
        Expired expired = (Expired)value_;
        expired.write(oprot);
        return;
      case UNSUCCESSFUL_EXPIRED_URLENDPOINT:
        UnsuccessfulExpiredURLEndpoint unsuccessfulExpiredURLEndpoint = (UnsuccessfulExpiredURLEndpoint)value_;
        unsuccessfulExpiredURLEndpoint.write(oprot);
        return;
      case UNSUCCESSFUL_BAD_REQUEST:
        UnsuccessfulBadRequest unsuccessfulBadRequest = (UnsuccessfulBadRequest)value_;
        unsuccessfulBadRequest.write(oprot);
        return;
      case UNSUCCESSFUL_MAX_RETRIES_EXCEEDED:
        UnsuccessfulMaxRetriesExceeded unsuccessfulMaxRetriesExceeded = (UnsuccessfulMaxRetriesExceeded)value_;
        unsuccessfulMaxRetriesExceeded.write(oprot);
        return;
      default:
        // Reached only by a constant without a case here; a value stored under a branch whose
        // class does not match would instead throw ClassCastException at the cast.
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  @Override
  protected Object tupleSchemeReadValue(TProtocol iprot, short fieldID) throws TException {
    // The tuple scheme sends only the id, with no type byte, so nothing can be compared or
    // skipped: a known id is always parsed as its struct.
    _Fields setField = _Fields.findByThriftId(fieldID);
    if (setField != null) {
      switch (setField) {
        case SUCCESSFUL:
          Successful successful;
          successful = new Successful();
          // No type check happens here, so writer and reader must map each id to the same class; a
          // different mapping misreads the payload.
          successful.read(iprot);
          return successful;
        case REJECTED_DUPLICATE_MESSAGE:
          RejectedDuplicateMessage rejectedDuplicateMessage;
          rejectedDuplicateMessage = new RejectedDuplicateMessage();
          rejectedDuplicateMessage.read(iprot);
          return rejectedDuplicateMessage;
        case REJECTED_RATE_LIMITED:
          RejectedRateLimited rejectedRateLimited;
          rejectedRateLimited = new RejectedRateLimited();
          rejectedRateLimited.read(iprot);
          return rejectedRateLimited;
        case NO_VALID_HANDLER:
          NoValidHandler noValidHandler;
          noValidHandler = new NoValidHandler();
          noValidHandler.read(iprot);
          return noValidHandler;
        case UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED:
          UnsuccessfulHttppushGetParamFailed unsuccessfulHttppushGetParamFailed;
          unsuccessfulHttppushGetParamFailed = new UnsuccessfulHttppushGetParamFailed();
          unsuccessfulHttppushGetParamFailed.read(iprot);
          return unsuccessfulHttppushGetParamFailed;
        case UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED:
          UnsuccessfulHttppushPayloadEncryptionFailed unsuccessfulHttppushPayloadEncryptionFailed;
          unsuccessfulHttppushPayloadEncryptionFailed = new UnsuccessfulHttppushPayloadEncryptionFailed();
          unsuccessfulHttppushPayloadEncryptionFailed.read(iprot);
          return unsuccessfulHttppushPayloadEncryptionFailed;
        case UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR:
          UnsuccessfulHttppushInternalError unsuccessfulHttppushInternalError;
          unsuccessfulHttppushInternalError = new UnsuccessfulHttppushInternalError();
          unsuccessfulHttppushInternalError.read(iprot);
          return unsuccessfulHttppushInternalError;
        case UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN:
          UnsuccessfulHttppushMissingRegistrationToken unsuccessfulHttppushMissingRegistrationToken;
          unsuccessfulHttppushMissingRegistrationToken = new UnsuccessfulHttppushMissingRegistrationToken();
          unsuccessfulHttppushMissingRegistrationToken.read(iprot);
          return unsuccessfulHttppushMissingRegistrationToken;
        case UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN:
          UnsuccessfulHttppushInvalidRegistrationToken unsuccessfulHttppushInvalidRegistrationToken;
          unsuccessfulHttppushInvalidRegistrationToken = new UnsuccessfulHttppushInvalidRegistrationToken();
          unsuccessfulHttppushInvalidRegistrationToken.read(iprot);
          return unsuccessfulHttppushInvalidRegistrationToken;
        case UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE:
          UnsuccessfulHttppushUnregisteredDevice unsuccessfulHttppushUnregisteredDevice;
          unsuccessfulHttppushUnregisteredDevice = new UnsuccessfulHttppushUnregisteredDevice();
          unsuccessfulHttppushUnregisteredDevice.read(iprot);
          return unsuccessfulHttppushUnregisteredDevice;
        case UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR:
          UnsuccessfulHttppushAuthenticationError unsuccessfulHttppushAuthenticationError;
          unsuccessfulHttppushAuthenticationError = new UnsuccessfulHttppushAuthenticationError();
          unsuccessfulHttppushAuthenticationError.read(iprot);
          return unsuccessfulHttppushAuthenticationError;
        case UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID:
          UnsuccessfulHttppushMismatchSenderId unsuccessfulHttppushMismatchSenderId;
          unsuccessfulHttppushMismatchSenderId = new UnsuccessfulHttppushMismatchSenderId();
          unsuccessfulHttppushMismatchSenderId.read(iprot);
          return unsuccessfulHttppushMismatchSenderId;
        case UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR:
          UnsuccessfulHttppushInternalServerError unsuccessfulHttppushInternalServerError;
          unsuccessfulHttppushInternalServerError = new UnsuccessfulHttppushInternalServerError();
          unsuccessfulHttppushInternalServerError.read(iprot);
          return unsuccessfulHttppushInternalServerError;
        case UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED:
          UnsuccessfulHttppushDeviceMessageRateLimited unsuccessfulHttppushDeviceMessageRateLimited;
          unsuccessfulHttppushDeviceMessageRateLimited = new UnsuccessfulHttppushDeviceMessageRateLimited();
          unsuccessfulHttppushDeviceMessageRateLimited.read(iprot);
          return unsuccessfulHttppushDeviceMessageRateLimited;
        case UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR:
          UnsuccessfulHttppushUnknownError unsuccessfulHttppushUnknownError;
          unsuccessfulHttppushUnknownError = new UnsuccessfulHttppushUnknownError();
          unsuccessfulHttppushUnknownError.read(iprot);
          return unsuccessfulHttppushUnknownError;
        case EXPIRED:
          Expired expired;
          expired = new Expired();
          expired.read(iprot);
          return expired;
        case UNSUCCESSFUL_EXPIRED_URLENDPOINT:
          UnsuccessfulExpiredURLEndpoint unsuccessfulExpiredURLEndpoint;
          unsuccessfulExpiredURLEndpoint = new UnsuccessfulExpiredURLEndpoint();
          unsuccessfulExpiredURLEndpoint.read(iprot);
          return unsuccessfulExpiredURLEndpoint;
        case UNSUCCESSFUL_BAD_REQUEST:
          UnsuccessfulBadRequest unsuccessfulBadRequest;
          unsuccessfulBadRequest = new UnsuccessfulBadRequest();
          unsuccessfulBadRequest.read(iprot);
          return unsuccessfulBadRequest;
        case UNSUCCESSFUL_MAX_RETRIES_EXCEEDED:
          UnsuccessfulMaxRetriesExceeded unsuccessfulMaxRetriesExceeded;
          unsuccessfulMaxRetriesExceeded = new UnsuccessfulMaxRetriesExceeded();
          unsuccessfulMaxRetriesExceeded.read(iprot);
          return unsuccessfulMaxRetriesExceeded;
        default:
          // Unreachable while every constant has a case.
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      // An unknown id throws TProtocolException because, with no type on the wire, its payload
      // cannot be skipped; the standard-scheme read skips it instead.
      throw new TProtocolException("Couldn't find a field with field id " + fieldID);
    }
  }

  @Override
  protected void tupleSchemeWriteValue(TProtocol oprot) throws TException {
    // Writes the same payload bytes as standardSchemeWriteValue; in the tuple scheme the base
    // class writes the id before it, with no header type.
    switch (setField_) {
      case SUCCESSFUL:
        Successful successful = (Successful)value_;
        // The nested struct is written through its own write method, in whatever format the given
        // protocol uses.
        successful.write(oprot);
        return;
      case REJECTED_DUPLICATE_MESSAGE:
        RejectedDuplicateMessage rejectedDuplicateMessage = (RejectedDuplicateMessage)value_;
        rejectedDuplicateMessage.write(oprot);
        return;
      case REJECTED_RATE_LIMITED:
        RejectedRateLimited rejectedRateLimited = (RejectedRateLimited)value_;
        rejectedRateLimited.write(oprot);
        return;
      case NO_VALID_HANDLER:
        NoValidHandler noValidHandler = (NoValidHandler)value_;
        noValidHandler.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED:
        UnsuccessfulHttppushGetParamFailed unsuccessfulHttppushGetParamFailed = (UnsuccessfulHttppushGetParamFailed)value_;
        unsuccessfulHttppushGetParamFailed.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED:
        UnsuccessfulHttppushPayloadEncryptionFailed unsuccessfulHttppushPayloadEncryptionFailed = (UnsuccessfulHttppushPayloadEncryptionFailed)value_;
        unsuccessfulHttppushPayloadEncryptionFailed.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR:
        UnsuccessfulHttppushInternalError unsuccessfulHttppushInternalError = (UnsuccessfulHttppushInternalError)value_;
        unsuccessfulHttppushInternalError.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN:
        UnsuccessfulHttppushMissingRegistrationToken unsuccessfulHttppushMissingRegistrationToken = (UnsuccessfulHttppushMissingRegistrationToken)value_;
        unsuccessfulHttppushMissingRegistrationToken.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN:
        UnsuccessfulHttppushInvalidRegistrationToken unsuccessfulHttppushInvalidRegistrationToken = (UnsuccessfulHttppushInvalidRegistrationToken)value_;
        unsuccessfulHttppushInvalidRegistrationToken.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE:
        UnsuccessfulHttppushUnregisteredDevice unsuccessfulHttppushUnregisteredDevice = (UnsuccessfulHttppushUnregisteredDevice)value_;
        unsuccessfulHttppushUnregisteredDevice.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR:
        UnsuccessfulHttppushAuthenticationError unsuccessfulHttppushAuthenticationError = (UnsuccessfulHttppushAuthenticationError)value_;
        unsuccessfulHttppushAuthenticationError.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID:
        UnsuccessfulHttppushMismatchSenderId unsuccessfulHttppushMismatchSenderId = (UnsuccessfulHttppushMismatchSenderId)value_;
        unsuccessfulHttppushMismatchSenderId.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR:
        UnsuccessfulHttppushInternalServerError unsuccessfulHttppushInternalServerError = (UnsuccessfulHttppushInternalServerError)value_;
        unsuccessfulHttppushInternalServerError.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED:
        UnsuccessfulHttppushDeviceMessageRateLimited unsuccessfulHttppushDeviceMessageRateLimited = (UnsuccessfulHttppushDeviceMessageRateLimited)value_;
        unsuccessfulHttppushDeviceMessageRateLimited.write(oprot);
        return;
      case UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR:
        UnsuccessfulHttppushUnknownError unsuccessfulHttppushUnknownError = (UnsuccessfulHttppushUnknownError)value_;
        unsuccessfulHttppushUnknownError.write(oprot);
        return;
      case EXPIRED:
        Expired expired = (Expired)value_;
        expired.write(oprot);
        return;
      case UNSUCCESSFUL_EXPIRED_URLENDPOINT:
        UnsuccessfulExpiredURLEndpoint unsuccessfulExpiredURLEndpoint = (UnsuccessfulExpiredURLEndpoint)value_;
        unsuccessfulExpiredURLEndpoint.write(oprot);
        return;
      case UNSUCCESSFUL_BAD_REQUEST:
        UnsuccessfulBadRequest unsuccessfulBadRequest = (UnsuccessfulBadRequest)value_;
        unsuccessfulBadRequest.write(oprot);
        return;
      case UNSUCCESSFUL_MAX_RETRIES_EXCEEDED:
        UnsuccessfulMaxRetriesExceeded unsuccessfulMaxRetriesExceeded = (UnsuccessfulMaxRetriesExceeded)value_;
        unsuccessfulMaxRetriesExceeded.write(oprot);
        return;
      default:
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  @Override
  protected TField getFieldDesc(_Fields setField) {
    // Gives the header for a branch. The getters also call it to name the currently set branch in
    // their error message. A null argument makes the switch throw NullPointerException.
    switch (setField) {
      case SUCCESSFUL:
        return SUCCESSFUL_FIELD_DESC;
      case REJECTED_DUPLICATE_MESSAGE:
        return REJECTED_DUPLICATE_MESSAGE_FIELD_DESC;
      case REJECTED_RATE_LIMITED:
        return REJECTED_RATE_LIMITED_FIELD_DESC;
      case NO_VALID_HANDLER:
        return NO_VALID_HANDLER_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED:
        return UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED:
        return UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR:
        return UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN:
        return UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN:
        return UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE:
        return UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR:
        return UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID:
        return UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR:
        return UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED:
        return UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED_FIELD_DESC;
      case UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR:
        return UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR_FIELD_DESC;
      case EXPIRED:
        return EXPIRED_FIELD_DESC;
      case UNSUCCESSFUL_EXPIRED_URLENDPOINT:
        return UNSUCCESSFUL_EXPIRED_URLENDPOINT_FIELD_DESC;
      case UNSUCCESSFUL_BAD_REQUEST:
        return UNSUCCESSFUL_BAD_REQUEST_FIELD_DESC;
      case UNSUCCESSFUL_MAX_RETRIES_EXCEEDED:
        return UNSUCCESSFUL_MAX_RETRIES_EXCEEDED_FIELD_DESC;
      default:
        // Reached only by a constant with no case; every constant has one.
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected TStruct getStructDesc() {
    // Always the same shared descriptor, named "FinalizedMessage".
    return STRUCT_DESC;
  }

  @Override
  protected _Fields enumForId(short id) {
    // The base class uses this after a read to turn the wire id into a constant. It throws
    // IllegalArgumentException for an unknown id, though the standard read only calls it once a
    // value has been produced, which needs a known id.
    return _Fields.findByThriftIdOrThrow(id);
  }

  public _Fields fieldForId(int fieldId) {
    // Lenient public lookup that returns null for ids outside 1 to 19 instead of throwing.
    return _Fields.findByThriftId(fieldId);
  }


  public Successful getSuccessful() {
    // Checks the branch before casting, so calling this while another branch is set throws a
    // RuntimeException naming that branch, such as "... because union is currently set to
    // expired". With nothing set, getFieldDesc(null) throws NullPointerException before that
    // message is built.
    if (getSetField() == _Fields.SUCCESSFUL) {
      return (Successful)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'successful' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setSuccessful(Successful value) {
    // Rejecting null keeps a set branch paired with a non-null value, which equals and hashCode
    // rely on.
    if (value == null) throw new NullPointerException();
    // Both fields are assigned together, so any earlier branch and its value are dropped;
    // checkType is skipped, since the parameter type already fixes the class.
    setField_ = _Fields.SUCCESSFUL;
    value_ = value;
  }

  public RejectedDuplicateMessage getRejectedDuplicateMessage() {
    // Returns the stored reference, not a copy; the union sees changes the caller makes to it.
    if (getSetField() == _Fields.REJECTED_DUPLICATE_MESSAGE) {
      return (RejectedDuplicateMessage)getFieldValue();
    } else {
      // With successful set, this throws "Cannot get field 'rejectedDuplicateMessage' because
      // union is currently set to successful".
      throw new RuntimeException("Cannot get field 'rejectedDuplicateMessage' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setRejectedDuplicateMessage(RejectedDuplicateMessage value) {
    // Null throws NullPointerException and leaves the previous branch and value untouched, since
    // the check comes before either assignment.
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.REJECTED_DUPLICATE_MESSAGE;
    value_ = value;
  }

  public RejectedRateLimited getRejectedRateLimited() {
    // Use isSetRejectedRateLimited() first to avoid the RuntimeException below when another branch
    // is set.
    if (getSetField() == _Fields.REJECTED_RATE_LIMITED) {
      return (RejectedRateLimited)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'rejectedRateLimited' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * After this call the union writes id 3, and compareTo places it at ordinal 2.
   */
  public void setRejectedRateLimited(RejectedRateLimited value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.REJECTED_RATE_LIMITED;
    value_ = value;
  }

  public NoValidHandler getNoValidHandler() {
    // Getter for branch id 4; it succeeds only when setField_ is exactly NO_VALID_HANDLER.
    if (getSetField() == _Fields.NO_VALID_HANDLER) {
      return (NoValidHandler)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'noValidHandler' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Replaces any branch with id 4; a later setter for another branch replaces this one in turn.
   */
  public void setNoValidHandler(NoValidHandler value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.NO_VALID_HANDLER;
    value_ = value;
  }

  public UnsuccessfulHttppushGetParamFailed getUnsuccessfulHttppushGetParamFailed() {
    // A union read from the wire with id 5 and a struct type passes this check; one whose id 5
    // field was skipped has no branch set, so the error path hits getFieldDesc(null).
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED) {
      return (UnsuccessfulHttppushGetParamFailed)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushGetParamFailed' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Switches the union to id 5 without copying the argument, so the caller and the union share the
   * struct.
   */
  public void setUnsuccessfulHttppushGetParamFailed(UnsuccessfulHttppushGetParamFailed value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED;
    value_ = value;
  }

  public UnsuccessfulHttppushPayloadEncryptionFailed getUnsuccessfulHttppushPayloadEncryptionFailed() {
    // Getter for id 6; the cast cannot fail while only the typed setter, checkType and the read
    // hooks assign this branch.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED) {
      return (UnsuccessfulHttppushPayloadEncryptionFailed)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushPayloadEncryptionFailed' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Assigns branch id 6 directly, bypassing checkType.
   */
  public void setUnsuccessfulHttppushPayloadEncryptionFailed(UnsuccessfulHttppushPayloadEncryptionFailed value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED;
    value_ = value;
  }

  public UnsuccessfulHttppushInternalError getUnsuccessfulHttppushInternalError() {
    // Getter for id 7; the error message uses the wire name of the branch that is set, not its
    // constant name.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR) {
      return (UnsuccessfulHttppushInternalError)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushInternalError' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Makes id 7 the set branch; equals on the union now compares this struct with the other union's
   * value.
   */
  public void setUnsuccessfulHttppushInternalError(UnsuccessfulHttppushInternalError value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR;
    value_ = value;
  }

  public UnsuccessfulHttppushMissingRegistrationToken getUnsuccessfulHttppushMissingRegistrationToken() {
    // Getter for id 8, failing with a RuntimeException unless that branch is set.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN) {
      return (UnsuccessfulHttppushMissingRegistrationToken)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushMissingRegistrationToken' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 8; hashCode afterwards includes the short 8 and this struct.
   */
  public void setUnsuccessfulHttppushMissingRegistrationToken(UnsuccessfulHttppushMissingRegistrationToken value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN;
    value_ = value;
  }

  public UnsuccessfulHttppushInvalidRegistrationToken getUnsuccessfulHttppushInvalidRegistrationToken() {
    // Getter for id 9; the ordering check uses enum identity, so it costs no lookup.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN) {
      return (UnsuccessfulHttppushInvalidRegistrationToken)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushInvalidRegistrationToken' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 9; a null argument leaves the union unchanged and throws.
   */
  public void setUnsuccessfulHttppushInvalidRegistrationToken(UnsuccessfulHttppushInvalidRegistrationToken value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN;
    value_ = value;
  }

  public UnsuccessfulHttppushUnregisteredDevice getUnsuccessfulHttppushUnregisteredDevice() {
    // Getter for id 10, returning the struct stored by the setter, a factory or a read.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE) {
      return (UnsuccessfulHttppushUnregisteredDevice)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushUnregisteredDevice' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 10, ordinal 9; compareTo against a union set to id 11 is then negative.
   */
  public void setUnsuccessfulHttppushUnregisteredDevice(UnsuccessfulHttppushUnregisteredDevice value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE;
    value_ = value;
  }

  public UnsuccessfulHttppushAuthenticationError getUnsuccessfulHttppushAuthenticationError() {
    // Getter for id 11; with expired set, it throws "... currently set to expired".
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR) {
      return (UnsuccessfulHttppushAuthenticationError)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushAuthenticationError' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 11 and replaces any value another branch held.
   */
  public void setUnsuccessfulHttppushAuthenticationError(UnsuccessfulHttppushAuthenticationError value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR;
    value_ = value;
  }

  public UnsuccessfulHttppushMismatchSenderId getUnsuccessfulHttppushMismatchSenderId() {
    // Getter for id 12, guarded by the branch check above the cast.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID) {
      return (UnsuccessfulHttppushMismatchSenderId)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushMismatchSenderId' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 12, written under the name "unsuccessfulHttppushMismatchSenderId".
   */
  public void setUnsuccessfulHttppushMismatchSenderId(UnsuccessfulHttppushMismatchSenderId value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID;
    value_ = value;
  }

  public UnsuccessfulHttppushInternalServerError getUnsuccessfulHttppushInternalServerError() {
    // Getter for id 13; only this branch returns its value, all others throw.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR) {
      return (UnsuccessfulHttppushInternalServerError)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushInternalServerError' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 13; deepCopy afterwards duplicates this struct rather than sharing it.
   */
  public void setUnsuccessfulHttppushInternalServerError(UnsuccessfulHttppushInternalServerError value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR;
    value_ = value;
  }

  public UnsuccessfulHttppushDeviceMessageRateLimited getUnsuccessfulHttppushDeviceMessageRateLimited() {
    // Getter for id 14, returning the stored reference.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED) {
      return (UnsuccessfulHttppushDeviceMessageRateLimited)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushDeviceMessageRateLimited' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 14, ordinal 13.
   */
  public void setUnsuccessfulHttppushDeviceMessageRateLimited(UnsuccessfulHttppushDeviceMessageRateLimited value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED;
    value_ = value;
  }

  public UnsuccessfulHttppushUnknownError getUnsuccessfulHttppushUnknownError() {
    // Getter for id 15; call isSetUnsuccessfulHttppushUnknownError() first to avoid the exception.
    if (getSetField() == _Fields.UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR) {
      return (UnsuccessfulHttppushUnknownError)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulHttppushUnknownError' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 15; the value is required to be non-null like every branch.
   */
  public void setUnsuccessfulHttppushUnknownError(UnsuccessfulHttppushUnknownError value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR;
    value_ = value;
  }

  public Expired getExpired() {
    // Getter for id 16; with successful set, this throws "Cannot get field 'expired' because union
    // is currently set to successful".
    if (getSetField() == _Fields.EXPIRED) {
      return (Expired)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'expired' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 16, ordinal 15; compareTo then ranks it after ids 1 to 15 and before ids 17 to 19.
   */
  public void setExpired(Expired value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.EXPIRED;
    value_ = value;
  }

  public UnsuccessfulExpiredURLEndpoint getUnsuccessfulExpiredURLEndpoint() {
    // Getter for id 17, returning only when that branch is set.
    if (getSetField() == _Fields.UNSUCCESSFUL_EXPIRED_URLENDPOINT) {
      return (UnsuccessfulExpiredURLEndpoint)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulExpiredURLEndpoint' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 17; writing then emits the header named "unsuccessfulExpiredURLEndpoint".
   */
  public void setUnsuccessfulExpiredURLEndpoint(UnsuccessfulExpiredURLEndpoint value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_EXPIRED_URLENDPOINT;
    value_ = value;
  }

  public UnsuccessfulBadRequest getUnsuccessfulBadRequest() {
    // Getter for id 18; an unset union throws NullPointerException from getFieldDesc(null) rather
    // than the RuntimeException.
    if (getSetField() == _Fields.UNSUCCESSFUL_BAD_REQUEST) {
      return (UnsuccessfulBadRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulBadRequest' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 18, ordinal 17.
   */
  public void setUnsuccessfulBadRequest(UnsuccessfulBadRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_BAD_REQUEST;
    value_ = value;
  }

  public UnsuccessfulMaxRetriesExceeded getUnsuccessfulMaxRetriesExceeded() {
    // Getter for id 19, the highest id.
    if (getSetField() == _Fields.UNSUCCESSFUL_MAX_RETRIES_EXCEEDED) {
      return (UnsuccessfulMaxRetriesExceeded)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'unsuccessfulMaxRetriesExceeded' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  /**
   * Sets id 19, the last ordinal, so this branch sorts after every other.
   */
  public void setUnsuccessfulMaxRetriesExceeded(UnsuccessfulMaxRetriesExceeded value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNSUCCESSFUL_MAX_RETRIES_EXCEEDED;
    value_ = value;
  }

  /**
   * Compares enums by identity, so it is false both when another branch is set and when none is;
   * at most one isSet check is true at a time.
   */
  public boolean isSetSuccessful() {
    return setField_ == _Fields.SUCCESSFUL;
  }


  /**
   * True only for id 2; a union whose id 2 field was skipped on read answers false.
   */
  public boolean isSetRejectedDuplicateMessage() {
    return setField_ == _Fields.REJECTED_DUPLICATE_MESSAGE;
  }


  /**
   * True only after setRejectedRateLimited, its factory, or reading id 3 as a struct.
   */
  public boolean isSetRejectedRateLimited() {
    return setField_ == _Fields.REJECTED_RATE_LIMITED;
  }


  /**
   * True only for id 4.
   */
  public boolean isSetNoValidHandler() {
    return setField_ == _Fields.NO_VALID_HANDLER;
  }


  /**
   * True only for id 5.
   */
  public boolean isSetUnsuccessfulHttppushGetParamFailed() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_GET_PARAM_FAILED;
  }


  /**
   * True only for id 6.
   */
  public boolean isSetUnsuccessfulHttppushPayloadEncryptionFailed() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_PAYLOAD_ENCRYPTION_FAILED;
  }


  /**
   * True only for id 7.
   */
  public boolean isSetUnsuccessfulHttppushInternalError() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_ERROR;
  }


  /**
   * True only for id 8.
   */
  public boolean isSetUnsuccessfulHttppushMissingRegistrationToken() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_MISSING_REGISTRATION_TOKEN;
  }


  /**
   * True only for id 9.
   */
  public boolean isSetUnsuccessfulHttppushInvalidRegistrationToken() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_INVALID_REGISTRATION_TOKEN;
  }


  /**
   * True only for id 10.
   */
  public boolean isSetUnsuccessfulHttppushUnregisteredDevice() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_UNREGISTERED_DEVICE;
  }


  /**
   * True only for id 11.
   */
  public boolean isSetUnsuccessfulHttppushAuthenticationError() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_AUTHENTICATION_ERROR;
  }


  /**
   * True only for id 12.
   */
  public boolean isSetUnsuccessfulHttppushMismatchSenderId() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_MISMATCH_SENDER_ID;
  }


  /**
   * True only for id 13.
   */
  public boolean isSetUnsuccessfulHttppushInternalServerError() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_INTERNAL_SERVER_ERROR;
  }


  /**
   * True only for id 14.
   */
  public boolean isSetUnsuccessfulHttppushDeviceMessageRateLimited() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_DEVICE_MESSAGE_RATE_LIMITED;
  }


  /**
   * True only for id 15.
   */
  public boolean isSetUnsuccessfulHttppushUnknownError() {
    return setField_ == _Fields.UNSUCCESSFUL_HTTPPUSH_UNKNOWN_ERROR;
  }


  /**
   * True only for id 16; check this before calling getExpired.
   */
  public boolean isSetExpired() {
    return setField_ == _Fields.EXPIRED;
  }


  /**
   * True only for id 17.
   */
  public boolean isSetUnsuccessfulExpiredURLEndpoint() {
    return setField_ == _Fields.UNSUCCESSFUL_EXPIRED_URLENDPOINT;
  }


  /**
   * True only for id 18.
   */
  public boolean isSetUnsuccessfulBadRequest() {
    return setField_ == _Fields.UNSUCCESSFUL_BAD_REQUEST;
  }


  /**
   * True only for id 19.
   */
  public boolean isSetUnsuccessfulMaxRetriesExceeded() {
    return setField_ == _Fields.UNSUCCESSFUL_MAX_RETRIES_EXCEEDED;
  }


  @Override
  public boolean equals(Object other) {
    // Any other type, null included, is unequal; a FinalizedMessage goes to the typed overload
    // below.
    if (other instanceof FinalizedMessage) {
      return equals((FinalizedMessage)other);
    } else {
      return false;
    }
  }

  public boolean equals(FinalizedMessage other) {
    // Equal only when both hold the same branch and equal values; successful against expired is
    // false without looking at the values. When this union is unset but the other is not, the
    // branches differ and the result is false; when both are unset, getFieldValue() returns null
    // and calling equals on it throws NullPointerException.
    return other != null && getSetField() == other.getSetField() && getFieldValue().equals(other.getFieldValue());
  }

  @Override
  public int compareTo(FinalizedMessage other) {
    // Different branches order by enum ordinal: successful (ordinal 0) against expired (ordinal
    // 15) gives a negative result. An unset union on either side throws NullPointerException here.
    int lastComparison = TBaseHelper.compareTo(getSetField(), other.getSetField());
    if (lastComparison == 0) {
      // Same branch: the values order through their own compareTo, since TBaseHelper dispatches
      // Comparable values to it.
      return TBaseHelper.compareTo(getFieldValue(), other.getFieldValue());
    }
    return lastComparison;
  }


  @Override
  public int hashCode() {
    // Hashes a list so the result follows List.hashCode's 31-based formula over its elements,
    // keeping it consistent with equals.
    List<Object> list = new ArrayList<Object>();
    // The class name comes first, so an unset union hashes a one-element list holding only this
    // name.
    list.add(this.getClass().getName());
    TFieldIdEnum setField = getSetField();
    if (setField != null) {
      // The id is added as a boxed Short; a successful union hashes [class name, 1, value].
      list.add(setField.getThriftFieldId());
      Object value = getFieldValue();
      // An enum value would be hashed by its integer value; every branch here holds a struct, so
      // the struct's own hashCode is used.
      if (value instanceof TEnum) {
        list.add(((TEnum)getFieldValue()).getValue());
      } else {
        list.add(value);
      }
    }
    return list.hashCode();
  }
  /**
   * Write all passed in values to an Object serialized using
   * the Compact Protocol.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Java serialization calls this private hook; the union goes out as compact-protocol bytes in
    // place of default field data, and a TException is wrapped because the hook may throw only
    // IOException.
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Read from the passed in InputStream expected to contain an
   * Object serialized using the Compact Protocol to set all
   * relevant values that would typically be set by a constructor.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Java deserialization calls this instead of a constructor; the read resets the union and
    // fills it from the compact bytes, and a TException surfaces wrapped in an IOException.
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }
}
