package prilatia.net.optixapp.dataModels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import prilatia.net.optixapp.adapters.CustomPropertyItem;
import prilatia.net.optixapp.utilities.AppUtil;

/**
 * A custom profile property defined by the venue, with the member's stored values.
 */
public class Property implements Parcelable {

    public static final class Companion {
        private Companion() {}

        public enum PropertyInputType { TEXT, TEXT_AREA, TEL, EMAIL, DATE, NUMBER, SELECT, MULTIPLE }
    }

    @Expose @SerializedName("property_id") private int propertyId;
    @Expose @SerializedName("name") private String label;
    @Expose private String description;
    @Expose private String placeholder;
    @Expose private String type;
    @Expose private String rules;
    @Expose @SerializedName("is_required") private int required;
    @Expose @SerializedName("display_onboarding") private int onboarding;
    @Expose private List<PropertyOption> options;
    @Expose private List<Value> values;

    protected Property(Parcel in) {
        propertyId = in.readInt();
        label = in.readString();
        description = in.readString();
        placeholder = in.readString();
        type = in.readString();
        rules = in.readString();
        required = in.readInt();
        onboarding = in.readInt();
        options = new ArrayList<>();
        in.readTypedList(options, PropertyOption.CREATOR);
        values = new ArrayList<>();
        in.readTypedList(values, Value.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(propertyId);
        dest.writeString(label);
        dest.writeString(description);
        dest.writeString(placeholder);
        dest.writeString(type);
        dest.writeString(rules);
        dest.writeInt(required);
        dest.writeInt(onboarding);
        dest.writeTypedList(getOptions());
        dest.writeTypedList(getValues());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Property> CREATOR = new Creator<Property>() {
        public Property createFromParcel(Parcel in) { return new Property(in); }

        public Property[] newArray(int size) { return new Property[size]; }
    };

    public int getPropertyId() { return propertyId; }

    public String getLabel() { return label == null ? "" : label; }

    public String getDescription() { return description == null ? "" : description; }

    public String getPlaceholder() { return placeholder == null ? "" : placeholder; }

    /** A regular expression a text value must match, or null for none. */
    public String getRules() { return rules; }

    public boolean isRequired() { return required == 1; }

    public boolean displayOnboarding() { return onboarding == 1; }

    public List<Value> getValues() {
        if (values == null) values = new ArrayList<>();
        return values;
    }

    public void setValues(List<Value> values) { this.values = values; }

    private List<PropertyOption> getOptions() { return options == null ? new ArrayList<PropertyOption>() : options; }

    public Companion.PropertyInputType getInputType() {
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        switch (t) {
            case "textarea": case "text_area": case "multiline": return Companion.PropertyInputType.TEXT_AREA;
            case "tel": case "phone": return Companion.PropertyInputType.TEL;
            case "email": return Companion.PropertyInputType.EMAIL;
            case "date": return Companion.PropertyInputType.DATE;
            case "number": return Companion.PropertyInputType.NUMBER;
            case "single": case "select": case "radio": return Companion.PropertyInputType.SELECT;
            case "multiple": case "multi": case "checkbox": return Companion.PropertyInputType.MULTIPLE;
            default: return Companion.PropertyInputType.TEXT;
        }
    }

    public int getTextInputType() {
        switch (getInputType()) {
            case TEXT_AREA: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            case TEL: return InputType.TYPE_CLASS_PHONE;
            case EMAIL: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case NUMBER: return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            default: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
    }

    public boolean getSingleLineMode() { return getInputType() != Companion.PropertyInputType.TEXT_AREA; }

    /** The options numbered in list order, for the selection dialogs and list items. */
    public List<PropertyOption> getPropertyOptions() {
        List<PropertyOption> list = new ArrayList<>();
        List<PropertyOption> source = getOptions();
        for (int i = 0; i < source.size(); i++) {
            list.add(new PropertyOption(source.get(i).getPropertyOptionId(), propertyId, source.get(i).getValue(), i));
        }
        return list;
    }

    public ArrayList<String> getOptionList() {
        ArrayList<String> list = new ArrayList<>();
        for (PropertyOption option : getOptions()) list.add(option.getValue());
        return list;
    }

    /** Indexes of the options held in the stored values, matched by option id or else by text. */
    public ArrayList<Integer> getSelectedValueIndexes() {
        ArrayList<Integer> indexes = new ArrayList<>();
        List<PropertyOption> source = getOptions();
        for (int i = 0; i < source.size(); i++) {
            for (Value value : getValues()) {
                if (value.getPropertyOptionId() > 0 ? value.getPropertyOptionId() == source.get(i).getPropertyOptionId()
                        : source.get(i).getValue().equals(value.getValue())) {
                    indexes.add(i);
                    break;
                }
            }
        }
        return indexes;
    }

    public int getSelectedValueIndex() {
        ArrayList<Integer> indexes = getSelectedValueIndexes();
        return indexes.isEmpty() ? -1 : indexes.get(0);
    }

    /** The option id for each text, or -1 where no option has that text. */
    public ArrayList<Integer> getOptionIds(ArrayList<String> valueList) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String text : valueList) {
            int id = -1;
            for (PropertyOption option : getOptions()) {
                if (option.getValue().equals(text)) {
                    id = option.getPropertyOptionId();
                    break;
                }
            }
            ids.add(id);
        }
        return ids;
    }

    public boolean isValueSet() {
        return !getValues().isEmpty() && !AppUtil.isNull(getValues().get(0).getValue())
                && !getValues().get(0).getValue().trim().isEmpty();
    }

    /** The stored values joined for display, "" when none. */
    public String getValue() {
        StringBuilder text = new StringBuilder();
        for (Value value : getValues()) {
            if (value.getValue() == null || value.getValue().isEmpty()) continue;
            if (text.length() > 0) text.append(", ");
            text.append(value.getValue());
        }
        return text.toString();
    }

    /** The stored yyyy-MM-dd date, or today when none is stored or it does not parse. */
    public Calendar getSelectedDate(Context context) {
        Calendar calendar = AppUtil.getCalendarInstance(context);
        if (isValueSet()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            try {
                calendar.setTime(format.parse(getValues().get(0).getValue()));
            } catch (ParseException ignored) {
            }
        }
        return calendar;
    }

    /** Whether the property is listed on the member's own profile; onboarding lists only its flagged ones. */
    public boolean showMemberProperty(boolean onboarding) {
        return !onboarding || displayOnboarding();
    }

    public CustomPropertyItem createCustomPropertyItem() {
        boolean valueSet = isValueSet();
        String subtitle = valueSet ? getValue() : getPlaceholder().isEmpty() ? getDescription() : getPlaceholder();
        return new CustomPropertyItem(isRequired() ? getLabel() + " *" : getLabel(), subtitle, this, false, isRequired(), !valueSet);
    }
}
