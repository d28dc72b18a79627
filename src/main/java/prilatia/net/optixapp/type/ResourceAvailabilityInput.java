/*
 * Immutable GraphQL input object for an availability query: a resource search, start and end
 * timestamps, and minimum and target durations, each held in an Apollo Input that records whether
 * the field was set. Callers fill a Builder and call build(), since the constructor is
 * package-private. marshaller() later writes only the defined fields, so an unset field is left
 * out of the request while one set to null is sent as null. equals and a memoized hashCode compare
 * the five wrappers.
 */
package prilatia.net.optixapp.type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * Input to query availability of resource
 */
public final class ResourceAvailabilityInput implements InputType {
  /**
   * Each field is an Input wrapper rather than a bare value, so "not provided" (absent) stays
   * distinct from "provided as null".
   */
  private final Input<ResourceSearchInput> resource;

  /**
   * Start timestamp
   */
  private final Input<Integer> start_timestamp;

  /**
   * End timestamp
   */
  private final Input<Integer> end_timestamp;

  /**
   * Minimum duration in seconds. Defaults to 900
   */
  private final Input<Integer> min_duration_sec;

  /**
   * Target duration in seconds
   */
  private final Input<Integer> duration_sec;

  /**
   * Cache for hashCode; the fields are final, so the hash never changes once computed.
   */
  private transient volatile int $hashCode;

  /**
   * Set only after $hashCode is written; two threads racing here both compute the same value, so
   * at worst the work repeats.
   */
  private transient volatile boolean $hashCodeMemoized;

  ResourceAvailabilityInput(Input<ResourceSearchInput> resource, Input<Integer> start_timestamp,
      Input<Integer> end_timestamp, Input<Integer> min_duration_sec, Input<Integer> duration_sec) {
    this.resource = resource;
    this.start_timestamp = start_timestamp;
    this.end_timestamp = end_timestamp;
    this.min_duration_sec = min_duration_sec;
    this.duration_sec = duration_sec;
  }

  public ResourceSearchInput resource() {
    // Unwraps the Input: returns null both when the field was never set and when it was set to
    // null.
    return this.resource.value;
  }

  /**
   * Start timestamp
   */
  public Integer start_timestamp() {
    return this.start_timestamp.value;
  }

  /**
   * End timestamp
   */
  public Integer end_timestamp() {
    return this.end_timestamp.value;
  }

  /**
   * Minimum duration in seconds. Defaults to 900
   */
  public Integer min_duration_sec() {
    return this.min_duration_sec.value;
  }

  /**
   * Target duration in seconds
   */
  public Integer duration_sec() {
    return this.duration_sec.value;
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // The defined check is what omits unset fields; the nested input is written through its
        // own marshaller, and a defined null resource is written as null.
        if (resource.defined) {
          writer.writeObject("resource", resource.value != null ? resource.value.marshaller() : null);
        }
        if (start_timestamp.defined) {
          writer.writeInt("start_timestamp", start_timestamp.value);
        }
        if (end_timestamp.defined) {
          writer.writeInt("end_timestamp", end_timestamp.value);
        }
        // Defined by default with 900 in the Builder, so this field is sent unless the caller
        // replaces it with an absent Input.
        if (min_duration_sec.defined) {
          writer.writeInt("min_duration_sec", min_duration_sec.value);
        }
        if (duration_sec.defined) {
          writer.writeInt("duration_sec", duration_sec.value);
        }
      }
    };
  }

  /**
   * Builder for {@link ResourceAvailabilityInput} instance
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
   public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      // Multiply-then-xor per field, seeded at 1 with the constant 1000003, folding the fields in
      // declaration order.
      h *= 1000003;
      h ^= resource.hashCode();
      h *= 1000003;
      h ^= start_timestamp.hashCode();
      h *= 1000003;
      h ^= end_timestamp.hashCode();
      h *= 1000003;
      h ^= min_duration_sec.hashCode();
      h *= 1000003;
      h ^= duration_sec.hashCode();
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  @Override
   public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any other type, and null, fails the instanceof test and yields false; otherwise all five
    // Input wrappers are compared pairwise.
    if (o instanceof ResourceAvailabilityInput) {
      ResourceAvailabilityInput that = (ResourceAvailabilityInput) o;
      return this.resource.equals(that.resource)
       && this.start_timestamp.equals(that.start_timestamp)
       && this.end_timestamp.equals(that.end_timestamp)
       && this.min_duration_sec.equals(that.min_duration_sec)
       && this.duration_sec.equals(that.duration_sec);
    }
    return false;
  }

  /**
   * Builder for {@link ResourceAvailabilityInput} instance
   */
  public static final class Builder {
    /**
     * Every field starts absent, meaning omitted from the request, except min_duration_sec.
     */
    private Input<ResourceSearchInput> resource = Input.absent();

    /**
     * Start timestamp
     */
    private Input<Integer> start_timestamp = Input.absent();

    /**
     * End timestamp
     */
    private Input<Integer> end_timestamp = Input.absent();

    /**
     * Minimum duration in seconds. Defaults to 900
     */
    private Input<Integer> min_duration_sec = Input.fromNullable(900);

    /**
     * Target duration in seconds
     */
    private Input<Integer> duration_sec = Input.absent();

    Builder() {
    }

    public Builder resource(ResourceSearchInput resource) {
      // fromNullable marks the field as defined even for a null argument, so passing null sends an
      // explicit null rather than omitting it.
      this.resource = Input.fromNullable(resource);
      return this;
    }

    /**
     * Start timestamp
     */
    public Builder start_timestamp(Integer start_timestamp) {
      this.start_timestamp = Input.fromNullable(start_timestamp);
      return this;
    }

    /**
     * End timestamp
     */
    public Builder end_timestamp(Integer end_timestamp) {
      this.end_timestamp = Input.fromNullable(end_timestamp);
      return this;
    }

    /**
     * Minimum duration in seconds. Defaults to 900
     */
    public Builder min_duration_sec(Integer min_duration_sec) {
      // Passing null here sends null instead of 900; to drop the field entirely use
      // min_duration_secInput(Input.absent()).
      this.min_duration_sec = Input.fromNullable(min_duration_sec);
      return this;
    }

    /**
     * Target duration in seconds
     */
    public Builder duration_sec(Integer duration_sec) {
      this.duration_sec = Input.fromNullable(duration_sec);
      return this;
    }

    public Builder resourceInput(Input<ResourceSearchInput> resource) {
      // The wrapper itself may not be null and checkNotNull throws with the given message; pass
      // Input.absent() to leave the field out.
      this.resource = Utils.<Input<ResourceSearchInput>>checkNotNull(resource, "resource == null");
      return this;
    }

    /**
     * Start timestamp
     */
    public Builder start_timestampInput(Input<Integer> start_timestamp) {
      this.start_timestamp = Utils.<Input<Integer>>checkNotNull(start_timestamp, "start_timestamp == null");
      return this;
    }

    /**
     * End timestamp
     */
    public Builder end_timestampInput(Input<Integer> end_timestamp) {
      this.end_timestamp = Utils.<Input<Integer>>checkNotNull(end_timestamp, "end_timestamp == null");
      return this;
    }

    /**
     * Minimum duration in seconds. Defaults to 900
     */
    public Builder min_duration_secInput(Input<Integer> min_duration_sec) {
      this.min_duration_sec = Utils.<Input<Integer>>checkNotNull(min_duration_sec, "min_duration_sec == null");
      return this;
    }

    /**
     * Target duration in seconds
     */
    public Builder duration_secInput(Input<Integer> duration_sec) {
      this.duration_sec = Utils.<Input<Integer>>checkNotNull(duration_sec, "duration_sec == null");
      return this;
    }

    /**
     * Later setter calls replace the Builder's references and do not affect an already built
     * instance.
     */
    public ResourceAvailabilityInput build() {
      return new ResourceAvailabilityInput(resource, start_timestamp, end_timestamp, min_duration_sec, duration_sec);
    }
  }
}
