/*
 * Describes one GraphQL query that fetches the resource filter options for an organization,
 * optionally narrowed by location and booking mode, and turns the JSON reply into immutable value
 * objects. A caller builds the query through Builder or the constructor, which packs the three
 * arguments into Variables. The library then calls composeRequestBody to send the minified
 * document with those variables, and parse to run the reply through Data.Mapper. Data.Mapper reads
 * the single resourceFilters object, and its Mapper hands each list item to the Filter_group,
 * Booking_group or Amenity mapper; Booking_group.Mapper in turn hands its nested object to
 * Resource_group.Mapper. Each value class keeps a static $responseFields table whose positions are
 * shared by its marshaller and its Mapper, so writing a value back out mirrors how it was read.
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

import prilatia.net.optixapp.type.BookingAsType;
import prilatia.net.optixapp.type.CustomType;

public final class ResourceFiltersQuery implements Query<ResourceFiltersQuery.Data, ResourceFiltersQuery.Data, ResourceFiltersQuery.Variables> {
  /**
   * Fixed identifier returned by operationId(); the library's request composer uses it when the
   * three-argument composeRequestBody is called with autoPersistQuery set to true.
   */
  public static final String OPERATION_ID = "4ad4e435977d70748a977243a1b5a976e6300a48de93ea9bb758e685a0e7cb79";

  /**
   * Minified once, when the class loads, and returned unchanged by queryDocument(). The field
   * names requested here must stay in step with the $responseFields tables below, because the
   * mappers read only the fields listed in those tables.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query ResourceFiltersQuery($organization_id: ID!, $location_id: ID, $booked_as: BookingAsType) {\n"
        + "  resourceFilters(organization_id: $organization_id, location_id: $location_id, booked_as: $booked_as) {\n"
        + "    __typename\n"
        + "    filter_groups {\n"
        + "      __typename\n"
        + "      resource_group_id\n"
        + "      name\n"
        + "    }\n"
        + "    booking_groups {\n"
        + "      __typename\n"
        + "      resource_group {\n"
        + "        __typename\n"
        + "        resource_group_id\n"
        + "        name\n"
        + "      }\n"
        + "      capacity\n"
        + "    }\n"
        + "    capacity\n"
        + "    price_hour\n"
        + "    min_booking_duration_sec\n"
        + "    max_booking_duration_sec\n"
        + "    booked_as\n"
        + "    is_bookable_outside_service_hours\n"
        + "    amenities {\n"
        + "      __typename\n"
        + "      amenity_id\n"
        + "      name\n"
        + "      description\n"
        + "      icon\n"
        + "    }\n"
        + "  }\n"
        + "}"
  );

  /**
   * A single shared instance returned by name(); the string it holds matches the operation name
   * declared at the top of QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "ResourceFiltersQuery";
    }
  };

  /**
   * Built once in the constructor and never replaced, so variables() returns the same object on
   * every call for a given query.
   */
  private final ResourceFiltersQuery.Variables variables;

  /**
   * A missing optional argument is expressed as Input.absent(), not as null, which is why the two
   * Input wrappers are null-checked along with the required organization id.
   */
  public ResourceFiltersQuery(String organization_id, Input<String> location_id,
      Input<BookingAsType> booked_as) {
    Utils.checkNotNull(organization_id, "organization_id == null");
    Utils.checkNotNull(location_id, "location_id == null");
    Utils.checkNotNull(booked_as, "booked_as == null");
    variables = new ResourceFiltersQuery.Variables(organization_id, location_id, booked_as);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  /**
   * Data serves as both the parsed type and the wrapped type here, so the parsed data is handed
   * back unchanged.
   */
  @Override
  public ResourceFiltersQuery.Data wrapData(ResourceFiltersQuery.Data data) {
    return data;
  }

  @Override
  public ResourceFiltersQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<ResourceFiltersQuery.Data> responseFieldMapper() {
    // A new mapper is made on each call; it holds only its child mappers, which keep no
    // per-response state.
    return new ResourceFiltersQuery.Data.Mapper();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<ResourceFiltersQuery.Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Both the BufferedSource and ByteString paths end here: the library parser reads the reply
    // and uses responseFieldMapper() to turn the data part into Data.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<ResourceFiltersQuery.Data> parse(ByteString byteString,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Copies the bytes into an okio Buffer so the ByteString overload can reuse the BufferedSource
    // path above.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<ResourceFiltersQuery.Data> parse(BufferedSource source) throws
      IOException {
    // Uses the default scalar adapters. The ID fields are read through CustomType.ID, so a caller
    // that registers its own ID adapter needs the overloads that take adapters.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<ResourceFiltersQuery.Data> parse(ByteString byteString) throws
      IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Sends the full query document and asks for no persisted-query handling; the three-argument
    // overload lets a caller choose both flags.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    // Same flags as the overload above, but with the default scalar adapters.
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQuery,
      boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQuery, withQueryDocument, scalarTypeAdapters);
  }

  /**
   * Root of the reply. It holds only the resourceFilters object, which is required, so a reply
   * without it fails the constructor's null check.
   */
  public static class Data implements Operation.Data {
    /**
     * Each argument is recorded as a variable reference (a map with kind Variable and the
     * variable's name), not a literal, so its value comes from the operation's variables. These
     * names must match the keys that Variables puts into its valueMap.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("resourceFilters", "resourceFilters", new UnmodifiableMapBuilder<String, Object>(3)
        .put("organization_id", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "organization_id")
        .build())
        .put("location_id", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "location_id")
        .build())
        .put("booked_as", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "booked_as")
        .build())
        .build(), false, Collections.<ResponseField.Condition>emptyList())
    };

    final ResourceFilters resourceFilters;

    /**
     * Filled on first use. Transient keeps it out of serialized state, and volatile lets other
     * threads see a value once it is written.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    /**
     * A separate flag is needed because zero is a valid computed hash, so $hashCode alone could
     * not mark "not yet computed".
     */
    private transient volatile boolean $hashCodeMemoized;

    public Data(ResourceFilters resourceFilters) {
      this.resourceFilters = Utils.checkNotNull(resourceFilters, "resourceFilters == null");
    }

    public ResourceFilters resourceFilters() {
      return this.resourceFilters;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes the nested object through its own marshaller, so the output keeps the shape
          // that Mapper reads.
          writer.writeObject($responseFields[0], resourceFilters.marshaller());
        }
      };
    }

    @Override
    public String toString() {
      // If two threads get here at the same moment, both build equal strings and either one can be
      // kept.
      if ($toString == null) {
        $toString = "Data{"
          + "resourceFilters=" + resourceFilters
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
        // Equality rests only on the single resourceFilters field, which the constructor has made
        // sure is non-null.
        return this.resourceFilters.equals(that.resourceFilters);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // With one field the hash is 1 * 1000003 XOR resourceFilters.hashCode(). For example, a
      // child hash of 5 gives 1000003 ^ 5 = 1000006.
      if (!$hashCodeMemoized) {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= resourceFilters.hashCode();
        $hashCode = h$;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Reads the root object; the work for the nested fields is done by the child mapper held in
     * the field below.
     */
    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused for each read, since it keeps no state between
       * replies.
       */
      final ResourceFilters.Mapper resourceFiltersFieldMapper = new ResourceFilters.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // readObject passes the callback a reader scoped to the resourceFilters object, and the
        // callback delegates to the child mapper.
        final ResourceFilters resourceFilters = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<ResourceFilters>() {
          @Override
          public ResourceFilters read(ResponseReader reader) {
            return resourceFiltersFieldMapper.map(reader);
          }
        });
        return new Data(resourceFilters);
      }
    }
  }

  /**
   * Filter options returned for one organization. Besides the nested group and amenity objects,
   * every scalar option such as capacity or price_hour is declared as a list and holds a list of
   * values. All ten fields are required, so a missing one fails the constructor.
   */
  public static class ResourceFilters {
    /**
     * Positions in this table are used by index in marshal and map, running from __typename at 0
     * to amenities at 9. Inserting a field means shifting every index used below.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("filter_groups", "filter_groups", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("booking_groups", "booking_groups", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("capacity", "capacity", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("price_hour", "price_hour", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("min_booking_duration_sec", "min_booking_duration_sec", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("max_booking_duration_sec", "max_booking_duration_sec", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("booked_as", "booked_as", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("is_bookable_outside_service_hours", "is_bookable_outside_service_hours", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("amenities", "amenities", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final List<Filter_group> filter_groups;

    final List<Booking_group> booking_groups;

    /**
     * A list of integers, separate from Booking_group.capacity, which is a single int per booking
     * group.
     */
    final List<Integer> capacity;

    final List<Double> price_hour;

    final List<Integer> min_booking_duration_sec;

    final List<Integer> max_booking_duration_sec;

    /**
     * Enum values made from their raw strings when read and turned back into strings with
     * rawValue() when written.
     */
    final List<BookingAsType> booked_as;

    final List<Boolean> is_bookable_outside_service_hours;

    final List<Amenity> amenities;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Each list must be non-null but may be empty. Elements are not checked here, only the list
     * references.
     */
    public ResourceFilters(String __typename, List<Filter_group> filter_groups,
        List<Booking_group> booking_groups, List<Integer> capacity,
        List<Double> price_hour, List<Integer> min_booking_duration_sec,
        List<Integer> max_booking_duration_sec, List<BookingAsType> booked_as,
        List<Boolean> is_bookable_outside_service_hours,
        List<Amenity> amenities) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.filter_groups = Utils.checkNotNull(filter_groups, "filter_groups == null");
      this.booking_groups = Utils.checkNotNull(booking_groups, "booking_groups == null");
      this.capacity = Utils.checkNotNull(capacity, "capacity == null");
      this.price_hour = Utils.checkNotNull(price_hour, "price_hour == null");
      this.min_booking_duration_sec = Utils.checkNotNull(min_booking_duration_sec, "min_booking_duration_sec == null");
      this.max_booking_duration_sec = Utils.checkNotNull(max_booking_duration_sec, "max_booking_duration_sec == null");
      this.booked_as = Utils.checkNotNull(booked_as, "booked_as == null");
      this.is_bookable_outside_service_hours = Utils.checkNotNull(is_bookable_outside_service_hours, "is_bookable_outside_service_hours == null");
      this.amenities = Utils.checkNotNull(amenities, "amenities == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public List<Filter_group> filter_groups() {
      return this.filter_groups;
    }

    public List<Booking_group> booking_groups() {
      return this.booking_groups;
    }

    public List<Integer> capacity() {
      return this.capacity;
    }

    public List<Double> price_hour() {
      return this.price_hour;
    }

    public List<Integer> min_booking_duration_sec() {
      return this.min_booking_duration_sec;
    }

    public List<Integer> max_booking_duration_sec() {
      return this.max_booking_duration_sec;
    }

    public List<BookingAsType> booked_as() {
      return this.booked_as;
    }

    public List<Boolean> is_bookable_outside_service_hours() {
      return this.is_bookable_outside_service_hours;
    }

    public List<Amenity> amenities() {
      return this.amenities;
    }

    /**
     * Writes the fields in table order. Object lists call each item's own marshaller, and scalar
     * lists write each element with the writer method for its type.
     */
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The cast of the raw items list matches the declared element type of filter_groups, the
          // list passed in as the value.
          writer.writeList($responseFields[1], filter_groups, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Filter_group $item : (List<Filter_group>) items) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
          // Same per-item pattern as filter_groups: each Booking_group writes itself, including
          // its nested resource group.
          writer.writeList($responseFields[2], booking_groups, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Booking_group $item : (List<Booking_group>) items) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
          // Each capacity value is written as an int list item, in the list's order.
          writer.writeList($responseFields[3], capacity, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Integer $item : (List<Integer>) items) {
                listItemWriter.writeInt($item);
              }
            }
          });
          // Prices are written as doubles, matching the readDouble used in Mapper.
          writer.writeList($responseFields[4], price_hour, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Double $item : (List<Double>) items) {
                listItemWriter.writeDouble($item);
              }
            }
          });
          writer.writeList($responseFields[5], min_booking_duration_sec, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Integer $item : (List<Integer>) items) {
                listItemWriter.writeInt($item);
              }
            }
          });
          writer.writeList($responseFields[6], max_booking_duration_sec, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Integer $item : (List<Integer>) items) {
                listItemWriter.writeInt($item);
              }
            }
          });
          writer.writeList($responseFields[7], booked_as, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (BookingAsType $item : (List<BookingAsType>) items) {
                // Each enum goes out in its raw string form, the same form that Mapper passes to
                // safeValueOf when reading.
                listItemWriter.writeString($item.rawValue());
              }
            }
          });
          // Booleans are written one by one, keeping their order in the list.
          writer.writeList($responseFields[8], is_bookable_outside_service_hours, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Boolean $item : (List<Boolean>) items) {
                listItemWriter.writeBoolean($item);
              }
            }
          });
          // The last field written, index 9, matching the last entry in the table.
          writer.writeList($responseFields[9], amenities, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Amenity $item : (List<Amenity>) items) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        // Lists appear in their own toString form, so the string grows with the number of items.
        $toString = "ResourceFilters{"
          + "__typename=" + __typename + ", "
          + "filter_groups=" + filter_groups + ", "
          + "booking_groups=" + booking_groups + ", "
          + "capacity=" + capacity + ", "
          + "price_hour=" + price_hour + ", "
          + "min_booking_duration_sec=" + min_booking_duration_sec + ", "
          + "max_booking_duration_sec=" + max_booking_duration_sec + ", "
          + "booked_as=" + booked_as + ", "
          + "is_bookable_outside_service_hours=" + is_bookable_outside_service_hours + ", "
          + "amenities=" + amenities
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof ResourceFilters) {
        ResourceFilters that = (ResourceFilters) o;
        // Compares all ten fields with List.equals, so element order matters: the same items in a
        // different order make the two objects unequal.
        return this.__typename.equals(that.__typename)
         && this.filter_groups.equals(that.filter_groups)
         && this.booking_groups.equals(that.booking_groups)
         && this.capacity.equals(that.capacity)
         && this.price_hour.equals(that.price_hour)
         && this.min_booking_duration_sec.equals(that.min_booking_duration_sec)
         && this.max_booking_duration_sec.equals(that.max_booking_duration_sec)
         && this.booked_as.equals(that.booked_as)
         && this.is_bookable_outside_service_hours.equals(that.is_bookable_outside_service_hours)
         && this.amenities.equals(that.amenities);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Folds the fields in declaration order: start at 1, then for each field multiply by 1000003
      // and XOR in that field's hash. The first step gives 1000003 ^ __typename.hashCode(). Int
      // overflow along the way wraps around, as Java defines.
      if (!$hashCodeMemoized) {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= __typename.hashCode();
        h$ *= 1000003;
        h$ ^= filter_groups.hashCode();
        h$ *= 1000003;
        h$ ^= booking_groups.hashCode();
        h$ *= 1000003;
        h$ ^= capacity.hashCode();
        h$ *= 1000003;
        h$ ^= price_hour.hashCode();
        h$ *= 1000003;
        h$ ^= min_booking_duration_sec.hashCode();
        h$ *= 1000003;
        h$ ^= max_booking_duration_sec.hashCode();
        h$ *= 1000003;
        h$ ^= booked_as.hashCode();
        h$ *= 1000003;
        h$ ^= is_bookable_outside_service_hours.hashCode();
        h$ *= 1000003;
        h$ ^= amenities.hashCode();
        $hashCode = h$;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Holds one child mapper per nested object type, and each one is reused for every item of its
     * list.
     */
    public static final class Mapper implements ResponseFieldMapper<ResourceFilters> {
      final Filter_group.Mapper filter_groupFieldMapper = new Filter_group.Mapper();

      final Booking_group.Mapper booking_groupFieldMapper = new Booking_group.Mapper();

      final Amenity.Mapper amenityFieldMapper = new Amenity.Mapper();

      @Override
      public ResourceFilters map(ResponseReader reader) {
        // Reads follow table order. Each readList callback runs once per element of the JSON array
        // and returns that element's value.
        final String __typename = reader.readString($responseFields[0]);
        final List<Filter_group> filter_groups = reader.readList($responseFields[1], new ResponseReader.ListReader<Filter_group>() {
          @Override
          public Filter_group read(ResponseReader.ListItemReader listItemReader) {
            // Each list element is an object, so the item reader opens it and the shared
            // Filter_group mapper fills it.
            return listItemReader.readObject(new ResponseReader.ObjectReader<Filter_group>() {
              @Override
              public Filter_group read(ResponseReader reader) {
                return filter_groupFieldMapper.map(reader);
              }
            });
          }
        });
        final List<Booking_group> booking_groups = reader.readList($responseFields[2], new ResponseReader.ListReader<Booking_group>() {
          @Override
          public Booking_group read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Booking_group>() {
              @Override
              public Booking_group read(ResponseReader reader) {
                return booking_groupFieldMapper.map(reader);
              }
            });
          }
        });
        // Plain int items, with no nested reader needed.
        final List<Integer> capacity = reader.readList($responseFields[3], new ResponseReader.ListReader<Integer>() {
          @Override
          public Integer read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readInt();
          }
        });
        final List<Double> price_hour = reader.readList($responseFields[4], new ResponseReader.ListReader<Double>() {
          @Override
          public Double read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readDouble();
          }
        });
        final List<Integer> min_booking_duration_sec = reader.readList($responseFields[5], new ResponseReader.ListReader<Integer>() {
          @Override
          public Integer read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readInt();
          }
        });
        final List<Integer> max_booking_duration_sec = reader.readList($responseFields[6], new ResponseReader.ListReader<Integer>() {
          @Override
          public Integer read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readInt();
          }
        });
        final List<BookingAsType> booked_as = reader.readList($responseFields[7], new ResponseReader.ListReader<BookingAsType>() {
          @Override
          public BookingAsType read(ResponseReader.ListItemReader listItemReader) {
            // Each raw string goes through BookingAsType.safeValueOf before it is stored in the
            // list.
            return BookingAsType.safeValueOf(listItemReader.readString());
          }
        });
        final List<Boolean> is_bookable_outside_service_hours = reader.readList($responseFields[8], new ResponseReader.ListReader<Boolean>() {
          @Override
          public Boolean read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readBoolean();
          }
        });
        // The last list read. Its items map through the shared Amenity mapper, in the same way as
        // the group lists above.
        final List<Amenity> amenities = reader.readList($responseFields[9], new ResponseReader.ListReader<Amenity>() {
          @Override
          public Amenity read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Amenity>() {
              @Override
              public Amenity read(ResponseReader reader) {
                return amenityFieldMapper.map(reader);
              }
            });
          }
        });
        // Arguments are passed in table order; the constructor then null-checks every list.
        return new ResourceFilters(__typename, filter_groups, booking_groups, capacity, price_hour, min_booking_duration_sec, max_booking_duration_sec, booked_as, is_bookable_outside_service_hours, amenities);
      }
    }
  }

  /**
   * A resource group offered as a filter. Its id is read as the ID custom type and stored as a
   * String. It has the same three fields as Resource_group but is a separate class.
   */
  public static class Filter_group {
    /**
     * Index 1 is a custom-type entry, which is why marshal and map cast it to CustomTypeField.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("resource_group_id", "resource_group_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String resource_group_id;

    final String name;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Filter_group(String __typename, String resource_group_id,
        String name) {
      // All three fields are required; any null passed in throws before the object exists.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.resource_group_id = Utils.checkNotNull(resource_group_id, "resource_group_id == null");
      this.name = Utils.checkNotNull(name, "name == null");
    }

    public String __typename() {
      return this.__typename;
    }

    /**
     * Resource group id
     */
    public String resource_group_id() {
      return this.resource_group_id;
    }

    /**
     * Resource group name
     */
    public String name() {
      return this.name;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The cast matches the forCustomType entry at index 1, so the ID is written through the
          // custom scalar path rather than as a plain string.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], resource_group_id);
          writer.writeString($responseFields[2], name);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        // Computed once and cached, like the string in every other value class here.
        $toString = "Filter_group{"
          + "__typename=" + __typename + ", "
          + "resource_group_id=" + resource_group_id + ", "
          + "name=" + name
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Filter_group) {
        Filter_group that = (Filter_group) o;
        // All three strings are non-null by construction, so equals can be called on them
        // directly.
        return this.__typename.equals(that.__typename)
         && this.resource_group_id.equals(that.resource_group_id)
         && this.name.equals(that.name);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        // Same fold as in ResourceFilters, here over three strings.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= __typename.hashCode();
        h$ *= 1000003;
        h$ ^= resource_group_id.hashCode();
        h$ *= 1000003;
        h$ ^= name.hashCode();
        $hashCode = h$;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Needs no child mappers because every field is a scalar.
     */
    public static final class Mapper implements ResponseFieldMapper<Filter_group> {
      @Override
      public Filter_group map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // readCustomType converts through the adapter registered for CustomType.ID, and the result
        // is assigned as a String.
        final String resource_group_id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String name = reader.readString($responseFields[2]);
        return new Filter_group(__typename, resource_group_id, name);
      }
    }
  }

  /**
   * Pairs a nested resource group with a single int capacity. Because capacity is a primitive, it
   * skips the null check and is compared with ==.
   */
  public static class Booking_group {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("resource_group", "resource_group", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forInt("capacity", "capacity", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final Resource_group resource_group;

    final int capacity;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Booking_group(String __typename, Resource_group resource_group,
        int capacity) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.resource_group = Utils.checkNotNull(resource_group, "resource_group == null");
      // Stored as given; a primitive cannot hold null, so no check is needed.
      this.capacity = capacity;
    }

    public String __typename() {
      return this.__typename;
    }

    public Resource_group resource_group() {
      return this.resource_group;
    }

    public int capacity() {
      return this.capacity;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The nested group is written through its own marshaller, matching the readObject in
          // Mapper.
          writer.writeObject($responseFields[1], resource_group.marshaller());
          writer.writeInt($responseFields[2], capacity);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Booking_group{"
          + "__typename=" + __typename + ", "
          + "resource_group=" + resource_group + ", "
          + "capacity=" + capacity
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Booking_group) {
        Booking_group that = (Booking_group) o;
        return this.__typename.equals(that.__typename)
         && this.resource_group.equals(that.resource_group)
         && this.capacity == that.capacity;
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= __typename.hashCode();
        h$ *= 1000003;
        h$ ^= resource_group.hashCode();
        h$ *= 1000003;
        // The int capacity is XORed in as its own value rather than through a hashCode call. For
        // example, a capacity of 4 flips the low bits of h after the multiply.
        h$ ^= capacity;
        $hashCode = h$;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Booking_group> {
      /**
       * Reused for each booking group's nested object.
       */
      final Resource_group.Mapper resource_groupFieldMapper = new Resource_group.Mapper();

      @Override
      public Booking_group map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final Resource_group resource_group = reader.readObject($responseFields[1], new ResponseReader.ObjectReader<Resource_group>() {
          @Override
          public Resource_group read(ResponseReader reader) {
            return resource_groupFieldMapper.map(reader);
          }
        });
        // Read last, matching index 2 in the table.
        final int capacity = reader.readInt($responseFields[2]);
        return new Booking_group(__typename, resource_group, capacity);
      }
    }
  }

  /**
   * The nested group inside a Booking_group; in this file only Booking_group.Mapper reads it.
   */
  public static class Resource_group {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("resource_group_id", "resource_group_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String resource_group_id;

    final String name;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Resource_group(String __typename, String resource_group_id,
        String name) {
      // Same three required fields as Filter_group, with the same null checks.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.resource_group_id = Utils.checkNotNull(resource_group_id, "resource_group_id == null");
      this.name = Utils.checkNotNull(name, "name == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String resource_group_id() {
      return this.resource_group_id;
    }

    public String name() {
      return this.name;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The ID goes through the custom-type writer, as in Filter_group.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], resource_group_id);
          writer.writeString($responseFields[2], name);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Resource_group{"
          + "__typename=" + __typename + ", "
          + "resource_group_id=" + resource_group_id + ", "
          + "name=" + name
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Resource_group) {
        Resource_group that = (Resource_group) o;
        // Field-by-field equality; the string fields cannot be null here.
        return this.__typename.equals(that.__typename)
         && this.resource_group_id.equals(that.resource_group_id)
         && this.name.equals(that.name);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= __typename.hashCode();
        h$ *= 1000003;
        h$ ^= resource_group_id.hashCode();
        h$ *= 1000003;
        h$ ^= name.hashCode();
        $hashCode = h$;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Reads the three scalar fields in table order.
     */
    public static final class Mapper implements ResponseFieldMapper<Resource_group> {
      @Override
      public Resource_group map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // Converted through the ID custom-type adapter, as in Filter_group.Mapper.
        final String resource_group_id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String name = reader.readString($responseFields[2]);
        return new Resource_group(__typename, resource_group_id, name);
      }
    }
  }

  /**
   * Only icon is optional: its table entry is marked nullable, the constructor skips its null
   * check, and equals and hashCode allow for null.
   */
  public static class Amenity {
    /**
     * Index 4 (icon) is the only entry here created with the optional flag set to true.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("amenity_id", "amenity_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("description", "description", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("icon", "icon", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String amenity_id;

    final String name;

    final String description;

    final String icon;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Amenity(String __typename, String amenity_id, String name,
        String description, String icon) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.amenity_id = Utils.checkNotNull(amenity_id, "amenity_id == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.description = Utils.checkNotNull(description, "description == null");
      // Stored without a check, so it may be null.
      this.icon = icon;
    }

    public String __typename() {
      return this.__typename;
    }

    public String amenity_id() {
      return this.amenity_id;
    }

    public String name() {
      return this.name;
    }

    public String description() {
      return this.description;
    }

    /**
     * May be null.
     */
    public String icon() {
      return this.icon;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], amenity_id);
          writer.writeString($responseFields[2], name);
          writer.writeString($responseFields[3], description);
          // Written even when null, so the output keeps the icon key.
          writer.writeString($responseFields[4], icon);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Amenity{"
          + "__typename=" + __typename + ", "
          + "amenity_id=" + amenity_id + ", "
          + "name=" + name + ", "
          + "description=" + description + ", "
          + "icon=" + icon
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Amenity) {
        Amenity that = (Amenity) o;
        // The icon comparison treats two nulls as equal and a null against a non-null as unequal.
        return this.__typename.equals(that.__typename)
         && this.amenity_id.equals(that.amenity_id)
         && this.name.equals(that.name)
         && this.description.equals(that.description)
         && ((this.icon == null) ? (that.icon == null) : this.icon.equals(that.icon));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= __typename.hashCode();
        h$ *= 1000003;
        h$ ^= amenity_id.hashCode();
        h$ *= 1000003;
        h$ ^= name.hashCode();
        h$ *= 1000003;
        h$ ^= description.hashCode();
        h$ *= 1000003;
        // A null icon contributes 0, so an Amenity without an icon hashes as if the icon's hash
        // were zero.
        h$ ^= (icon == null) ? 0 : icon.hashCode();
        $hashCode = h$;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Amenity> {
      @Override
      public Amenity map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String amenity_id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String name = reader.readString($responseFields[2]);
        final String description = reader.readString($responseFields[3]);
        // icon may come back null. The other four strings must be present, or the constructor
        // throws.
        final String icon = reader.readString($responseFields[4]);
        return new Amenity(__typename, amenity_id, name, description, icon);
      }
    }
  }

  /**
   * Holds the three query arguments in two forms: as typed accessors and as the name-to-value map
   * the library reads. The map is filled only in the constructor.
   */
  public static final class Variables extends Operation.Variables {
    /**
     * LinkedHashMap keeps insertion order, so organization_id always comes first, followed by
     * location_id and booked_as when they are present.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    private final String organization_id;

    private final Input<String> location_id;

    private final Input<BookingAsType> booked_as;

    Variables(String organization_id, Input<String> location_id, Input<BookingAsType> booked_as) {
      this.organization_id = organization_id;
      this.location_id = location_id;
      this.booked_as = booked_as;
      this.valueMap.put("organization_id", organization_id);
      // An absent input leaves its key out of the map, while a defined input whose value is null
      // adds the key with null. The marshaller below follows the same rule, so "not given" and
      // "explicitly null" stay distinct.
      if (location_id.defined) {
        this.valueMap.put("location_id", location_id.value);
      }
      if (booked_as.defined) {
        this.valueMap.put("booked_as", booked_as.value);
      }
    }

    public String organization_id() {
      return organization_id;
    }

    public Input<String> location_id() {
      return location_id;
    }

    public Input<BookingAsType> booked_as() {
      return booked_as;
    }

    @Override
    public Map<String, Object> valueMap() {
      // A read-only view over the live map: callers cannot change it, but it is not a copy.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Always written, as the ID custom type. The query constructor has already rejected a
          // null organization_id.
          writer.writeCustom("organization_id", CustomType.ID, organization_id);
          if (location_id.defined) {
            // Written only when defined; a defined input holding null is sent as an explicit null.
            writer.writeCustom("location_id", CustomType.ID, location_id.value != null ? location_id.value : null);
          }
          if (booked_as.defined) {
            // The enum is sent as its raw string, or as null when the input is defined without a
            // value.
            writer.writeString("booked_as", booked_as.value != null ? booked_as.value.rawValue() : null);
          }
        }
      };
    }
  }

  /**
   * Collects arguments for a query. Only organization_id is required, and build() checks it. The
   * two optional arguments start as absent, so they are left out unless set.
   */
  public static final class Builder {
    private String organization_id;

    private Input<String> location_id = Input.absent();

    private Input<BookingAsType> booked_as = Input.absent();

    Builder() {
    }

    public Builder organization_id(String organization_id) {
      this.organization_id = organization_id;
      return this;
    }

    public Builder location_id(String location_id) {
      // Input.fromNullable marks the input as defined even when given null, so calling this with
      // null sends an explicit null. To leave the argument out, don't call it at all.
      this.location_id = Input.fromNullable(location_id);
      return this;
    }

    public Builder booked_as(BookingAsType booked_as) {
      // Same rule as location_id: a null argument becomes a defined null, not an absent input.
      this.booked_as = Input.fromNullable(booked_as);
      return this;
    }

    /**
     * Accepts a prepared Input, for example Input.absent() to undo an earlier setter call. A null
     * wrapper is rejected at once.
     */
    public Builder location_idInput(Input<String> location_id) {
      this.location_id = Utils.checkNotNull(location_id, "location_id == null");
      return this;
    }

    public Builder booked_asInput(Input<BookingAsType> booked_as) {
      this.booked_as = Utils.checkNotNull(booked_as, "booked_as == null");
      return this;
    }

    public ResourceFiltersQuery build() {
      // Fails here if organization_id was never set or was set to null, before any query object is
      // created.
      Utils.checkNotNull(organization_id, "organization_id == null");
      return new ResourceFiltersQuery(organization_id, location_id, booked_as);
    }
  }
}
