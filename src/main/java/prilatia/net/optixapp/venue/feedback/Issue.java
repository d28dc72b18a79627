/*
 * Immutable descriptions of the reportable issue kinds: ALL_ISSUES fixes six of them, each with a
 * title, a drawable and a colour resource, and an unmodifiable list of option titles. An issue
 * holds no chosen option until withSelectedOption makes a copy with an index into its options; the
 * copy shares the source's option list. toString gives the title.
 */
package prilatia.net.optixapp.venue.feedback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import prilatia.net.optixapp.R;

/**
 * A kind of problem a member can report, with its finer options. The titles are sent to the server
 * as the report's categories.
 */
public class Issue {

    /**
     * The list is wrapped unmodifiable, so add, remove or set on it throws
     * UnsupportedOperationException.
     */
    public static final List<Issue> ALL_ISSUES = Collections.unmodifiableList(Arrays.asList(
            new Issue("Cleaning", R.drawable.ic_issue_cleaning, R.color.colorPrimary, "Spill", "Trash", "Washroom", "Other"),
            new Issue("Internet", R.drawable.ic_issue_internet, R.color.colorAccent, "Wi-Fi", "Wired connection", "Printer"),
            new Issue("Temperature", R.drawable.ic_issue_temperature, R.color.princeton_orange, "Too hot", "Too cold"),
            new Issue("Noise", R.drawable.ic_issue_noise, R.color.alert_red, "People", "Music", "Construction"),
            new Issue("Supplies", R.drawable.ic_issue_supplies, R.color.checkin_green, "Coffee", "Paper", "Kitchen"),
            new Issue("Other", R.drawable.ic_issue_other_hazard, R.color.black_secondary, "Hazard", "Something else")));

    public final String title;
    public final int drawableResID;
    public final int colorResID;
    public final List<Option> options;
    /** Index into options, or Integer.MIN_VALUE when none is chosen. */
    public final int selectedOption;

    private Issue(String title, int drawableResID, int colorResID, List<Option> options, int selectedOption) {
        this.title = title;
        this.drawableResID = drawableResID;
        this.colorResID = colorResID;
        this.options = options;
        this.selectedOption = selectedOption;
    }

    private Issue(String title, int drawableResID, int colorResID, String... options) {
        // Integer.MIN_VALUE marks no choice, as it can never be a valid index.
        this(title, drawableResID, colorResID, optionList(options), Integer.MIN_VALUE);
    }

    private static List<Option> optionList(String... titles) {
        Option[] options = new Option[titles.length];
        for (int i = 0; i < titles.length; i++) options[i] = new Option(titles[i]);
        // Arrays.asList keeps the array order, so option indexes follow the order of the titles
        // given.
        return Collections.unmodifiableList(Arrays.asList(options));
    }

    /** A copy of the issue with the option chosen; an index out of range chooses none. */
    public static Issue withSelectedOption(Issue issue, int selectedOption) {
        // Example: for Temperature, which has two options, 1 is kept while 2 or -1 become
        // Integer.MIN_VALUE.
        boolean valid = selectedOption >= 0 && selectedOption < issue.options.size();
        // The option list object is shared with the source issue, not copied.
        return new Issue(issue.title, issue.drawableResID, issue.colorResID, issue.options, valid ? selectedOption : Integer.MIN_VALUE);
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * The constructor is package-private, so options are made only within this package.
     */
    public static final class Option {
        public final String title;

        Option(String title) {
            this.title = title;
        }
    }
}
