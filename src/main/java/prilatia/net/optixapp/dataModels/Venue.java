/*
 * Builds the venue from one JSON object, reading each key with a fallback so that a missing key
 * leaves a default value instead of failing. Nested objects (integrations, custom_terms,
 * app_config, payout_gateway, membership) are read only when present, and their fields stay null
 * otherwise. The Gson names on the fields are flat, while the constructor reads skype_business and
 * the terms text from nested objects, so the two JSON shapes differ.
 */
package prilatia.net.optixapp.dataModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import prilatia.net.optixapp.payments.model.PayoutGateway;
import prilatia.net.optixapp.venue.Membership;
import prilatia.net.optixapp.venue.VenueAppConfig;

/**
 * The venue (organization) the app works for, as read from venues/get.
 */
public class Venue {

    @Expose @SerializedName("venue_id") public int venueId;
    @Expose public String name;
    @Expose public String description;
    @Expose public String timezone;
    @Expose public String currency;
    @Expose @SerializedName("currency_symbol") public String currencySymbol;
    /** Day of the month plans are billed, -1 when not set. */
    @Expose @SerializedName("billing_date") public int billingDate;
    @Expose @SerializedName("tax_rate") public float taxRate;
    @Expose @SerializedName("sso_sign_on") public boolean ssoSignOn;
    @Expose @SerializedName("skype_business") public boolean skypeBusiness;
    @Expose @SerializedName("terms_version") public String termsVersion;
    /** HTML of the venue's own terms, null when it has none. */
    @Expose @SerializedName("venue_terms") public String venueTerms;
    @Expose @SerializedName("logo_url") public String logoImageUrl;
    @Expose @SerializedName("payment_instructions") public String paymentInstructions;
    @Expose @SerializedName("app_config") public VenueAppConfig appConfig;
    /**
     * Starts empty so the constructor only appends to it; a missing or empty extension_links array
     * leaves an empty list.
     */
    @Expose @SerializedName("extension_links") public ArrayList<ExtensionLink> extensionLinks = new ArrayList<>();
    @Expose @SerializedName("payout_gateway") public PayoutGateway payoutGateway;
    @Expose public Membership membership;

    public Venue(JSONObject json) {
        // -1 when venue_id is missing or not numeric.
        venueId = json.optInt("venue_id", -1);
        name = JsonFields.optText(json, "name", "");
        description = JsonFields.optText(json, "description", "");
        timezone = JsonFields.optText(json, "timezone", null);
        currency = JsonFields.optText(json, "currency", "");
        // Falls back to "$" when no symbol is sent, while currency itself falls back to an empty
        // string.
        currencySymbol = JsonFields.optText(json, "currency_symbol", "$");
        billingDate = json.optInt("billing_date", -1);
        // Read as a double and narrowed to float; 0 when absent.
        taxRate = (float) json.optDouble("tax_rate", 0);
        ssoSignOn = JsonFields.optFlag(json, "sso_sign_on");
        JSONObject integrations = json.optJSONObject("integrations");
        // The null check comes first, so a missing integrations object gives false without being
        // read.
        skypeBusiness = integrations != null && JsonFields.optFlag(integrations, "skype_business");
        termsVersion = JsonFields.optText(json, "terms_version", "");
        JSONObject terms = json.optJSONObject("custom_terms");
        // Null both when custom_terms is missing and when it has no text.
        venueTerms = terms == null ? null : JsonFields.optText(terms, "text", null);
        logoImageUrl = JsonFields.optText(json, "logo_url", null);
        paymentInstructions = JsonFields.optText(json, "payment_instructions", "");
        JSONObject config = json.optJSONObject("app_config");
        if (config != null) appConfig = new VenueAppConfig(config);
        JSONArray links = json.optJSONArray("extension_links");
        // The null test sits in the loop condition, so a missing array skips the loop; entries
        // that are not objects are skipped below.
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null) extensionLinks.add(new ExtensionLink(JsonFields.optText(link, "title", ""), JsonFields.optText(link, "url", "")));
        }
        JSONObject gateway = json.optJSONObject("payout_gateway");
        // Arguments go in the order gateway, environment key, type; without payout_gateway the
        // field stays null.
        if (gateway != null) payoutGateway = new PayoutGateway(JsonFields.optText(gateway, "gateway", ""),
                JsonFields.optText(gateway, "environment_key", ""), JsonFields.optText(gateway, "type", ""));
        JSONObject membershipJson = json.optJSONObject("membership");
        if (membershipJson != null) membership = new Membership(membershipJson);
    }
}
