/*
 * Holds immutable row data for the payment methods list. Three public constructors chain into one
 * private one, so each item carries either an image resource or an image URL, with the unused one
 * left as -1 or null.
 */
package prilatia.net.optixapp.adapters;

/**
 * Row of the payment methods overview: a group header or the personal or team payment method.
 */
public class MainOptionItem {

    /**
     * Header items are drawn as section titles and cannot be tapped in the list.
     */
    public enum MainOptionItemType {
        Header, Personal, AdminTeam
    }

    public final String title;
    public final String subtitle;
    public final String imageUrl;
    public final int imageRes;
    public final MainOptionItemType itemType;
    public final int id;
    public final boolean unverified;

    public MainOptionItem(String title, String subtitle, String imageUrl, MainOptionItemType itemType, int id) {
        // Items built with this constructor count as verified.
        this(title, subtitle, imageUrl, itemType, id, false);
    }

    public MainOptionItem(String title, String subtitle, int imageRes, MainOptionItemType itemType, int id) {
        this(title, subtitle, null, imageRes, itemType, id, false);
    }

    public MainOptionItem(String title, String subtitle, String imageUrl, MainOptionItemType itemType, int id, boolean unverified) {
        // An imageRes of -1 makes the adapter load imageUrl instead of a resource.
        this(title, subtitle, imageUrl, -1, itemType, id, unverified);
    }

    private MainOptionItem(String title, String subtitle, String imageUrl, int imageRes, MainOptionItemType itemType, int id, boolean unverified) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.imageRes = imageRes;
        this.itemType = itemType;
        this.id = id;
        this.unverified = unverified;
    }
}
