package prilatia.net.optixapp.dataModels;

/**
 * A taken span of one day in the booking scheduler, in minutes of the day, drawn in color.
 */
public class SchedulerItemInfo {

    public final int startTimeMinutes;
    public final int endTimeMinutes;
    public final int color;
    public String firstname = "";
    public String lastname = "";

    public SchedulerItemInfo(int startTimeMinutes, int endTimeMinutes, int color) {
        this.startTimeMinutes = startTimeMinutes;
        this.endTimeMinutes = endTimeMinutes;
        this.color = color;
    }

    /** Names the person who booked the span. */
    public void setUserInformation(String firstname, String lastname) {
        this.firstname = firstname == null ? "" : firstname;
        this.lastname = lastname == null ? "" : lastname;
    }
}
