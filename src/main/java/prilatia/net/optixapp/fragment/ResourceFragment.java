/*
 * Holds one resource record from a GraphQL response as an immutable value, with a required nested
 * Image and an optional list of Amenity objects, and converts it in both directions. Reading goes
 * through Mapper, which pulls each field from a ResponseReader using the descriptor at a fixed
 * index of $responseFields and hands nested objects to Image.Mapper and Amenity.Mapper. Writing
 * goes through marshaller(), which pushes the same fields to a ResponseWriter at the same indices.
 * Each of the three classes caches its toString text and hash code the first time they are asked
 * for.
 */
package prilatia.net.optixapp.fragment;

import com.apollographql.apollo.api.GraphqlFragment;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import prilatia.net.optixapp.type.BookingAsType;
import prilatia.net.optixapp.type.CustomType;

/**
 * Value type for the fields selected by FRAGMENT_DEFINITION; all data fields are final and set
 * once by the constructor, so the cached string and hash stay valid for the object's life.
 */
public class ResourceFragment implements GraphqlFragment {
  /**
   * GraphQL selection text for this fragment; every field named here has a matching descriptor in
   * $responseFields, and the nested image and amenities selections match the descriptors in Image
   * and Amenity.
   */
  public static final String FRAGMENT_DEFINITION = "fragment ResourceFragment on Resource {\n"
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
      + "}";

  static final ResponseField[] $responseFields = {
    ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forCustomType("resource_id", "resource_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forString("description", "description", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forBoolean("is_bookable", "is_bookable", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forBoolean("is_favorite", "is_favorite", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("capacity", "capacity", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forDouble("price_hour", "price_hour", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forDouble("price_day", "price_day", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("max_booking_duration_sec", "max_booking_duration_sec", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("min_booking_duration_sec", "min_booking_duration_sec", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("max_advance_booking_sec", "max_advance_booking_sec", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("min_advance_booking_sec", "min_advance_booking_sec", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("no_return_sec", "no_return_sec", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forBoolean("is_bookable_outside_service_hours", "is_bookable_outside_service_hours", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forBoolean("can_have_invitees", "can_have_invitees", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forBoolean("can_have_amenities", "can_have_amenities", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forBoolean("can_have_recurring_bookings", "can_have_recurring_bookings", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forObject("image", "image", null, false, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forList("amenities", "amenities", null, true, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forString("booked_as", "booked_as", null, false, Collections.<ResponseField.Condition>emptyList()),
    ResponseField.forInt("booking_group_id", "booking_group_id", null, true, Collections.<ResponseField.Condition>emptyList())
  };

  /**
   * Required; the constructor rejects null, so equals and hashCode call methods on it without a
   * null guard.
   */
  final @NotNull String __typename;

  /**
   * Read as the CustomType.ID custom scalar but held as a String.
   */
  final @NotNull String resource_id;

  final @Nullable String name;

  final @Nullable String description;

  final @Nullable Boolean is_bookable;

  final @Nullable Boolean is_favorite;

  final @Nullable Integer capacity;

  final @Nullable Double price_hour;

  final @Nullable Double price_day;

  final @Nullable Integer max_booking_duration_sec;

  final @Nullable Integer min_booking_duration_sec;

  final @Nullable Integer max_advance_booking_sec;

  final @Nullable Integer min_advance_booking_sec;

  final @Nullable Integer no_return_sec;

  final @Nullable Boolean is_bookable_outside_service_hours;

  final @Nullable Boolean can_have_invitees;

  final @Nullable Boolean can_have_amenities;

  final @Nullable Boolean can_have_recurring_bookings;

  /**
   * Required nested object; equals, hashCode and marshal use it directly, relying on the
   * constructor's null check.
   */
  final @NotNull Image image;

  /**
   * Optional; the constructor keeps the list reference it is given, and null stays null rather
   * than becoming an empty list.
   */
  final @Nullable List<Amenity> amenities;

  /**
   * Required even though marked deprecated; it is written back as its raw string value in marshal.
   */
  @Deprecated
  final @NotNull BookingAsType booked_as;

  @Deprecated
  final @Nullable Integer booking_group_id;

  /**
   * Built on the first toString call; null means not built yet.
   */
  private transient volatile String $toString;

  /**
   * Cached result of hashCode, valid only once $hashCodeMemoized is true.
   */
  private transient volatile int $hashCode;

  /**
   * Separate flag because a computed hash may legitimately be 0, so 0 in $hashCode cannot mean
   * "not yet computed".
   */
  private transient volatile boolean $hashCodeMemoized;

  /**
   * Takes every field in the same order as $responseFields; Mapper.map passes its arguments in
   * exactly this order, so adding a field means changing both signatures together.
   */
  public ResourceFragment(@NotNull String __typename, @NotNull String resource_id,
      @Nullable String name, @Nullable String description, @Nullable Boolean is_bookable,
      @Nullable Boolean is_favorite, @Nullable Integer capacity, @Nullable Double price_hour,
      @Nullable Double price_day, @Nullable Integer max_booking_duration_sec,
      @Nullable Integer min_booking_duration_sec, @Nullable Integer max_advance_booking_sec,
      @Nullable Integer min_advance_booking_sec, @Nullable Integer no_return_sec,
      @Nullable Boolean is_bookable_outside_service_hours, @Nullable Boolean can_have_invitees,
      @Nullable Boolean can_have_amenities, @Nullable Boolean can_have_recurring_bookings,
      @NotNull Image image, @Nullable List<Amenity> amenities,
      @Deprecated @NotNull BookingAsType booked_as, @Deprecated @Nullable Integer booking_group_id) {
    // Four arguments are checked here, __typename, resource_id, image and booked_as, and
    // construction fails with the given message if any is null.
    this.__typename = Utils.checkNotNull(__typename, "__typename == null");
    this.resource_id = Utils.checkNotNull(resource_id, "resource_id == null");
    // Every other field is optional and stored as is, including null.
    this.name = name;
    this.description = description;
    this.is_bookable = is_bookable;
    this.is_favorite = is_favorite;
    this.capacity = capacity;
    this.price_hour = price_hour;
    this.price_day = price_day;
    this.max_booking_duration_sec = max_booking_duration_sec;
    this.min_booking_duration_sec = min_booking_duration_sec;
    this.max_advance_booking_sec = max_advance_booking_sec;
    this.min_advance_booking_sec = min_advance_booking_sec;
    this.no_return_sec = no_return_sec;
    this.is_bookable_outside_service_hours = is_bookable_outside_service_hours;
    this.can_have_invitees = can_have_invitees;
    this.can_have_amenities = can_have_amenities;
    this.can_have_recurring_bookings = can_have_recurring_bookings;
    // Checked after the plain fields are assigned, but a null here still aborts construction, so
    // no half-built object escapes.
    this.image = Utils.checkNotNull(image, "image == null");
    this.amenities = amenities;
    this.booked_as = Utils.checkNotNull(booked_as, "booked_as == null");
    this.booking_group_id = booking_group_id;
  }

  public @NotNull String __typename() {
    return this.__typename;
  }

  public @NotNull String resource_id() {
    return this.resource_id;
  }

  /**
   * Resource name
   */
  public @Nullable String name() {
    return this.name;
  }

  public @Nullable String description() {
    return this.description;
  }

  public @Nullable Boolean is_bookable() {
    return this.is_bookable;
  }

  public @Nullable Boolean is_favorite() {
    return this.is_favorite;
  }

  public @Nullable Integer capacity() {
    return this.capacity;
  }

  public @Nullable Double price_hour() {
    return this.price_hour;
  }

  public @Nullable Double price_day() {
    return this.price_day;
  }

  public @Nullable Integer max_booking_duration_sec() {
    return this.max_booking_duration_sec;
  }

  public @Nullable Integer min_booking_duration_sec() {
    return this.min_booking_duration_sec;
  }

  public @Nullable Integer max_advance_booking_sec() {
    return this.max_advance_booking_sec;
  }

  public @Nullable Integer min_advance_booking_sec() {
    return this.min_advance_booking_sec;
  }

  public @Nullable Integer no_return_sec() {
    return this.no_return_sec;
  }

  public @Nullable Boolean is_bookable_outside_service_hours() {
    return this.is_bookable_outside_service_hours;
  }

  public @Nullable Boolean can_have_invitees() {
    return this.can_have_invitees;
  }

  public @Nullable Boolean can_have_amenities() {
    return this.can_have_amenities;
  }

  public @Nullable Boolean can_have_recurring_bookings() {
    return this.can_have_recurring_bookings;
  }

  public @NotNull Image image() {
    return this.image;
  }

  /**
   * Returns the same list instance the constructor received, not a copy, and may be null.
   */
  public @Nullable List<Amenity> amenities() {
    return this.amenities;
  }

  /**
   * Enum value; its raw string form is what marshal writes out.
   */
  public @Deprecated @NotNull BookingAsType booked_as() {
    return this.booked_as;
  }

  public @Deprecated @Nullable Integer booking_group_id() {
    return this.booking_group_id;
  }

  /**
   * Each call builds a new anonymous marshaller that reads this object's fields when marshal runs.
   */
  public ResponseFieldMarshaller marshaller() {
    return new ResponseFieldMarshaller() {
      @Override
      public void marshal(ResponseWriter writer) {
        // Writes follow $responseFields index order, the same order map reads them in.
        writer.writeString($responseFields[0], __typename);
        // The cast is needed because the array is typed ResponseField while writeCustom wants the
        // CustomTypeField subtype that forCustomType created.
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], resource_id);
        writer.writeString($responseFields[2], name);
        writer.writeString($responseFields[3], description);
        writer.writeBoolean($responseFields[4], is_bookable);
        writer.writeBoolean($responseFields[5], is_favorite);
        writer.writeInt($responseFields[6], capacity);
        writer.writeDouble($responseFields[7], price_hour);
        writer.writeDouble($responseFields[8], price_day);
        writer.writeInt($responseFields[9], max_booking_duration_sec);
        writer.writeInt($responseFields[10], min_booking_duration_sec);
        writer.writeInt($responseFields[11], max_advance_booking_sec);
        writer.writeInt($responseFields[12], min_advance_booking_sec);
        writer.writeInt($responseFields[13], no_return_sec);
        writer.writeBoolean($responseFields[14], is_bookable_outside_service_hours);
        writer.writeBoolean($responseFields[15], can_have_invitees);
        writer.writeBoolean($responseFields[16], can_have_amenities);
        writer.writeBoolean($responseFields[17], can_have_recurring_bookings);
        // Writes the image as a nested object by delegating to Image's own marshaller, which
        // writes its ten fields under this entry.
        writer.writeObject($responseFields[18], image.marshaller());
        // The list writer receives the items and emits each one as a nested object; for example,
        // two amenities produce two nested objects, each with five fields.
        writer.writeList($responseFields[19], amenities, new ResponseWriter.ListWriter() {
          @Override
          public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
            // Items arrive untyped, so each is cast to Amenity before its marshaller is taken.
            for (Object item : items) {
              listItemWriter.writeObject(((Amenity) item).marshaller());
            }
          }
        });
        // The enum is sent as its raw string, matching how map reads booked_as back as a string.
        writer.writeString($responseFields[20], booked_as.rawValue());
        // Last descriptor, index 21; the array has 22 entries, indices 0 through 21.
        writer.writeInt($responseFields[21], booking_group_id);
      }
    };
  }

  /**
   * Builds the text once and returns the cached string afterwards; nested image and amenities
   * print through their own toString.
   */
  @Override
  public String toString() {
    // Two threads may both find null and both build the string; each builds the same text from the
    // same final fields, so either result is kept.
    if ($toString == null) {
      $toString = "ResourceFragment{"
        + "__typename=" + __typename + ", "
        + "resource_id=" + resource_id + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "is_bookable=" + is_bookable + ", "
        + "is_favorite=" + is_favorite + ", "
        + "capacity=" + capacity + ", "
        + "price_hour=" + price_hour + ", "
        + "price_day=" + price_day + ", "
        + "max_booking_duration_sec=" + max_booking_duration_sec + ", "
        + "min_booking_duration_sec=" + min_booking_duration_sec + ", "
        + "max_advance_booking_sec=" + max_advance_booking_sec + ", "
        + "min_advance_booking_sec=" + min_advance_booking_sec + ", "
        + "no_return_sec=" + no_return_sec + ", "
        + "is_bookable_outside_service_hours=" + is_bookable_outside_service_hours + ", "
        + "can_have_invitees=" + can_have_invitees + ", "
        + "can_have_amenities=" + can_have_amenities + ", "
        + "can_have_recurring_bookings=" + can_have_recurring_bookings + ", "
        + "image=" + image + ", "
        + "amenities=" + amenities + ", "
        + "booked_as=" + booked_as + ", "
        + "booking_group_id=" + booking_group_id
        + "}";
    }
    return $toString;
  }

  /**
   * Field-by-field value equality over all 22 fields.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // instanceof is false for null, so equals(null) falls through to false.
    if (o instanceof ResourceFragment) {
      ResourceFragment that = (ResourceFragment) o;
      // Required fields compare directly; optional ones treat two nulls as equal and null versus
      // non-null as unequal. Prices compare with Double.equals, so NaN equals NaN but 0.0 does not
      // equal -0.0. The amenities comparison uses List.equals, which depends on order: the same
      // two amenities in swapped order are unequal.
      return this.__typename.equals(that.__typename)
       && this.resource_id.equals(that.resource_id)
       && ((this.name == null) ? (that.name == null) : this.name.equals(that.name))
       && ((this.description == null) ? (that.description == null) : this.description.equals(that.description))
       && ((this.is_bookable == null) ? (that.is_bookable == null) : this.is_bookable.equals(that.is_bookable))
       && ((this.is_favorite == null) ? (that.is_favorite == null) : this.is_favorite.equals(that.is_favorite))
       && ((this.capacity == null) ? (that.capacity == null) : this.capacity.equals(that.capacity))
       && ((this.price_hour == null) ? (that.price_hour == null) : this.price_hour.equals(that.price_hour))
       && ((this.price_day == null) ? (that.price_day == null) : this.price_day.equals(that.price_day))
       && ((this.max_booking_duration_sec == null) ? (that.max_booking_duration_sec == null) : this.max_booking_duration_sec.equals(that.max_booking_duration_sec))
       && ((this.min_booking_duration_sec == null) ? (that.min_booking_duration_sec == null) : this.min_booking_duration_sec.equals(that.min_booking_duration_sec))
       && ((this.max_advance_booking_sec == null) ? (that.max_advance_booking_sec == null) : this.max_advance_booking_sec.equals(that.max_advance_booking_sec))
       && ((this.min_advance_booking_sec == null) ? (that.min_advance_booking_sec == null) : this.min_advance_booking_sec.equals(that.min_advance_booking_sec))
       && ((this.no_return_sec == null) ? (that.no_return_sec == null) : this.no_return_sec.equals(that.no_return_sec))
       && ((this.is_bookable_outside_service_hours == null) ? (that.is_bookable_outside_service_hours == null) : this.is_bookable_outside_service_hours.equals(that.is_bookable_outside_service_hours))
       && ((this.can_have_invitees == null) ? (that.can_have_invitees == null) : this.can_have_invitees.equals(that.can_have_invitees))
       && ((this.can_have_amenities == null) ? (that.can_have_amenities == null) : this.can_have_amenities.equals(that.can_have_amenities))
       && ((this.can_have_recurring_bookings == null) ? (that.can_have_recurring_bookings == null) : this.can_have_recurring_bookings.equals(that.can_have_recurring_bookings))
       && this.image.equals(that.image)
       && ((this.amenities == null) ? (that.amenities == null) : this.amenities.equals(that.amenities))
       && this.booked_as.equals(that.booked_as)
       && ((this.booking_group_id == null) ? (that.booking_group_id == null) : this.booking_group_id.equals(that.booking_group_id));
    }
    return false;
  }

  /**
   * Computes the hash once from the same fields equals compares and caches it, so equal objects
   * get equal hashes.
   */
  @Override
  public int hashCode() {
    // Skips the computation once the flag is set.
    if (!$hashCodeMemoized) {
      // Each step multiplies by 1000003 and then XORs in one field's hash, letting int overflow
      // wrap; the first step gives 1 * 1000003 = 1000003, XORed with __typename's hash.
      int h = 1;
      h *= 1000003;
      h ^= __typename.hashCode();
      h *= 1000003;
      h ^= resource_id.hashCode();
      h *= 1000003;
      // A null optional field contributes 0, so XOR leaves h unchanged for that step but the next
      // multiplication still moves it along, which keeps field positions distinct.
      h ^= (name == null) ? 0 : name.hashCode();
      h *= 1000003;
      h ^= (description == null) ? 0 : description.hashCode();
      h *= 1000003;
      h ^= (is_bookable == null) ? 0 : is_bookable.hashCode();
      h *= 1000003;
      h ^= (is_favorite == null) ? 0 : is_favorite.hashCode();
      h *= 1000003;
      h ^= (capacity == null) ? 0 : capacity.hashCode();
      h *= 1000003;
      // Double.hashCode is derived from the value's bit pattern, so 0.0 and -0.0 hash differently,
      // consistent with the Double.equals check.
      h ^= (price_hour == null) ? 0 : price_hour.hashCode();
      h *= 1000003;
      h ^= (price_day == null) ? 0 : price_day.hashCode();
      h *= 1000003;
      h ^= (max_booking_duration_sec == null) ? 0 : max_booking_duration_sec.hashCode();
      h *= 1000003;
      h ^= (min_booking_duration_sec == null) ? 0 : min_booking_duration_sec.hashCode();
      h *= 1000003;
      h ^= (max_advance_booking_sec == null) ? 0 : max_advance_booking_sec.hashCode();
      h *= 1000003;
      h ^= (min_advance_booking_sec == null) ? 0 : min_advance_booking_sec.hashCode();
      h *= 1000003;
      h ^= (no_return_sec == null) ? 0 : no_return_sec.hashCode();
      h *= 1000003;
      h ^= (is_bookable_outside_service_hours == null) ? 0 : is_bookable_outside_service_hours.hashCode();
      h *= 1000003;
      h ^= (can_have_invitees == null) ? 0 : can_have_invitees.hashCode();
      h *= 1000003;
      h ^= (can_have_amenities == null) ? 0 : can_have_amenities.hashCode();
      h *= 1000003;
      h ^= (can_have_recurring_bookings == null) ? 0 : can_have_recurring_bookings.hashCode();
      h *= 1000003;
      h ^= image.hashCode();
      h *= 1000003;
      // List.hashCode combines element hashes in order, so reordering amenities changes the
      // result.
      h ^= (amenities == null) ? 0 : amenities.hashCode();
      h *= 1000003;
      h ^= booked_as.hashCode();
      h *= 1000003;
      h ^= (booking_group_id == null) ? 0 : booking_group_id.hashCode();
      // The volatile hash is written before the volatile flag, so a thread that sees the flag true
      // also sees the stored hash.
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  /**
   * Builds a ResourceFragment from a response reader; one Mapper can map many records.
   */
  public static final class Mapper implements ResponseFieldMapper<ResourceFragment> {
    /**
     * Nested mappers are created once with the Mapper and reused for every image and amenity it
     * reads.
     */
    final Image.Mapper imageFieldMapper = new Image.Mapper();

    final Amenity.Mapper amenityFieldMapper = new Amenity.Mapper();

    /**
     * Reads the fields in index order, then builds the object through the constructor, which
     * enforces the required fields.
     */
    @Override
    public ResourceFragment map(ResponseReader reader) {
      // Optional fields come back as null when absent from the response.
      final String __typename = reader.readString($responseFields[0]);
      // The cast to CustomTypeField is needed to read the ID scalar, which arrives here as a
      // String.
      final String resource_id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
      final String name = reader.readString($responseFields[2]);
      final String description = reader.readString($responseFields[3]);
      final Boolean is_bookable = reader.readBoolean($responseFields[4]);
      final Boolean is_favorite = reader.readBoolean($responseFields[5]);
      final Integer capacity = reader.readInt($responseFields[6]);
      final Double price_hour = reader.readDouble($responseFields[7]);
      final Double price_day = reader.readDouble($responseFields[8]);
      final Integer max_booking_duration_sec = reader.readInt($responseFields[9]);
      final Integer min_booking_duration_sec = reader.readInt($responseFields[10]);
      final Integer max_advance_booking_sec = reader.readInt($responseFields[11]);
      final Integer min_advance_booking_sec = reader.readInt($responseFields[12]);
      final Integer no_return_sec = reader.readInt($responseFields[13]);
      final Boolean is_bookable_outside_service_hours = reader.readBoolean($responseFields[14]);
      final Boolean can_have_invitees = reader.readBoolean($responseFields[15]);
      final Boolean can_have_amenities = reader.readBoolean($responseFields[16]);
      final Boolean can_have_recurring_bookings = reader.readBoolean($responseFields[17]);
      // readObject hands a reader scoped to the nested image object to this callback, which
      // delegates to Image.Mapper.
      final Image image = reader.readObject($responseFields[18], new ResponseReader.ObjectReader<Image>() {
        @Override
        public Image read(ResponseReader reader) {
          return imageFieldMapper.map(reader);
        }
      });
      // readList invokes the callback once per element; each element is then read as an object and
      // mapped by the shared Amenity.Mapper, so a list of three amenities produces three Amenity
      // instances in the same order.
      final List<Amenity> amenities = reader.readList($responseFields[19], new ResponseReader.ListReader<Amenity>() {
        @Override
        public Amenity read(ResponseReader.ListItemReader reader) {
          return reader.readObject(new ResponseReader.ObjectReader<Amenity>() {
            @Override
            public Amenity read(ResponseReader reader) {
              return amenityFieldMapper.map(reader);
            }
          });
        }
      });
      final BookingAsType booked_as;
      // Read as a plain string, the form marshal writes, and converted to the enum afterwards.
      String booked_asStr = reader.readString($responseFields[20]);
      // The enum lookup runs only when a string was present; otherwise null is passed on to the
      // constructor.
      booked_as = booked_asStr != null ? BookingAsType.safeValueOf(booked_asStr) : null;
      final Integer booking_group_id = reader.readInt($responseFields[21]);
      // Argument order must match the constructor parameter order exactly, since many adjacent
      // parameters share a type and a swap would still compile.
      return new ResourceFragment(__typename, resource_id, name, description, is_bookable, is_favorite, capacity, price_hour, price_day, max_booking_duration_sec, min_booking_duration_sec, max_advance_booking_sec, min_advance_booking_sec, no_return_sec, is_bookable_outside_service_hours, can_have_invitees, can_have_amenities, can_have_recurring_bookings, image, amenities, booked_as, booking_group_id);
    }
  }

  /**
   * Information on the available amenities of resource
   */
  public static class Amenity {
    /**
     * Five descriptors indexed by Amenity.map and Amenity.marshal; only icon is optional, while
     * name and description are required here although they are optional on ResourceFragment.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("amenity_id", "amenity_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("description", "description", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("icon", "icon", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    /**
     * Required; the constructor rejects null.
     */
    final @NotNull String __typename;

    final @NotNull String amenity_id;

    final @NotNull String name;

    final @NotNull String description;

    /**
     * The only optional Amenity field, and the only one with a null guard in equals and hashCode.
     */
    final @Nullable String icon;

    /**
     * Same lazy caches as in ResourceFragment: string built once, hash stored with a separate
     * flag.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Fails fast on a null in any of the four required fields; icon may be null.
     */
    public Amenity(@NotNull String __typename, @NotNull String amenity_id, @NotNull String name,
        @NotNull String description, @Nullable String icon) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.amenity_id = Utils.checkNotNull(amenity_id, "amenity_id == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.description = Utils.checkNotNull(description, "description == null");
      this.icon = icon;
    }

    public @NotNull String __typename() {
      return this.__typename;
    }

    public @NotNull String amenity_id() {
      return this.amenity_id;
    }

    /**
     * Name of amenity
     */
    public @NotNull String name() {
      return this.name;
    }

    public @NotNull String description() {
      return this.description;
    }

    /**
     * Icon
     */
    public @Nullable String icon() {
      return this.icon;
    }

    /**
     * Writes the five fields in descriptor order; ResourceFragment's list writer calls this for
     * each amenity.
     */
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // Same cast as on the outer class, for the amenity_id custom scalar.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], amenity_id);
          writer.writeString($responseFields[2], name);
          writer.writeString($responseFields[3], description);
          writer.writeString($responseFields[4], icon);
        }
      };
    }

    /**
     * Computed once and cached; ResourceFragment's toString embeds this text through the amenities
     * list.
     */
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

    /**
     * Required fields are compared without null checks because the constructor guarantees them.
     */
    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Amenity) {
        Amenity that = (Amenity) o;
        return this.__typename.equals(that.__typename)
         && this.amenity_id.equals(that.amenity_id)
         && this.name.equals(that.name)
         && this.description.equals(that.description)
         && ((this.icon == null) ? (that.icon == null) : this.icon.equals(that.icon));
      }
      return false;
    }

    /**
     * Same multiply-then-XOR scheme as ResourceFragment.hashCode over five fields;
     * ResourceFragment hashes amenity lists through this method.
     */
    @Override
    public int hashCode() {
      // Computed once; later calls return the stored value.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= amenity_id.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= description.hashCode();
        h *= 1000003;
        h ^= (icon == null) ? 0 : icon.hashCode();
        // Value is stored before the flag, so a thread that sees the flag sees the finished hash.
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Holds no state, so ResourceFragment.Mapper can keep one instance and reuse it for every list
     * element.
     */
    public static final class Mapper implements ResponseFieldMapper<Amenity> {
      @Override
      public Amenity map(ResponseReader reader) {
        // Reads in descriptor order; a missing required field surfaces when the constructor
        // rejects the null.
        final String __typename = reader.readString($responseFields[0]);
        final String amenity_id = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String name = reader.readString($responseFields[2]);
        final String description = reader.readString($responseFields[3]);
        final String icon = reader.readString($responseFields[4]);
        return new Amenity(__typename, amenity_id, name, description, icon);
      }
    }
  }

  /**
   * Information regarding to the photos of the resource
   */
  public static class Image {
    /**
     * Ten descriptors; only __typename and has_image are required, the eight image variants are
     * optional strings.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("has_image", "has_image", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("thumb", "thumb", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("thumb_2x", "thumb_2x", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("large", "large", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("large_2x", "large_2x", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("xlarge", "xlarge", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("xlarge_2x", "xlarge_2x", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("round", "round", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("round_2x", "round_2x", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final @NotNull String __typename;

    /**
     * Primitive boolean, unlike the boxed Booleans elsewhere, so it never holds null once
     * constructed.
     */
    final boolean has_image;

    /**
     * The eight variant fields below are all optional and stored as given.
     */
    final @Nullable String thumb;

    final @Nullable String thumb_2x;

    final @Nullable String large;

    final @Nullable String large_2x;

    final @Nullable String xlarge;

    final @Nullable String xlarge_2x;

    final @Nullable String round;

    final @Nullable String round_2x;

    /**
     * Lazy caches with the same rules as the other two classes.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Only __typename is null-checked; has_image is primitive and the eight variants may be null.
     */
    public Image(@NotNull String __typename, boolean has_image, @Nullable String thumb,
        @Nullable String thumb_2x, @Nullable String large, @Nullable String large_2x,
        @Nullable String xlarge, @Nullable String xlarge_2x, @Nullable String round,
        @Nullable String round_2x) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.has_image = has_image;
      this.thumb = thumb;
      this.thumb_2x = thumb_2x;
      this.large = large;
      this.large_2x = large_2x;
      this.xlarge = xlarge;
      this.xlarge_2x = xlarge_2x;
      this.round = round;
      this.round_2x = round_2x;
    }

    public @NotNull String __typename() {
      return this.__typename;
    }

    public boolean has_image() {
      return this.has_image;
    }

    /**
     * Thumb sized image
     */
    public @Nullable String thumb() {
      return this.thumb;
    }

    public @Nullable String thumb_2x() {
      return this.thumb_2x;
    }

    public @Nullable String large() {
      return this.large;
    }

    public @Nullable String large_2x() {
      return this.large_2x;
    }

    public @Nullable String xlarge() {
      return this.xlarge;
    }

    public @Nullable String xlarge_2x() {
      return this.xlarge_2x;
    }

    public @Nullable String round() {
      return this.round;
    }

    public @Nullable String round_2x() {
      return this.round_2x;
    }

    /**
     * Writes all ten fields in descriptor order; ResourceFragment.marshal nests this output under
     * its image entry.
     */
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // The primitive is auto-boxed to a Boolean for the writer.
          writer.writeBoolean($responseFields[1], has_image);
          writer.writeString($responseFields[2], thumb);
          writer.writeString($responseFields[3], thumb_2x);
          writer.writeString($responseFields[4], large);
          writer.writeString($responseFields[5], large_2x);
          writer.writeString($responseFields[6], xlarge);
          writer.writeString($responseFields[7], xlarge_2x);
          writer.writeString($responseFields[8], round);
          writer.writeString($responseFields[9], round_2x);
        }
      };
    }

    /**
     * Built once on first call and reused; ResourceFragment's toString includes this text for its
     * image.
     */
    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Image{"
          + "__typename=" + __typename + ", "
          + "has_image=" + has_image + ", "
          + "thumb=" + thumb + ", "
          + "thumb_2x=" + thumb_2x + ", "
          + "large=" + large + ", "
          + "large_2x=" + large_2x + ", "
          + "xlarge=" + xlarge + ", "
          + "xlarge_2x=" + xlarge_2x + ", "
          + "round=" + round + ", "
          + "round_2x=" + round_2x
          + "}";
      }
      return $toString;
    }

    /**
     * Compares has_image with == since it is primitive; the variant strings use null-aware
     * comparisons.
     */
    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Image) {
        Image that = (Image) o;
        return this.__typename.equals(that.__typename)
         && this.has_image == that.has_image
         && ((this.thumb == null) ? (that.thumb == null) : this.thumb.equals(that.thumb))
         && ((this.thumb_2x == null) ? (that.thumb_2x == null) : this.thumb_2x.equals(that.thumb_2x))
         && ((this.large == null) ? (that.large == null) : this.large.equals(that.large))
         && ((this.large_2x == null) ? (that.large_2x == null) : this.large_2x.equals(that.large_2x))
         && ((this.xlarge == null) ? (that.xlarge == null) : this.xlarge.equals(that.xlarge))
         && ((this.xlarge_2x == null) ? (that.xlarge_2x == null) : this.xlarge_2x.equals(that.xlarge_2x))
         && ((this.round == null) ? (that.round == null) : this.round.equals(that.round))
         && ((this.round_2x == null) ? (that.round_2x == null) : this.round_2x.equals(that.round_2x));
      }
      return false;
    }

    /**
     * Same multiply-then-XOR scheme, ten steps, one per field.
     */
    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        // Boxing gives the standard Boolean hash: 1231 for true and 1237 for false.
        h ^= Boolean.valueOf(has_image).hashCode();
        h *= 1000003;
        h ^= (thumb == null) ? 0 : thumb.hashCode();
        h *= 1000003;
        h ^= (thumb_2x == null) ? 0 : thumb_2x.hashCode();
        h *= 1000003;
        h ^= (large == null) ? 0 : large.hashCode();
        h *= 1000003;
        h ^= (large_2x == null) ? 0 : large_2x.hashCode();
        h *= 1000003;
        h ^= (xlarge == null) ? 0 : xlarge.hashCode();
        h *= 1000003;
        h ^= (xlarge_2x == null) ? 0 : xlarge_2x.hashCode();
        h *= 1000003;
        h ^= (round == null) ? 0 : round.hashCode();
        h *= 1000003;
        h ^= (round_2x == null) ? 0 : round_2x.hashCode();
        // Hash is stored before the flag is set, as in the other two classes.
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Stateless mapper reused by ResourceFragment.Mapper for every image it reads.
     */
    public static final class Mapper implements ResponseFieldMapper<Image> {
      @Override
      public Image map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The value from readBoolean is unboxed into the primitive local before the constructor is
        // called.
        final boolean has_image = reader.readBoolean($responseFields[1]);
        final String thumb = reader.readString($responseFields[2]);
        final String thumb_2x = reader.readString($responseFields[3]);
        final String large = reader.readString($responseFields[4]);
        final String large_2x = reader.readString($responseFields[5]);
        final String xlarge = reader.readString($responseFields[6]);
        final String xlarge_2x = reader.readString($responseFields[7]);
        final String round = reader.readString($responseFields[8]);
        final String round_2x = reader.readString($responseFields[9]);
        return new Image(__typename, has_image, thumb, thumb_2x, large, large_2x, xlarge, xlarge_2x, round, round_2x);
      }
    }
  }
}
