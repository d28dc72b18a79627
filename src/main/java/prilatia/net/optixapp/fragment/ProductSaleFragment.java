/*
 * Holds one sale line read from a GraphQL response as an immutable value, with nested product and
 * account objects that each wrap a further fragment. The nested Mapper reads every field by its
 * index in $responseFields and hands the product and account sub-objects to their own mappers. The
 * constructor rejects null for every field except number and notes. marshaller() writes the same
 * fields back in the same index order, so the array, the mapper and the marshaller must stay
 * aligned. equals, hashCode and toString cover all fields, and the last two cache their result in
 * volatile transient fields on first use.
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

public class ProductSaleFragment implements GraphqlFragment {
    /**
     * Field descriptors in response order; the mapper and the marshaller both address them by
     * index, from 0 for __typename to 13 for created_timestamp. Only number (4) and notes (7) are
     * declared nullable, and product_sale_id (1) is read as the custom ID scalar. Reordering this
     * array without changing both users would pair values with the wrong fields.
     */
    static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forCustomType("product_sale_id", "product_sale_id", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()), ResponseField.forObject("product", "product", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forObject("account", "account", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("number", "number", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("description", "description", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("notes", "notes", null, true, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("quantity", "quantity", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("unit_amount", "unit_amount", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("tax_rate", "tax_rate", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("tax", "tax", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forDouble("total", "total", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forInt("created_timestamp", "created_timestamp", null, false, Collections.<ResponseField.Condition>emptyList())};
    /**
     * GraphQL text of the fragment, selecting the same scalars as $responseFields and spreading
     * ProductFragment and AccountFragment inside product and account.
     */
    public static final String FRAGMENT_DEFINITION = "fragment ProductSaleFragment on ProductSale {\n  __typename\n  product_sale_id\n  product {\n    __typename\n    ... ProductFragment\n  }\n  account {\n    __typename\n    ... AccountFragment\n  }\n  number\n  name\n  description\n  notes\n  quantity\n  unit_amount\n  tax_rate\n  tax\n  total\n  created_timestamp\n}";
    /**
     * Cached hash value, valid only once $hashCodeMemoized is true; being transient, it is not
     * serialized and is recomputed after deserialization.
     */
    private volatile transient int $hashCode;
    private volatile transient boolean $hashCodeMemoized;
    /**
     * Cached toString result, built on the first call; it stays correct because every field it
     * reads is final.
     */
    private volatile transient String $toString;
    final Account account;
    final int created_timestamp;
    final String description;
    final String name;
    final String number;
    /**
     * Holds the custom ID scalar, which the mapper casts to String after readCustomType.
     */
    final String product_sale_id;
    final Product product;
    final double quantity;
    final double tax;
    final double tax_rate;
    final double total;
    final double unit_amount;
    final String __typename;
    final String notes;

    /**
     * Builds a ProductSaleFragment from a ResponseReader; it keeps one Product.Mapper and one
     * Account.Mapper and reuses them for every object it reads.
     */
    public static final class Mapper implements ResponseFieldMapper<ProductSaleFragment> {
        final Account.Mapper accountFieldMapper = new Account.Mapper();
        final Product.Mapper productFieldMapper = new Product.Mapper();

        public ProductSaleFragment map(ResponseReader reader) {
            // Arguments are read in constructor order, index 0 through 13. The double and int
            // fields are unboxed with doubleValue() and intValue(), which depends on those fields
            // being non-null as declared in $responseFields. Product and account are read through
            // anonymous ObjectReaders that forward the nested reader to the field mappers.
            return new ProductSaleFragment(reader.readString(ProductSaleFragment.$responseFields[0]), (String) reader.readCustomType((ResponseField.CustomTypeField) ProductSaleFragment.$responseFields[1]), reader.readObject(ProductSaleFragment.$responseFields[2], new ResponseReader.ObjectReader<Product>() {
                public Product read(ResponseReader reader) {
                    return Mapper.this.productFieldMapper.map(reader);
                }
            }), reader.readObject(ProductSaleFragment.$responseFields[3], new ResponseReader.ObjectReader<Account>() {
                public Account read(ResponseReader reader) {
                    return Mapper.this.accountFieldMapper.map(reader);
                }
            }), reader.readString(ProductSaleFragment.$responseFields[4]), reader.readString(ProductSaleFragment.$responseFields[5]), reader.readString(ProductSaleFragment.$responseFields[6]), reader.readString(ProductSaleFragment.$responseFields[7]), reader.readDouble(ProductSaleFragment.$responseFields[8]).doubleValue(), reader.readDouble(ProductSaleFragment.$responseFields[9]).doubleValue(), reader.readDouble(ProductSaleFragment.$responseFields[10]).doubleValue(), reader.readDouble(ProductSaleFragment.$responseFields[11]).doubleValue(), reader.readDouble(ProductSaleFragment.$responseFields[12]).doubleValue(), reader.readInt(ProductSaleFragment.$responseFields[13]).intValue());
        }
    }

    /**
     * Account sub-object: its own __typename plus a Fragments holder carrying the full
     * AccountFragment read from the same JSON object.
     */
    public static class Account {
        /**
         * Only index 0 is read and written by the shown code.
         */
        static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())};
        private volatile transient int $hashCode;
        private volatile transient boolean $hashCodeMemoized;
        private volatile transient String $toString;
        final String __typename;
        private final Fragments fragments;

        public static final class Mapper implements ResponseFieldMapper<Account> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            /**
             * The same reader is passed on to the Fragments mapper, so __typename and the
             * AccountFragment fields both come from the one account object rather than from a
             * nested one.
             */
            public Account map(ResponseReader reader) {
                return new Account(reader.readString(Account.$responseFields[0]), this.fragmentsFieldMapper.map(reader));
            }
        }

        /**
         * Wrapper for the fragment spread inside account; it holds exactly one non-null
         * AccountFragment.
         */
        public static class Fragments {
            private volatile transient int $hashCode;
            private volatile transient boolean $hashCodeMemoized;
            private volatile transient String $toString;
            final AccountFragment accountFragment;

            public static final class Mapper implements ResponseFieldMapper<Fragments> {
                /**
                 * A fragment descriptor keyed on __typename, which readFragment uses to read the
                 * spread from the current object.
                 */
                static final ResponseField[] $responseFields = {ResponseField.forFragment("__typename", "__typename", Collections.<ResponseField.Condition>emptyList())};
                final AccountFragment.Mapper accountFragmentFieldMapper = new AccountFragment.Mapper();

                public Fragments map(ResponseReader reader) {
                    // The anonymous ObjectReader forwards the reader to the AccountFragment
                    // mapper, whose result the constructor then null-checks.
                    return new Fragments(reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<AccountFragment>() {
                        public AccountFragment read(ResponseReader reader) {
                            return Mapper.this.accountFragmentFieldMapper.map(reader);
                        }
                    }));
                }
            }

            public Fragments(AccountFragment accountFragment) {
                // Throws if the fragment could not be read, so a Fragments instance always carries
                // a value.
                this.accountFragment = Utils.checkNotNull(accountFragment, "accountFragment == null");
            }

            public AccountFragment accountFragment() {
                return this.accountFragment;
            }

            public ResponseFieldMarshaller marshaller() {
                return new ResponseFieldMarshaller() {
                    public void marshal(ResponseWriter writer) {
                        // Writes the spread's fields into the same object as the account's
                        // __typename, mirroring how the mapper read them from one level.
                        writer.writeFragment(Fragments.this.accountFragment.marshaller());
                    }
                };
            }

            public String toString() {
                // The string is built once; later calls return the cached instance.
                if (this.$toString == null) {
                    this.$toString = "Fragments{accountFragment=" + this.accountFragment + "}";
                }
                return this.$toString;
            }

            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Fragments) {
                    // Equality rests only on the wrapped fragment, so two holders whose
                    // AccountFragments are equal are equal.
                    return this.accountFragment.equals(((Fragments) o).accountFragment);
                }
                return false;
            }

            public int hashCode() {
                if (!this.$hashCodeMemoized) {
                    // Example: if accountFragment.hashCode() is 5, the result is 5 ^ 1000003 =
                    // 1000006, since the low three bits of 1000003 are 011.
                    this.$hashCode = this.accountFragment.hashCode() ^ 1000003;
                    this.$hashCodeMemoized = true;
                }
                return this.$hashCode;
            }
        }

        /**
         * Both arguments are required; the mapper always supplies a Fragments, and a null
         * __typename from the reader would throw here.
         */
        public Account(String __typename, Fragments fragments) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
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
                public void marshal(ResponseWriter writer) {
                    // Writes __typename first and then lets the fragments marshaller add the
                    // AccountFragment fields to this same object.
                    writer.writeString(Account.$responseFields[0], Account.this.__typename);
                    Account.this.fragments.marshaller().marshal(writer);
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                // Includes the Fragments string, which itself embeds AccountFragment's toString.
                this.$toString = "Account{__typename=" + this.__typename + ", fragments=" + this.fragments + "}";
            }
            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Account) {
                Account that = (Account) o;
                // Both fields are non-null by constructor check, so they are compared with equals
                // directly.
                return this.__typename.equals(that.__typename) && this.fragments.equals(that.fragments);
            } else {
                return false;
            }
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                // With int overflow, e.g. both hashes at 0 gives 1000003 * 1000003, which wraps to
                // -721379959.
                this.$hashCode = ((this.__typename.hashCode() ^ 1000003) * 1000003) ^ this.fragments.hashCode();
                this.$hashCodeMemoized = true;
            }
            return this.$hashCode;
        }
    }

    /**
     * Product sub-object, built the same way as Account but wrapping a ProductFragment: __typename
     * plus a Fragments holder read from the same JSON object.
     */
    public static class Product {
        static final ResponseField[] $responseFields = {ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()), ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList())};
        private volatile transient int $hashCode;
        private volatile transient boolean $hashCodeMemoized;
        private volatile transient String $toString;
        final String __typename;
        private final Fragments fragments;

        public static final class Mapper implements ResponseFieldMapper<Product> {
            final Fragments.Mapper fragmentsFieldMapper = new Fragments.Mapper();

            public Product map(ResponseReader reader) {
                // __typename is read first, then the same reader goes to the Fragments mapper, so
                // both come from the product object.
                return new Product(reader.readString(Product.$responseFields[0]), this.fragmentsFieldMapper.map(reader));
            }
        }

        public static class Fragments {
            private volatile transient int $hashCode;
            private volatile transient boolean $hashCodeMemoized;
            private volatile transient String $toString;
            final ProductFragment productFragment;

            public static final class Mapper implements ResponseFieldMapper<Fragments> {
                /**
                 * Fragment descriptor keyed on __typename; readFragment reads the ProductFragment
                 * spread from the current product object.
                 */
                static final ResponseField[] $responseFields = {ResponseField.forFragment("__typename", "__typename", Collections.<ResponseField.Condition>emptyList())};
                final ProductFragment.Mapper productFragmentFieldMapper = new ProductFragment.Mapper();

                public Fragments map(ResponseReader reader) {
                    // The result of the ProductFragment mapper is null-checked by the Fragments
                    // constructor.
                    return new Fragments(reader.readFragment($responseFields[0], new ResponseReader.ObjectReader<ProductFragment>() {
                        public ProductFragment read(ResponseReader reader) {
                            return Mapper.this.productFragmentFieldMapper.map(reader);
                        }
                    }));
                }
            }

            public Fragments(ProductFragment productFragment) {
                this.productFragment = Utils.checkNotNull(productFragment, "productFragment == null");
            }

            public ProductFragment productFragment() {
                return this.productFragment;
            }

            public ResponseFieldMarshaller marshaller() {
                return new ResponseFieldMarshaller() {
                    public void marshal(ResponseWriter writer) {
                        // Adds the ProductFragment fields to the object the product marshaller is
                        // already writing.
                        writer.writeFragment(Fragments.this.productFragment.marshaller());
                    }
                };
            }

            public String toString() {
                if (this.$toString == null) {
                    this.$toString = "Fragments{productFragment=" + this.productFragment + "}";
                }
                return this.$toString;
            }

            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof Fragments) {
                    return this.productFragment.equals(((Fragments) o).productFragment);
                }
                return false;
            }

            public int hashCode() {
                if (!this.$hashCodeMemoized) {
                    // Same scheme as the account holder: the fragment hash XOR 1000003.
                    this.$hashCode = this.productFragment.hashCode() ^ 1000003;
                    this.$hashCodeMemoized = true;
                }
                return this.$hashCode;
            }
        }

        public Product(String __typename, Fragments fragments) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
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
                public void marshal(ResponseWriter writer) {
                    writer.writeString(Product.$responseFields[0], Product.this.__typename);
                    // The order matches the mapper: __typename first, then the fragment's fields.
                    Product.this.fragments.marshaller().marshal(writer);
                }
            };
        }

        public String toString() {
            if (this.$toString == null) {
                this.$toString = "Product{__typename=" + this.__typename + ", fragments=" + this.fragments + "}";
            }
            return this.$toString;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Product) {
                Product that = (Product) o;
                return this.__typename.equals(that.__typename) && this.fragments.equals(that.fragments);
            } else {
                return false;
            }
        }

        public int hashCode() {
            if (!this.$hashCodeMemoized) {
                // Folds __typename and the fragments holder with the same multiplier used across
                // this file.
                this.$hashCode = ((this.__typename.hashCode() ^ 1000003) * 1000003) ^ this.fragments.hashCode();
                this.$hashCodeMemoized = true;
            }
            return this.$hashCode;
        }
    }

    /**
     * Parameter order matches the mapper's reading order, not the order of the field declarations.
     */
    public ProductSaleFragment(String __typename, String product_sale_id, Product product, Account account, String number, String name, String description, String notes, double quantity, double unit_amount, double tax_rate, double tax, double total, int created_timestamp) {
        this.__typename = Utils.checkNotNull(__typename, "__typename == null");
        this.product_sale_id = Utils.checkNotNull(product_sale_id, "product_sale_id == null");
        this.product = Utils.checkNotNull(product, "product == null");
        this.account = Utils.checkNotNull(account, "account == null");
        // number is nullable in $responseFields, so it is stored without a check.
        this.number = number;
        this.name = Utils.checkNotNull(name, "name == null");
        this.description = Utils.checkNotNull(description, "description == null");
        // notes is also nullable and stored as given; equals and hashCode treat null as a value.
        this.notes = notes;
        this.quantity = quantity;
        this.unit_amount = unit_amount;
        this.tax_rate = tax_rate;
        this.tax = tax;
        this.total = total;
        this.created_timestamp = created_timestamp;
    }

    public String __typename() {
        return this.__typename;
    }

    public String product_sale_id() {
        return this.product_sale_id;
    }

    public Product product() {
        return this.product;
    }

    public Account account() {
        return this.account;
    }

    public String number() {
        return this.number;
    }

    public String name() {
        return this.name;
    }

    public String description() {
        return this.description;
    }

    public String notes() {
        return this.notes;
    }

    public double quantity() {
        return this.quantity;
    }

    public double unit_amount() {
        return this.unit_amount;
    }

    public double tax_rate() {
        return this.tax_rate;
    }

    public double tax() {
        return this.tax;
    }

    public double total() {
        return this.total;
    }

    public int created_timestamp() {
        return this.created_timestamp;
    }

    /**
     * Each call returns a new marshaller bound to this instance; it writes fields in
     * $responseFields index order.
     */
    public ResponseFieldMarshaller marshaller() {
        return new ResponseFieldMarshaller() {
            public void marshal(ResponseWriter writer) {
                writer.writeString(ProductSaleFragment.$responseFields[0], ProductSaleFragment.this.__typename);
                // The ID is written as a custom scalar with the same descriptor it was read from.
                writer.writeCustom((ResponseField.CustomTypeField) ProductSaleFragment.$responseFields[1], ProductSaleFragment.this.product_sale_id);
                // Nested objects delegate to their own marshallers, which write __typename and
                // then the fragment fields.
                writer.writeObject(ProductSaleFragment.$responseFields[2], ProductSaleFragment.this.product.marshaller());
                writer.writeObject(ProductSaleFragment.$responseFields[3], ProductSaleFragment.this.account.marshaller());
                writer.writeString(ProductSaleFragment.$responseFields[4], ProductSaleFragment.this.number);
                writer.writeString(ProductSaleFragment.$responseFields[5], ProductSaleFragment.this.name);
                writer.writeString(ProductSaleFragment.$responseFields[6], ProductSaleFragment.this.description);
                writer.writeString(ProductSaleFragment.$responseFields[7], ProductSaleFragment.this.notes);
                // The primitives are boxed to Double and Integer because the writer takes objects.
                writer.writeDouble(ProductSaleFragment.$responseFields[8], Double.valueOf(ProductSaleFragment.this.quantity));
                writer.writeDouble(ProductSaleFragment.$responseFields[9], Double.valueOf(ProductSaleFragment.this.unit_amount));
                writer.writeDouble(ProductSaleFragment.$responseFields[10], Double.valueOf(ProductSaleFragment.this.tax_rate));
                writer.writeDouble(ProductSaleFragment.$responseFields[11], Double.valueOf(ProductSaleFragment.this.tax));
                writer.writeDouble(ProductSaleFragment.$responseFields[12], Double.valueOf(ProductSaleFragment.this.total));
                writer.writeInt(ProductSaleFragment.$responseFields[13], Integer.valueOf(ProductSaleFragment.this.created_timestamp));
            }
        };
    }

    public String toString() {
        if (this.$toString == null) {
            // Nullable number and notes print as "null"; doubles use Java's default formatting.
            this.$toString = "ProductSaleFragment{__typename=" + this.__typename + ", product_sale_id=" + this.product_sale_id + ", product=" + this.product + ", account=" + this.account + ", number=" + this.number + ", name=" + this.name + ", description=" + this.description + ", notes=" + this.notes + ", quantity=" + this.quantity + ", unit_amount=" + this.unit_amount + ", tax_rate=" + this.tax_rate + ", tax=" + this.tax + ", total=" + this.total + ", created_timestamp=" + this.created_timestamp + "}";
        }
        return this.$toString;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ProductSaleFragment) {
            ProductSaleFragment that = (ProductSaleFragment) o;
            // Doubles are compared by their bit patterns, not with ==: two NaN totals compare
            // equal, while 0.0 and -0.0 do not. This matches Double.hashCode, keeping equal
            // objects' hashes equal. number and notes may be null on either side.
            if (this.__typename.equals(that.__typename) && this.product_sale_id.equals(that.product_sale_id) && this.product.equals(that.product) && this.account.equals(that.account) && ((this.number == null ? that.number == null : this.number.equals(that.number)) && this.name.equals(that.name) && this.description.equals(that.description) && ((this.notes == null ? that.notes == null : this.notes.equals(that.notes)) && Double.doubleToLongBits(this.quantity) == Double.doubleToLongBits(that.quantity) && Double.doubleToLongBits(this.unit_amount) == Double.doubleToLongBits(that.unit_amount) && Double.doubleToLongBits(this.tax_rate) == Double.doubleToLongBits(that.tax_rate) && Double.doubleToLongBits(this.tax) == Double.doubleToLongBits(that.tax) && Double.doubleToLongBits(this.total) == Double.doubleToLongBits(that.total) && this.created_timestamp == that.created_timestamp))) {
                return true;
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        if (!this.$hashCodeMemoized) {
            // Each step multiplies by 1000003 and then XORs in one field's hash, in declaration
            // order; h starts at 1, so the first multiply gives 1000003 before __typename is mixed
            // in. Overflow wraps silently.
            int h = 1;
            h *= 1000003;
            h ^= this.__typename.hashCode();
            h *= 1000003;
            h ^= this.product_sale_id.hashCode();
            h *= 1000003;
            h ^= this.product.hashCode();
            h *= 1000003;
            h ^= this.account.hashCode();
            h *= 1000003;
            // A null number contributes 0, matching the null handling in equals.
            h ^= (this.number == null) ? 0 : this.number.hashCode();
            h *= 1000003;
            h ^= this.name.hashCode();
            h *= 1000003;
            h ^= this.description.hashCode();
            h *= 1000003;
            h ^= (this.notes == null) ? 0 : this.notes.hashCode();
            h *= 1000003;
            // Double.hashCode folds the 64-bit pattern as bits ^ (bits >>> 32), so values that
            // differ only in sign bit or NaN form hash apart just as equals tells them apart.
            h ^= Double.valueOf(this.quantity).hashCode();
            h *= 1000003;
            h ^= Double.valueOf(this.unit_amount).hashCode();
            h *= 1000003;
            h ^= Double.valueOf(this.tax_rate).hashCode();
            h *= 1000003;
            h ^= Double.valueOf(this.tax).hashCode();
            h *= 1000003;
            h ^= Double.valueOf(this.total).hashCode();
            h *= 1000003;
            // The int timestamp is XORed in directly as the last step.
            h ^= this.created_timestamp;
            this.$hashCode = h;
            // The flag is set after $hashCode is stored, so a reader that sees true also sees the
            // stored value.
            this.$hashCodeMemoized = true;
        }
        return this.$hashCode;
    }
}
