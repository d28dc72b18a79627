/*
 * Holds a user record read from a GraphQL response: a type name, an ID, four optional text fields
 * and a required nested image object that has a presence flag and eight optional size-variant
 * strings. Reading goes through Mapper, which pulls each value from a ResponseReader by its
 * position in the static $responseFields table and passes the image sub-object to a nested
 * Image.Mapper. Writing goes back out through marshaller(), which walks the same table in the same
 * order. Both classes are immutable once built and cache their toString and hashCode results
 * lazily in transient volatile fields.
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

import prilatia.net.optixapp.type.CustomType;

public class UserFragment implements GraphqlFragment {
    /**
     * Required: the constructor rejects null, so equals and hashCode call methods on it without a
     * null check.
     */
    final String __typename;

    /**
     * Read through the CustomType.ID adapter but stored as a String, so the adapter's output must
     * be a String for the cast in Mapper.map to succeed.
     */
    final String user_id;

    final String name;

    final String surname;

    final String fullname;

    final String email;

    /**
     * Required like __typename; its own marshaller, equals and hashCode are delegated to when this
     * object is written, compared or hashed.
     */
    final Image image;

    /**
     * Built on the first toString call and then reused, which works only because every field it
     * prints is final.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    /**
     * Kept separate from $hashCode because 0 is a valid hash result and cannot serve as an "unset"
     * marker.
     */
    private transient volatile boolean $hashCodeMemoized;

    /**
     * Utils.checkNotNull throws NullPointerException with the given message for __typename,
     * user_id or image; the other four arguments may be null, matching the optional flags in
     * $responseFields.
     */
    public UserFragment(String __typename, String user_id, String name, String surname, String fullname, String email, Image image) {
        this.__typename = Utils.checkNotNull(__typename, "__typename == null");
        this.user_id = Utils.checkNotNull(user_id, "user_id == null");
        this.name = name;
        this.surname = surname;
        this.fullname = fullname;
        this.email = email;
        this.image = Utils.checkNotNull(image, "image == null");
    }

    public String __typename() {
        return this.__typename;
    }

    public String user_id() {
        return this.user_id;
    }

    public String name() {
        return this.name;
    }

    public String surname() {
        return this.surname;
    }

    public String fullname() {
        return this.fullname;
    }

    public String email() {
        return this.email;
    }

    public Image image() {
        return this.image;
    }

    /**
     * Returns a new callback on each call; it writes fields in table order 0 to 6, so any
     * reordering of $responseFields has to be matched here and in Mapper.map.
     */
    public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
                writer.writeString(UserFragment.$responseFields[0], UserFragment.this.__typename);
                // The cast holds only because entry 1 is built with forCustomType; entry 6 is
                // written as a nested object through the image's own marshaller.
                writer.writeCustom((ResponseField.CustomTypeField)UserFragment.$responseFields[1], UserFragment.this.user_id);
                writer.writeString(UserFragment.$responseFields[2], UserFragment.this.name);
                writer.writeString(UserFragment.$responseFields[3], UserFragment.this.surname);
                writer.writeString(UserFragment.$responseFields[4], UserFragment.this.fullname);
                writer.writeString(UserFragment.$responseFields[5], UserFragment.this.email);
                writer.writeObject(UserFragment.$responseFields[6], UserFragment.this.image.marshaller());
            }
        };
    }

    public String toString() {
        if (this.$toString == null)
            this.$toString = "UserFragment{__typename=" + this.__typename + ", user_id=" + this.user_id + ", name=" + this.name + ", surname=" + this.surname + ", fullname=" + this.fullname + ", email=" + this.email + ", image=" + this.image + "}";
        return this.$toString;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof UserFragment) {
            UserFragment that = (UserFragment)o;
            // Required fields are compared with equals directly, while optional ones are
            // null-aware: two nulls count as equal, and a null against a value does not.
            return (this.__typename.equals(that.__typename) && this.user_id.equals(that.user_id) && ((this.name == null) ? (that.name == null) : this.name.equals(that.name)) && ((this.surname == null) ? (that.surname == null) : this.surname.equals(that.surname)) && ((this.fullname == null) ? (that
                    .fullname == null) : this.fullname.equals(that.fullname)) && ((this.email == null) ? (that.email == null) : this.email.equals(that.email)) && this.image.equals(that.image));
        }
        return false;
    }

    /**
     * Folds the fields into h by multiplying by 1000003 and then XOR-ing each field's hash, so
     * field order changes the result. Example: h starts at 1, becomes 1000003 after the first
     * multiply, and is then XOR-ed with __typename.hashCode(). A null optional field XORs 0 and
     * leaves only the multiply's effect. Overflow wraps silently under int arithmetic.
     */
    public int hashCode() {
        if (!this.$hashCodeMemoized) {
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.user_id.hashCode();
            h *= 1000003;
            h ^= (this.name == null) ? 0 : this.name.hashCode();
            h *= 1000003;
            h ^= (this.surname == null) ? 0 : this.surname.hashCode();
            h *= 1000003;
            h ^= (this.fullname == null) ? 0 : this.fullname.hashCode();
            h *= 1000003;
            h ^= (this.email == null) ? 0 : this.email.hashCode();
            h *= 1000003;
            h ^= this.image.hashCode();
            // The value is stored before the flag; since both are volatile, a thread that sees the
            // flag set also sees the stored hash. Racing threads may each compute it, but they get
            // the same number because every input is final.
            this.$hashCode = h;
            this.$hashCodeMemoized = true;
        }
        return this.$hashCode;
    }

    /**
     * Position in this array is the contract shared by marshaller and Mapper.map. Each entry gives
     * the response name, the field name, no arguments, an optional flag and no conditions; only
     * name, surname, fullname and email are optional.
     */
    static final ResponseField[] $responseFields = new ResponseField[] { ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forCustomType("user_id", "user_id", null, false, CustomType.ID, Collections.emptyList()), ResponseField.forString("name", "name", null, true, Collections.emptyList()), ResponseField.forString("surname", "surname", null, true, Collections.emptyList()), ResponseField.forString("fullname", "fullname", null, true, Collections.emptyList()), ResponseField.forString("email", "email", null, true, Collections.emptyList()), ResponseField.forObject("image", "image", null, false, Collections.emptyList()) };

    /**
     * GraphQL text of the fragment, listing the same user fields as this table plus the ten image
     * fields in Image.$responseFields; all three must stay in step.
     */
    public static final String FRAGMENT_DEFINITION = "fragment UserFragment on User {\n  __typename\n  user_id\n  name\n  surname\n  fullname\n  email\n  image {\n    __typename\n    has_image\n    thumb\n    thumb_2x\n    large\n    large_2x\n    xlarge\n    xlarge_2x\n    round\n    round_2x\n  }\n}";

    public static final class Mapper implements ResponseFieldMapper<UserFragment> {
        /**
         * One image mapper is created per Mapper and reused for every image this Mapper reads.
         */
        final UserFragment.Image.Mapper imageFieldMapper = new UserFragment.Image.Mapper();

        public UserFragment map(ResponseReader reader) {
            // Arguments are read in constructor order by table index. If the response has null for
            // user_id, __typename or image, the constructor throws NullPointerException.
            return new UserFragment(reader.readString(UserFragment.$responseFields[0]), (String)reader.readCustomType((ResponseField.CustomTypeField)UserFragment.$responseFields[1]), reader
                    .readString(UserFragment.$responseFields[2]), reader.readString(UserFragment.$responseFields[3]), reader.readString(UserFragment.$responseFields[4]), reader.readString(UserFragment.$responseFields[5]), reader
                    .readObject(UserFragment.$responseFields[6], new ResponseReader.ObjectReader<UserFragment.Image>() {
                        public UserFragment.Image read(ResponseReader reader) {
                            // The reader calls this with a sub-reader scoped to the image object,
                            // and it builds the Image from that scope.
                            return UserFragment.Mapper.this.imageFieldMapper.map(reader);
                        }
                    }));
        }
    }

    public static class Image {
        final String __typename;

        /**
         * Primitive, so it cannot hold null, unlike the optional string variants.
         */
        final boolean has_image;

        final String thumb;

        final String thumb_2x;

        final String large;

        final String large_2x;

        final String xlarge;

        final String xlarge_2x;

        final String round;

        final String round_2x;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * Only __typename is checked here; every size-variant string may be null.
         */
        public Image(String __typename, boolean has_image, String thumb, String thumb_2x, String large, String large_2x, String xlarge, String xlarge_2x, String round, String round_2x) {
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

        public String __typename() {
            return this.__typename;
        }

        public boolean has_image() {
            return this.has_image;
        }

        public String thumb() {
            return this.thumb;
        }

        public String thumb_2x() {
            return this.thumb_2x;
        }

        public String large() {
            return this.large;
        }

        public String large_2x() {
            return this.large_2x;
        }

        public String xlarge() {
            return this.xlarge;
        }

        public String xlarge_2x() {
            return this.xlarge_2x;
        }

        public String round() {
            return this.round;
        }

        public String round_2x() {
            return this.round_2x;
        }

        /**
         * Writes the ten fields in Image table order; has_image is boxed when passed to
         * writeBoolean.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(UserFragment.Image.$responseFields[0], UserFragment.Image.this.__typename);
                    writer.writeBoolean(UserFragment.Image.$responseFields[1], UserFragment.Image.this.has_image);
                    writer.writeString(UserFragment.Image.$responseFields[2], UserFragment.Image.this.thumb);
                    writer.writeString(UserFragment.Image.$responseFields[3], UserFragment.Image.this.thumb_2x);
                    writer.writeString(UserFragment.Image.$responseFields[4], UserFragment.Image.this.large);
                    writer.writeString(UserFragment.Image.$responseFields[5], UserFragment.Image.this.large_2x);
                    writer.writeString(UserFragment.Image.$responseFields[6], UserFragment.Image.this.xlarge);
                    writer.writeString(UserFragment.Image.$responseFields[7], UserFragment.Image.this.xlarge_2x);
                    writer.writeString(UserFragment.Image.$responseFields[8], UserFragment.Image.this.round);
                    writer.writeString(UserFragment.Image.$responseFields[9], UserFragment.Image.this.round_2x);
                }
            };
        }

        /**
         * Cached after the first call, like the outer class's string.
         */
        public String toString() {
            if (this.$toString == null)
                this.$toString = "Image{__typename=" + this.__typename + ", has_image=" + this.has_image + ", thumb=" + this.thumb + ", thumb_2x=" + this.thumb_2x + ", large=" + this.large + ", large_2x=" + this.large_2x + ", xlarge=" + this.xlarge + ", xlarge_2x=" + this.xlarge_2x + ", round=" + this.round + ", round_2x=" + this.round_2x + "}";
            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (o instanceof Image) {
                Image that = (Image)o;
                // has_image is compared with == because it is primitive; each string variant is
                // compared null-aware.
                return (this.__typename.equals(that.__typename) && this.has_image == that.has_image && ((this.thumb == null) ? (that.thumb == null) : this.thumb.equals(that.thumb)) && ((this.thumb_2x == null) ? (that.thumb_2x == null) : this.thumb_2x.equals(that.thumb_2x)) && ((this.large == null) ? (that.large == null) : this.large.equals(that.large)) && ((this.large_2x == null) ? (that.large_2x == null) : this.large_2x.equals(that.large_2x)) && ((this.xlarge == null) ? (that.xlarge == null) : this.xlarge.equals(that.xlarge)) && ((this.xlarge_2x == null) ? (that.xlarge_2x == null) : this.xlarge_2x.equals(that.xlarge_2x)) && ((this.round == null) ? (that.round == null) : this.round.equals(that.round)) && ((this.round_2x == null) ? (that.round_2x == null) : this.round_2x.equals(that.round_2x)));
            }
            return false;
        }

        /**
         * Uses the same multiply-and-XOR fold as the outer hashCode, with the same write-then-flag
         * order for the memo.
         */
        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= this.__typename.hashCode();
                h *= 1000003;
                // Boolean.hashCode gives 1231 for true and 1237 for false, so the flag always
                // mixes in a nonzero value.
                h ^= Boolean.valueOf(this.has_image).hashCode();
                h *= 1000003;
                h ^= (this.thumb == null) ? 0 : this.thumb.hashCode();
                h *= 1000003;
                h ^= (this.thumb_2x == null) ? 0 : this.thumb_2x.hashCode();
                h *= 1000003;
                h ^= (this.large == null) ? 0 : this.large.hashCode();
                h *= 1000003;
                h ^= (this.large_2x == null) ? 0 : this.large_2x.hashCode();
                h *= 1000003;
                h ^= (this.xlarge == null) ? 0 : this.xlarge.hashCode();
                h *= 1000003;
                h ^= (this.xlarge_2x == null) ? 0 : this.xlarge_2x.hashCode();
                h *= 1000003;
                h ^= (this.round == null) ? 0 : this.round.hashCode();
                h *= 1000003;
                h ^= (this.round_2x == null) ? 0 : this.round_2x.hashCode();
                this.$hashCode = h;
                this.$hashCodeMemoized = true;
            }
            return this.$hashCode;
        }

        /**
         * Only __typename and has_image are marked non-optional; the eight size-variant strings
         * may be absent in the response.
         */
        static final ResponseField[] $responseFields = new ResponseField[] { ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField.forBoolean("has_image", "has_image", null, false, Collections.emptyList()), ResponseField.forString("thumb", "thumb", null, true, Collections.emptyList()), ResponseField.forString("thumb_2x", "thumb_2x", null, true, Collections.emptyList()), ResponseField.forString("large", "large", null, true, Collections.emptyList()), ResponseField.forString("large_2x", "large_2x", null, true, Collections.emptyList()), ResponseField.forString("xlarge", "xlarge", null, true, Collections.emptyList()), ResponseField.forString("xlarge_2x", "xlarge_2x", null, true, Collections.emptyList()), ResponseField.forString("round", "round", null, true, Collections.emptyList()), ResponseField.forString("round_2x", "round_2x", null, true, Collections.emptyList()) };

        public static final class Mapper implements ResponseFieldMapper<Image> {
            public UserFragment.Image map(ResponseReader reader) {
                // readBoolean returns a boxed Boolean that is unboxed for the constructor, so a
                // null has_image would fail with NullPointerException during unboxing.
                return new UserFragment.Image(reader.readString(UserFragment.Image.$responseFields[0]), reader.readBoolean(UserFragment.Image.$responseFields[1]), reader
                        .readString(UserFragment.Image.$responseFields[2]), reader.readString(UserFragment.Image.$responseFields[3]), reader.readString(UserFragment.Image.$responseFields[4]), reader.readString(UserFragment.Image.$responseFields[5]), reader
                        .readString(UserFragment.Image.$responseFields[6]), reader.readString(UserFragment.Image.$responseFields[7]), reader.readString(UserFragment.Image.$responseFields[8]), reader
                        .readString(UserFragment.Image.$responseFields[9]));
            }
        }
    }
}
