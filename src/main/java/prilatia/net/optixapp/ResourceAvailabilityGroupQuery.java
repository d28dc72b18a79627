/*
 * Defines one GraphQL read that asks for resource availability groups for an organization, with
 * optional group-capacity filters, and turns the JSON reply into immutable Java values. A caller
 * fills in the variables through the constructor or the Builder, and the result goes into a
 * Variables object whose valueMap and marshaller supply the request's variables. The request body
 * comes from composeRequestBody, and the reply goes through parse into Data.Mapper. That mapper
 * walks down through ResourceAvailabilityGroup, Resource, Resource1, Fragments and the
 * timestamp-slot classes. Each value class reads and writes its fields by index into its own
 * $responseFields array, so those arrays, the mappers, the marshallers and QUERY_DOCUMENT must
 * list fields in the same order.
 */
package prilatia.net.optixapp;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import prilatia.net.optixapp.fragment.ResourceFragment;
import prilatia.net.optixapp.type.CustomType;
import prilatia.net.optixapp.type.ResourceAvailabilityInput;

public final class ResourceAvailabilityGroupQuery implements Query<ResourceAvailabilityGroupQuery.Data, ResourceAvailabilityGroupQuery.Data, ResourceAvailabilityGroupQuery.Variables> {
  /**
   * Fixed identifier returned by operationId(); the composer receives it through this operation,
   * and it must change whenever QUERY_DOCUMENT changes or the two no longer describe the same
   * operation.
   */
  public static final String OPERATION_ID = "ead90ffe515da8aafcce08f1fbc42c4b53c50c97e5e24777572e3f8d36c95e99";

  /**
   * Built once when the class loads, and minified by the library before it is sent. The
   * ResourceFragment definition is appended so the server can expand the spread inside resource.
   * admin_mode is written as the literal false here rather than as a variable, and
   * Data.$responseFields repeats that literal, so the two must be edited together. Every field
   * selected here needs a matching entry in the $responseFields array of the class that reads it.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query ResourceAvailabilityGroupQuery($organization_id: ID!, $input: ResourceAvailabilityInput!, $group_capacity: Int, $group_capacity_from: Int, $group_capacity_to: Int) {\n"
        + "  resourceAvailabilityGroups(organization_id: $organization_id, admin_mode: false, input: $input, group_capacity: $group_capacity, group_capacity_from: $group_capacity_from, group_capacity_to: $group_capacity_to) {\n"
        + "    __typename\n"
        + "    name\n"
        + "    resources {\n"
        + "      __typename\n"
        + "      resource {\n"
        + "        __typename\n"
        + "        ...ResourceFragment\n"
        + "      }\n"
        + "      available {\n"
        + "        __typename\n"
        + "        start_timestamp\n"
        + "        end_timestamp\n"
        + "      }\n"
        + "      service_hours {\n"
        + "        __typename\n"
        + "        start_timestamp\n"
        + "        end_timestamp\n"
        + "      }\n"
        + "      booked {\n"
        + "        __typename\n"
        + "        start_timestamp\n"
        + "        end_timestamp\n"
        + "        account_name\n"
        + "        owner_name\n"
        + "      }\n"
        + "    }\n"
        + "    available {\n"
        + "      __typename\n"
        + "      start_timestamp\n"
        + "      end_timestamp\n"
        + "    }\n"
        + "  }\n"
        + "}\n"
        + "fragment ResourceFragment on Resource {\n"
        + "  __typename\n"
        + "  resource_id\n"
        + "  name\n"
        + "  description\n"
        + "  is_bookable\n"
        + "  is_favorite\n"
        + "  capacity\n"
        + "  price_hour\n"
        + "  price_day\n"
        + "  max_booking_duration_sec\n"
        + "  min_booking_duration_sec\n"
        + "  max_advance_booking_sec\n"
        + "  min_advance_booking_sec\n"
        + "  no_return_sec\n"
        + "  is_bookable_outside_service_hours\n"
        + "  can_have_invitees\n"
        + "  can_have_amenities\n"
        + "  can_have_recurring_bookings\n"
        + "  image {\n"
        + "    __typename\n"
        + "    has_image\n"
        + "    thumb\n"
        + "    thumb_2x\n"
        + "    large\n"
        + "    large_2x\n"
        + "    xlarge\n"
        + "    xlarge_2x\n"
        + "    round\n"
        + "    round_2x\n"
        + "  }\n"
        + "  amenities {\n"
        + "    __typename\n"
        + "    amenity_id\n"
        + "    name\n"
        + "    description\n"
        + "    icon\n"
        + "  }\n"
        + "  booked_as\n"
        + "  booking_group_id\n"
        + "}"
  );

  /**
   * One shared anonymous instance, so name() hands back the same object for every query of this
   * type.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "ResourceAvailabilityGroupQuery";
    }
  };

  /**
   * Set once in the constructor and never replaced, so every call to variables(), the request body
   * and the valueMap all see the same values for this query.
   */
  private final ResourceAvailabilityGroupQuery.Variables variables;

  /**
   * The two required values are plain references. The three capacity filters are Input wrappers,
   * so the code can tell a filter that was never given from one given as an explicit null; an
   * absent filter is left out of the request entirely.
   */
  public ResourceAvailabilityGroupQuery(String organization_id,
      ResourceAvailabilityInput input, Input<Integer> group_capacity,
      Input<Integer> group_capacity_from, Input<Integer> group_capacity_to) {
    // All five references are checked before Variables is built, so a query never holds a partly
    // filled variable set. Because the optional filters must be Input objects, a caller who wants
    // to omit one passes Input.absent(), not null.
    Utils.checkNotNull(organization_id, "organization_id == null");
    Utils.checkNotNull(input, "input == null");
    Utils.checkNotNull(group_capacity, "group_capacity == null");
    Utils.checkNotNull(group_capacity_from, "group_capacity_from == null");
    Utils.checkNotNull(group_capacity_to, "group_capacity_to == null");
    variables = new ResourceAvailabilityGroupQuery.Variables(organization_id, input, group_capacity, group_capacity_from, group_capacity_to);
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public ResourceAvailabilityGroupQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<ResourceAvailabilityGroupQuery.Data> responseFieldMapper() {
    // A fresh mapper tree is built for each call. Each mapper builds its child mappers once in its
    // fields and reuses them for every list item it reads.
    return new ResourceAvailabilityGroupQuery.Data.Mapper();
  }

  /**
   * The Builder starts every capacity filter as absent, so only organization_id and input have to
   * be set before build().
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<ResourceAvailabilityGroupQuery.Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // The library parser reads the JSON from the source and hands the data object to this query's
    // responseFieldMapper; each of the other parse overloads ends up here.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<ResourceAvailabilityGroupQuery.Data> parse(ByteString byteString,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // The bytes are copied into an okio Buffer so they can be read as a BufferedSource by the
    // overload above.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<ResourceAvailabilityGroupQuery.Data> parse(BufferedSource source) throws
      IOException {
    // Uses the library's default scalar adapters. A custom scalar such as the ID type then gets no
    // custom adapter here.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<ResourceAvailabilityGroupQuery.Data> parse(ByteString byteString) throws
      IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // false, true means no persisted-query hash and the full query text is sent; only the
    // three-argument overload below lets a caller change these flags.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    // Same flags as the overload above, with the default scalar adapters.
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument,
      ScalarTypeAdapters scalarTypeAdapters) {
    // With autoPersistQueries true the composer can use operationId() in place of or alongside the
    // text, depending on withQueryDocument.
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public ResourceAvailabilityGroupQuery.Data wrapData(ResourceAvailabilityGroupQuery.Data data) {
    // The operation's data type and the type handed to callers are both Data, so the parsed object
    // is returned unchanged.
    return data;
  }

  /**
   * One open time slot at group level, read from resourceAvailabilityGroups.available. It has the
   * same fields as Available, which is the per-resource slot, but the two classes are never equal
   * to each other because each equals checks its own type.
   */
  public static class Available1 {
    /**
     * Index 0 is the type name, 1 the start and 2 the end; the false flag marks each as non-null
     * in the schema. marshaller() and Mapper.map use these same indexes, so reordering the array
     * changes which JSON key each value is read from or written to.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("start_timestamp", "start_timestamp", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("end_timestamp", "end_timestamp", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final int start_timestamp;

    final int end_timestamp;

    /**
     * Built lazily on first toString call. If two threads race, both build the same text and
     * either copy may be kept, which only wastes work because the fields are final.
     */
    private transient volatile String $toString;

    /**
     * Holds the cached hash; it is only read once $hashCodeMemoized is true.
     */
    private transient volatile int $hashCode;

    /**
     * Written after $hashCode. Since both are volatile, a thread that sees true also sees the
     * finished hash.
     */
    private transient volatile boolean $hashCodeMemoized;

    public Available1(String __typename, int start_timestamp, int end_timestamp) {
      // Only the type name is checked; the two ints are primitives and cannot be null.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.start_timestamp = start_timestamp;
      this.end_timestamp = end_timestamp;
    }

    public String __typename() {
      return this.__typename;
    }

    public int start_timestamp() {
      return this.start_timestamp;
    }

    public int end_timestamp() {
      return this.end_timestamp;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes fields in array order, giving back the same keys the Mapper reads, so one
          // instance can be turned back into response JSON.
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], start_timestamp);
          writer.writeInt($responseFields[2], end_timestamp);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Available1{"
          + "__typename=" + __typename + ", "
          + "start_timestamp=" + start_timestamp + ", "
          + "end_timestamp=" + end_timestamp
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Two slots are equal only when the type name and both timestamps match exactly; no overlap
      // or range comparison is made.
      if (o instanceof Available1) {
        Available1 that = (Available1) o;
        return (this.__typename.equals(that.__typename))
         && (this.start_timestamp == that.start_timestamp)
         && (this.end_timestamp == that.end_timestamp);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Each step multiplies by 1000003 and then mixes in the next field with XOR. int overflow
        // simply wraps. After the first field the value is 1000003 ^ typenameHash; that is
        // multiplied again before start_timestamp goes in, so swapping start and end changes the
        // result.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= start_timestamp;
        h *= 1000003;
        h ^= end_timestamp;
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Stateless, so one instance can map any number of slots.
     */
    public static final class Mapper implements ResponseFieldMapper<Available1> {
      @Override
      public Available1 map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // readInt on a non-optional field yields an Integer that is unboxed here; a missing value
        // would fail at this point rather than produce 0.
        final int start_timestamp = reader.readInt($responseFields[1]);
        final int end_timestamp = reader.readInt($responseFields[2]);
        // The constructor repeats the null check on the type name, so a reply without __typename
        // fails at construction.
        return new Available1(__typename, start_timestamp, end_timestamp);
      }
    }
  }

  /**
   * One booked interval within a resource's day. Unlike the slot classes it also carries two
   * optional name fields.
   */
  public static class Booked {
    /**
     * Indexes 3 and 4 carry true as the optional flag, so account_name and owner_name may be
     * absent or null in the reply while the first three must be present.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("start_timestamp", "start_timestamp", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("end_timestamp", "end_timestamp", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("account_name", "account_name", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("owner_name", "owner_name", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final int start_timestamp;

    final int end_timestamp;

    final String account_name;

    final String owner_name;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Booked(String __typename, int start_timestamp, int end_timestamp,
        String account_name, String owner_name) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.start_timestamp = start_timestamp;
      this.end_timestamp = end_timestamp;
      // The two name fields are stored as given with no check, so null is a normal value here and
      // every method below has to allow for it.
      this.account_name = account_name;
      this.owner_name = owner_name;
    }

    public String __typename() {
      return this.__typename;
    }

    public int start_timestamp() {
      return this.start_timestamp;
    }

    public int end_timestamp() {
      return this.end_timestamp;
    }

    public String account_name() {
      return this.account_name;
    }

    public String owner_name() {
      return this.owner_name;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], start_timestamp);
          writer.writeInt($responseFields[2], end_timestamp);
          // A null name is passed to the writer as null, so it comes back out as a JSON null
          // rather than being left out.
          writer.writeString($responseFields[3], account_name);
          writer.writeString($responseFields[4], owner_name);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Booked{"
          + "__typename=" + __typename + ", "
          + "start_timestamp=" + start_timestamp + ", "
          + "end_timestamp=" + end_timestamp + ", "
          + "account_name=" + account_name + ", "
          + "owner_name=" + owner_name
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Booked) {
        Booked that = (Booked) o;
        // Null-aware compares for the optional names: two nulls match, and a null never matches a
        // present string.
        return (this.__typename.equals(that.__typename))
         && (this.start_timestamp == that.start_timestamp)
         && (this.end_timestamp == that.end_timestamp)
         && ((this.account_name == null) ? (that.account_name == null) : this.account_name.equals(that.account_name))
         && ((this.owner_name == null) ? (that.owner_name == null) : this.owner_name.equals(that.owner_name));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= start_timestamp;
        h *= 1000003;
        h ^= end_timestamp;
        h *= 1000003;
        // A null name mixes in 0, so a null name and a name whose hash is 0 give the same hash
        // step; equals still tells them apart.
        h ^= (account_name == null) ? 0 : account_name.hashCode();
        h *= 1000003;
        h ^= (owner_name == null) ? 0 : owner_name.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Booked> {
      @Override
      public Booked map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final int start_timestamp = reader.readInt($responseFields[1]);
        final int end_timestamp = reader.readInt($responseFields[2]);
        // readString on an optional field can return null, and the constructor accepts that
        // unchanged.
        final String account_name = reader.readString($responseFields[3]);
        final String owner_name = reader.readString($responseFields[4]);
        return new Booked(__typename, start_timestamp, end_timestamp, account_name, owner_name);
      }
    }
  }

  /**
   * One service-hours interval for a resource, with the same three fields and the same reading and
   * hashing rules as the two slot classes.
   */
  public static class Service_hour {
    /**
     * Same layout as the slot classes: type name, start, end, all required.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("start_timestamp", "start_timestamp", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("end_timestamp", "end_timestamp", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final int start_timestamp;

    final int end_timestamp;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Service_hour(String __typename, int start_timestamp, int end_timestamp) {
      // Only the type name needs a null check; the timestamps are primitives.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.start_timestamp = start_timestamp;
      this.end_timestamp = end_timestamp;
    }

    public String __typename() {
      return this.__typename;
    }

    public int start_timestamp() {
      return this.start_timestamp;
    }

    public int end_timestamp() {
      return this.end_timestamp;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Written in array order so the output keys match what the Mapper reads.
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], start_timestamp);
          writer.writeInt($responseFields[2], end_timestamp);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Service_hour{"
          + "__typename=" + __typename + ", "
          + "start_timestamp=" + start_timestamp + ", "
          + "end_timestamp=" + end_timestamp
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Service_hour) {
        Service_hour that = (Service_hour) o;
        // Exact field match, as in the slot classes; intervals that only overlap are not equal.
        return (this.__typename.equals(that.__typename))
         && (this.start_timestamp == that.start_timestamp)
         && (this.end_timestamp == that.end_timestamp);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Same multiply-then-XOR chain over the three fields as in Available1.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= start_timestamp;
        h *= 1000003;
        h ^= end_timestamp;
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Service_hour> {
      @Override
      public Service_hour map(ResponseReader reader) {
        // Reads the three fields in index order and builds the interval; a missing required value
        // fails here.
        final String __typename = reader.readString($responseFields[0]);
        final int start_timestamp = reader.readInt($responseFields[1]);
        final int end_timestamp = reader.readInt($responseFields[2]);
        return new Service_hour(__typename, start_timestamp, end_timestamp);
      }
    }
  }

  /**
   * One open time slot for a single resource, read from the resources[].available list. The
   * group-level slot list uses Available1 instead.
   */
  public static class Available {
    /**
     * Same three required fields as Available1, at the same indexes.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("start_timestamp", "start_timestamp", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("end_timestamp", "end_timestamp", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final int start_timestamp;

    final int end_timestamp;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Available(String __typename, int start_timestamp, int end_timestamp) {
      // Only the type name is checked; the timestamps are primitives.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.start_timestamp = start_timestamp;
      this.end_timestamp = end_timestamp;
    }

    public String __typename() {
      return this.__typename;
    }

    public int start_timestamp() {
      return this.start_timestamp;
    }

    public int end_timestamp() {
      return this.end_timestamp;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes fields in array order so a round trip through the Mapper gives an equal object.
          writer.writeString($responseFields[0], __typename);
          writer.writeInt($responseFields[1], start_timestamp);
          writer.writeInt($responseFields[2], end_timestamp);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Available{"
          + "__typename=" + __typename + ", "
          + "start_timestamp=" + start_timestamp + ", "
          + "end_timestamp=" + end_timestamp
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Available) {
        Available that = (Available) o;
        // Exact match on type name and both timestamps.
        return (this.__typename.equals(that.__typename))
         && (this.start_timestamp == that.start_timestamp)
         && (this.end_timestamp == that.end_timestamp);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Same hash chain as the other slot classes; equal slots give equal hashes.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= start_timestamp;
        h *= 1000003;
        h ^= end_timestamp;
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Available> {
      @Override
      public Available map(ResponseReader reader) {
        // Same reading order as the other slot mappers.
        final String __typename = reader.readString($responseFields[0]);
        final int start_timestamp = reader.readInt($responseFields[1]);
        final int end_timestamp = reader.readInt($responseFields[2]);
        return new Available(__typename, start_timestamp, end_timestamp);
      }
    }
  }

  /**
   * Holds the resource object of one entry. Its only own field is the type name; everything else
   * sits in Fragments, built from the ResourceFragment selection.
   */
  public static class Resource1 {
    /**
     * Only index 0 is used by marshaller() and Mapper.map; the fragment has its own field array
     * inside Fragments.Mapper.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    private final Fragments fragments;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Resource1(String __typename, Fragments fragments) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      // A Resource1 always carries a fragment wrapper, so fragments() never returns null on an
      // instance that was built.
      this.fragments = Utils.checkNotNull(fragments, "fragments == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public Fragments fragments() {
      return this.fragments;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The fragment's fields are written into the same writer rather than as a nested object,
          // because the spread places the fragment's fields at the same level as __typename.
          fragments.marshaller().marshal(writer);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Resource1{"
          + "__typename=" + __typename + ", "
          + "fragments=" + fragments
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Resource1) {
        Resource1 that = (Resource1) o;
        return (this.__typename.equals(that.__typename))
         && (this.fragments.equals(that.fragments));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= fragments.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Resource1> {
      /**
       * Built once per Resource1.Mapper and reused for every resource it maps.
       */
      final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

      @Override
      public Resource1 map(ResponseReader reader) {
        // The type name is read first. Then the same reader is passed on to the fragment mapper,
        // because the fragment's fields live on the same JSON object and not under a separate key.
        final String __typename = reader.readString($responseFields[0]);
        final Fragments fragments = fragmentsFieldMapper.map(reader);
        return new Resource1(__typename, fragments);
      }
    }

    /**
     * Groups the fragment spreads selected on resource; here the only one is ResourceFragment.
     */
    public static class Fragments {
      final ResourceFragment resourceFragment;

      private transient volatile String $toString;

      private transient volatile int $hashCode;

      private transient volatile boolean $hashCodeMemoized;

      public Fragments(ResourceFragment resourceFragment) {
        // The fragment is required, so a reply where the fragment could not be read makes
        // construction fail instead of leaving a null field.
        this.resourceFragment = Utils.checkNotNull(resourceFragment, "resourceFragment == null");
      }

      public ResourceFragment resourceFragment() {
        return this.resourceFragment;
      }

      public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
          @Override
          public void marshal(ResponseWriter writer) {
            // Asks the fragment for its own marshaller and lets writeFragment write its fields
            // into the enclosing object.
            final ResponseFieldMarshaller $fragmentMarshaller = resourceFragment.marshaller();
            writer.writeFragment($fragmentMarshaller);
          }
        };
      }

      @Override
      public String toString() {
        if ($toString == null) {
          $toString = "Fragments{"
            + "resourceFragment=" + resourceFragment
            + "}";
        }
        return $toString;
      }

      @Override
      public boolean equals(Object o) {
        if (o == this) {
          return true;
        }
        if (o instanceof Fragments) {
          Fragments that = (Fragments) o;
          // Equality is handed over entirely to ResourceFragment.equals, since the wrapper holds
          // nothing else.
          return (this.resourceFragment.equals(that.resourceFragment));
        }
        return false;
      }

      @Override
      public int hashCode() {
        if (!$hashCodeMemoized) {
          // With one field the hash is 1000003 ^ resourceFragment.hashCode().
          int h = 1;
          h *= 1000003;
          h ^= resourceFragment.hashCode();
          $hashCode = h;
          $hashCodeMemoized = true;
        }
        return $hashCode;
      }

      public static final class Mapper implements ResponseFieldMapper<Fragments> {
        /**
         * The fragment read is keyed on __typename with no conditions, so the library reads the
         * fragment for whatever type name the object reports.
         */
        final static ResponseField[] $responseFields = {
          ResponseField.forFragment("__typename", "__typename", Collections.<ResponseField.Condition>emptyList())
        };

        /**
         * One ResourceFragment mapper reused for every fragment this Fragments mapper reads.
         */
        final ResourceFragment.Mapper resourceFragmentFieldMapper = new ResourceFragment.Mapper() ;

        @Override
        public Fragments map(ResponseReader reader) {
          // readFragment hands the same object's reader to the callback, which maps the fragment's
          // fields. If the library yields no fragment, the constructor call below rejects the
          // null.
          final ResourceFragment resourceFragment = reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<ResourceFragment>() {
            @Override
            public ResourceFragment read(ResponseReader reader) {
              return resourceFragmentFieldMapper.map(reader);
            }
          });

          return new Fragments(resourceFragment);
        }
      }
    }
  }

  /**
   * One entry in a group's resources list: the resource itself plus three interval lists, for open
   * slots, service hours and bookings.
   */
  public static class Resource {
    /**
     * All five fields are marked non-null. Index 1 is a nested object and indexes 2 to 4 are
     * lists, so the reply must supply every list, even an empty one.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("resource", "resource", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("available", "available", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("service_hours", "service_hours", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("booked", "booked", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final Resource1 resource;

    final List<Available> available;

    final List<Service_hour> service_hours;

    final List<Booked> booked;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Resource(String __typename, Resource1 resource,
        List<Available> available, List<Service_hour> service_hours,
        List<Booked> booked) {
      // Each reference is checked. Empty lists are accepted, so a resource with no open slots or
      // no bookings is still a valid entry.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.resource = Utils.checkNotNull(resource, "resource == null");
      // The lists are stored as passed in with no copy, so the caller must not change them later.
      this.available = Utils.checkNotNull(available, "available == null");
      this.service_hours = Utils.checkNotNull(service_hours, "service_hours == null");
      this.booked = Utils.checkNotNull(booked, "booked == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public Resource1 resource() {
      return this.resource;
    }

    public List<Available> available() {
      return this.available;
    }

    public List<Service_hour> service_hours() {
      return this.service_hours;
    }

    public List<Booked> booked() {
      return this.booked;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The nested resource is written under its own key by handing the writer Resource1's
          // marshaller.
          writer.writeObject($responseFields[1], resource.marshaller());
          // Each list writer walks its items in list order and writes each one through that item's
          // own marshaller, so the JSON array keeps the Java order.
          writer.writeList($responseFields[2], available, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              // The raw list handed to the callback is the same list passed to writeList, so the
              // cast to the element type holds.
              for (Available item : (List<Available>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
          writer.writeList($responseFields[3], service_hours, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Service_hour item : (List<Service_hour>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
          writer.writeList($responseFields[4], booked, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Booked item : (List<Booked>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Resource{"
          + "__typename=" + __typename + ", "
          + "resource=" + resource + ", "
          + "available=" + available + ", "
          + "service_hours=" + service_hours + ", "
          + "booked=" + booked
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Resource) {
        Resource that = (Resource) o;
        // Compares the nested resource and all three lists with List.equals. Lists with the same
        // items in a different order are not equal.
        return (this.__typename.equals(that.__typename))
         && (this.resource.equals(that.resource))
         && (this.available.equals(that.available))
         && (this.service_hours.equals(that.service_hours))
         && (this.booked.equals(that.booked));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // The three lists go in through List.hashCode, which depends on order, matching the
        // order-sensitive equals above.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= resource.hashCode();
        h *= 1000003;
        h ^= available.hashCode();
        h *= 1000003;
        h ^= service_hours.hashCode();
        h *= 1000003;
        h ^= booked.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Resource> {
      /**
       * The four child mappers are created once per Resource.Mapper and shared across every list
       * item it reads.
       */
      final Resource1.Mapper resource1FieldMapper = new Resource1.Mapper();

      final Available.Mapper availableFieldMapper = new Available.Mapper();

      final Service_hour.Mapper service_hourFieldMapper = new Service_hour.Mapper();

      final Booked.Mapper bookedFieldMapper = new Booked.Mapper();

      @Override
      public Resource map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The nested object is read through an ObjectReader callback that hands its reader to the
        // Resource1 mapper.
        final Resource1 resource = reader.readObject($responseFields[1], new ResponseReader.ObjectReader<Resource1>() {
          @Override
          public Resource1 read(ResponseReader reader) {
            return resource1FieldMapper.map(reader);
          }
        });
        // readList calls the ListReader once for each array element. Each element is then read as
        // an object and mapped by the shared Available mapper, giving a list in reply order.
        final List<Available> available = reader.readList($responseFields[2], new ResponseReader.ListReader<Available>() {
          @Override
          public Available read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Available>() {
              @Override
              public Available read(ResponseReader reader) {
                return availableFieldMapper.map(reader);
              }
            });
          }
        });
        // Same per-element pattern as the available list, but for service-hours intervals.
        final List<Service_hour> service_hours = reader.readList($responseFields[3], new ResponseReader.ListReader<Service_hour>() {
          @Override
          public Service_hour read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Service_hour>() {
              @Override
              public Service_hour read(ResponseReader reader) {
                return service_hourFieldMapper.map(reader);
              }
            });
          }
        });
        // Same per-element pattern again, for booked intervals, whose name fields may come back
        // null.
        final List<Booked> booked = reader.readList($responseFields[4], new ResponseReader.ListReader<Booked>() {
          @Override
          public Booked read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Booked>() {
              @Override
              public Booked read(ResponseReader reader) {
                return bookedFieldMapper.map(reader);
              }
            });
          }
        });
        // The constructor rejects any list the reader returned as null, so a reply missing one of
        // the three arrays fails here.
        return new Resource(__typename, resource, available, service_hours, booked);
      }
    }
  }

  /**
   * One named group in the reply, holding the resources in that group and a group-level list of
   * open slots.
   */
  public static class ResourceAvailabilityGroup {
    /**
     * All four fields are non-null: the type name, the group name, a list of Resource entries and
     * a list of Available1 slots.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("resources", "resources", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("available", "available", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String name;

    final List<Resource> resources;

    final List<Available1> available;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public ResourceAvailabilityGroup(String __typename, String name,
        List<Resource> resources, List<Available1> available) {
      // Name and both lists are required. An empty resources list is still accepted, so a group
      // can have no resources.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.resources = Utils.checkNotNull(resources, "resources == null");
      this.available = Utils.checkNotNull(available, "available == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String name() {
      return this.name;
    }

    public List<Resource> resources() {
      return this.resources;
    }

    public List<Available1> available() {
      return this.available;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], name);
          // Resources are written first, then slots, following index order. Each item is written
          // through its own marshaller.
          writer.writeList($responseFields[2], resources, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Resource item : (List<Resource>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
          writer.writeList($responseFields[3], available, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Available1 item : (List<Available1>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "ResourceAvailabilityGroup{"
          + "__typename=" + __typename + ", "
          + "name=" + name + ", "
          + "resources=" + resources + ", "
          + "available=" + available
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof ResourceAvailabilityGroup) {
        ResourceAvailabilityGroup that = (ResourceAvailabilityGroup) o;
        // The group name and both lists must match; List.equals makes item order part of equality.
        return (this.__typename.equals(that.__typename))
         && (this.name.equals(that.name))
         && (this.resources.equals(that.resources))
         && (this.available.equals(that.available));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Same multiply-then-XOR chain as the other value classes, applied over the type name,
        // name and the two list hashes.
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= resources.hashCode();
        h *= 1000003;
        h ^= available.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<ResourceAvailabilityGroup> {
      /**
       * Created once per ResourceAvailabilityGroup.Mapper, so the whole reply tree shares one
       * mapper per level.
       */
      final Resource.Mapper resourceFieldMapper = new Resource.Mapper();

      final Available1.Mapper available1FieldMapper = new Available1.Mapper();

      @Override
      public ResourceAvailabilityGroup map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String name = reader.readString($responseFields[1]);
        // Each array element becomes a Resource through the shared mapper, which in turn reads
        // that resource's nested object and three lists.
        final List<Resource> resources = reader.readList($responseFields[2], new ResponseReader.ListReader<Resource>() {
          @Override
          public Resource read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Resource>() {
              @Override
              public Resource read(ResponseReader reader) {
                return resourceFieldMapper.map(reader);
              }
            });
          }
        });
        // The group-level slots are read with the Available1 mapper, not the per-resource
        // Available mapper, even though both read the same three fields.
        final List<Available1> available = reader.readList($responseFields[3], new ResponseReader.ListReader<Available1>() {
          @Override
          public Available1 read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Available1>() {
              @Override
              public Available1 read(ResponseReader reader) {
                return available1FieldMapper.map(reader);
              }
            });
          }
        });
        // Nulls left by the reader for name or either list are rejected by the constructor.
        return new ResourceAvailabilityGroup(__typename, name, resources, available);
      }
    }
  }

  /**
   * Root of the parsed reply. It holds only the list of groups returned by the single top-level
   * field.
   */
  public static class Data implements Operation.Data {
    /**
     * Lists the top-level field's arguments in the same shape as the query text. Each variable
     * argument is a two-entry map with kind Variable and its variableName. admin_mode appears as
     * the literal false, matching QUERY_DOCUMENT.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forList("resourceAvailabilityGroups", "resourceAvailabilityGroups", new UnmodifiableMapBuilder<String, Object>(6)
        .put("organization_id", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "organization_id")
        .build())
        .put("admin_mode", false)
        .put("input", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "input")
        .build())
        .put("group_capacity", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "group_capacity")
        .build())
        .put("group_capacity_from", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "group_capacity_from")
        .build())
        .put("group_capacity_to", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "group_capacity_to")
        .build())
      .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    final List<ResourceAvailabilityGroup> resourceAvailabilityGroups;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(List<ResourceAvailabilityGroup> resourceAvailabilityGroups) {
      // The group list is required; an empty list is a normal result meaning no groups came back.
      this.resourceAvailabilityGroups = Utils.checkNotNull(resourceAvailabilityGroups, "resourceAvailabilityGroups == null");
    }

    public List<ResourceAvailabilityGroup> resourceAvailabilityGroups() {
      return this.resourceAvailabilityGroups;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes the groups in list order, each through its own marshaller, so a Data object can
          // be turned back into the reply's shape.
          writer.writeList($responseFields[0], resourceAvailabilityGroups, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (ResourceAvailabilityGroup item : (List<ResourceAvailabilityGroup>) items) {
                listItemWriter.writeObject(item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "resourceAvailabilityGroups=" + resourceAvailabilityGroups
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        // Two Data objects are equal when their group lists are equal item by item, in order.
        return (this.resourceAvailabilityGroups.equals(that.resourceAvailabilityGroups));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        // With one field the hash is 1000003 ^ resourceAvailabilityGroups.hashCode().
        h ^= resourceAvailabilityGroups.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * This mapper is the entry point returned by responseFieldMapper(); it owns the group
       * mapper, which owns the mappers below it.
       */
      final ResourceAvailabilityGroup.Mapper resourceAvailabilityGroupFieldMapper = new ResourceAvailabilityGroup.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // Each element of the top-level array is read as an object and mapped into a group. That
        // walks the whole tree, down to every interval and resource fragment.
        final List<ResourceAvailabilityGroup> resourceAvailabilityGroups = reader.readList($responseFields[0], new ResponseReader.ListReader<ResourceAvailabilityGroup>() {
          @Override
          public ResourceAvailabilityGroup read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<ResourceAvailabilityGroup>() {
              @Override
              public ResourceAvailabilityGroup read(ResponseReader reader) {
                return resourceAvailabilityGroupFieldMapper.map(reader);
              }
            });
          }
        });
        // A reply with no resourceAvailabilityGroups list fails in the constructor's null check.
        return new Data(resourceAvailabilityGroups);
      }
    }
  }

  /**
   * Holds the values of the five query variables and gives them to the library in two forms: a map
   * for valueMap() and a marshaller for writing the variables JSON.
   */
  public static final class Variables extends Operation.Variables {
    /**
     * Kept in insertion order, so the map lists organization_id, input and then whichever capacity
     * filters were given, in that order. It is transient, so Java serialization leaves it out.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    private final String organization_id;

    private final ResourceAvailabilityInput input;

    private final Input<Integer> group_capacity;

    private final Input<Integer> group_capacity_from;

    private final Input<Integer> group_capacity_to;

    /**
     * Package-private, and reached only through the query constructor, which has already
     * null-checked every argument.
     */
    Variables(String organization_id, ResourceAvailabilityInput input,
        Input<Integer> group_capacity, Input<Integer> group_capacity_from,
        Input<Integer> group_capacity_to) {
      this.organization_id = organization_id;
      this.input = input;
      this.group_capacity = group_capacity;
      this.group_capacity_from = group_capacity_from;
      this.group_capacity_to = group_capacity_to;
      // The two required values always go into the map. The optional ones go in only when defined,
      // so never calling a capacity setter leaves that key out entirely.
      this.valueMap.put("organization_id", organization_id);
      this.valueMap.put("input", input);
      // defined is also true for an explicit null. For example, Builder.group_capacity(null) goes
      // through Input.fromNullable, which gives a defined Input with a null value, so the key is
      // put with null and the server gets an explicit null rather than no argument.
      if (group_capacity.defined) {
        this.valueMap.put("group_capacity", group_capacity.value);
      }

      if (group_capacity_from.defined) {
        this.valueMap.put("group_capacity_from", group_capacity_from.value);
      }

      if (group_capacity_to.defined) {
        this.valueMap.put("group_capacity_to", group_capacity_to.value);
      }

    }

    public String organization_id() {
      return organization_id;
    }

    public ResourceAvailabilityInput input() {
      return input;
    }

    public Input<Integer> group_capacity() {
      return group_capacity;
    }

    public Input<Integer> group_capacity_from() {
      return group_capacity_from;
    }

    public Input<Integer> group_capacity_to() {
      return group_capacity_to;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Hands out a read-only view of the map. Nothing changes the map after the constructor, so
      // the view always shows the constructor's values.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // The ID is written through the ID custom type, so the scalar adapters passed to
          // composeRequestBody decide how it is encoded.
          writer.writeCustom("organization_id", CustomType.ID, organization_id);
          // The input object writes its own fields through its marshaller, nested under the input
          // key.
          writer.writeObject("input", input.marshaller());
          // These checks match the ones in the constructor, so the written variables always hold
          // the same keys as valueMap. A defined Input with a null value is written as null.
          if (group_capacity.defined) {
            writer.writeInt("group_capacity", group_capacity.value);
          }
          if (group_capacity_from.defined) {
            writer.writeInt("group_capacity_from", group_capacity_from.value);
          }
          if (group_capacity_to.defined) {
            writer.writeInt("group_capacity_to", group_capacity_to.value);
          }
        }
      };
    }
  }

  /**
   * Builder for {@link ResourceAvailabilityGroupQuery}.
   */
  public static final class Builder {
    /**
     * Required; build() rejects it if it is still null.
     */
    private String organization_id;

    /**
     * Required as well; build() checks it alongside organization_id.
     */
    private ResourceAvailabilityInput input;

    /**
     * Each capacity filter starts absent, so a built query leaves it out unless one of the setters
     * below is called.
     */
    private Input<Integer> group_capacity = Input.absent();

    private Input<Integer> group_capacity_from = Input.absent();

    private Input<Integer> group_capacity_to = Input.absent();

    Builder() {
    }

    public Builder organization_id(String organization_id) {
      this.organization_id = organization_id;
      return this;
    }

    public Builder input(ResourceAvailabilityInput input) {
      this.input = input;
      return this;
    }

    /**
     * Wraps the value with Input.fromNullable, so passing null here sends an explicit null, which
     * is different from never calling the setter.
     */
    public Builder group_capacity(Integer group_capacity) {
      this.group_capacity = Input.fromNullable(group_capacity);
      return this;
    }

    public Builder group_capacity_from(Integer group_capacity_from) {
      this.group_capacity_from = Input.fromNullable(group_capacity_from);
      return this;
    }

    public Builder group_capacity_to(Integer group_capacity_to) {
      this.group_capacity_to = Input.fromNullable(group_capacity_to);
      return this;
    }

    /**
     * Lets a caller pass a ready-made Input, such as Input.absent(), to clear a filter set
     * earlier; the Input itself must not be null.
     */
    public Builder group_capacityInput(Input<Integer> group_capacity) {
      this.group_capacity = Utils.checkNotNull(group_capacity, "group_capacity == null");
      return this;
    }

    /**
     * Same as group_capacityInput, for the lower capacity bound.
     */
    public Builder group_capacity_fromInput(Input<Integer> group_capacity_from) {
      this.group_capacity_from = Utils.checkNotNull(group_capacity_from, "group_capacity_from == null");
      return this;
    }

    /**
     * Same as group_capacityInput, for the upper capacity bound.
     */
    public Builder group_capacity_toInput(Input<Integer> group_capacity_to) {
      this.group_capacity_to = Utils.checkNotNull(group_capacity_to, "group_capacity_to == null");
      return this;
    }

    /**
     * Checks the two required values here so a missing one is reported at build time. The capacity
     * fields are never null here, because the setters store either a fromNullable result or a
     * checked Input, and the constructor checks all five again.
     */
    public ResourceAvailabilityGroupQuery build() {
      Utils.checkNotNull(organization_id, "organization_id == null");
      Utils.checkNotNull(input, "input == null");
      return new ResourceAvailabilityGroupQuery(organization_id, input, group_capacity, group_capacity_from, group_capacity_to);
    }
  }
}
