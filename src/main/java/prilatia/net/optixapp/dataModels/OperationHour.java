package prilatia.net.optixapp.dataModels;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import prilatia.net.optixapp.bookings.BookingScheduler;

/**
 * Opening hours of a location on one day of the week, in minutes of the day.
 */
public class OperationHour {

    public final int openingAtDayMinutes;
    public final int closingAtDayMinutes;
    public final boolean isClosed;

    public OperationHour(int openingAtDayMinutes, int closingAtDayMinutes, boolean isClosed) {
        this.openingAtDayMinutes = openingAtDayMinutes;
        this.closingAtDayMinutes = closingAtDayMinutes;
        this.isClosed = isClosed;
    }

    /** "08:30" gives 510; "00:00" as a closing time gives 1440. */
    static int minutes(String time, boolean closing) {
        try {
            String[] parts = time.split(":");
            int minutes = Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
            return closing && minutes == 0 ? BookingScheduler.DAY_MINUTES_MIDNIGHT : minutes;
        } catch (RuntimeException e) {
            return closing ? BookingScheduler.DAY_MINUTES_MIDNIGHT : 0;
        }
    }

    static String time(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The server counts days 1 (Monday) to 7 (Sunday); the map is keyed by Calendar.DAY_OF_WEEK. */
    static int calendarDay(int isoDay) {
        return isoDay % 7 + 1;
    }

    /**
     * Every day of the week, keyed by Calendar.DAY_OF_WEEK. Days without hours are closed; a
     * location open around the clock is open 0 to 1440 every day.
     */
    static Map<Integer, OperationHour> week(Map<Integer, OperationHour> open, boolean allDay) {
        Map<Integer, OperationHour> week = new HashMap<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            OperationHour hour = open.get(day);
            week.put(day, allDay ? new OperationHour(0, BookingScheduler.DAY_MINUTES_MIDNIGHT, false) : hour != null ? hour : new OperationHour(0, 0, true));
        }
        return week;
    }

    public static Map<Integer, OperationHour> fromJson(JSONArray hours, boolean allDay) {
        Map<Integer, OperationHour> open = new HashMap<>();
        for (int i = 0; hours != null && i < hours.length(); i++) {
            JSONObject hour = hours.optJSONObject(i);
            if (hour == null) continue;
            open.put(calendarDay(hour.optInt("day")), new OperationHour(minutes(hour.optString("open"), false),
                    minutes(hour.optString("close"), true), false));
        }
        return week(open, allDay);
    }

    /** Reads and writes the server's "hours" array of {day, open, close}. */
    public static class HoursAdapter extends TypeAdapter<Map<Integer, OperationHour>> {
        @Override
        public void write(JsonWriter out, Map<Integer, OperationHour> value) throws IOException {
            out.beginArray();
            for (Map.Entry<Integer, OperationHour> entry : value.entrySet()) {
                if (entry.getValue().isClosed) continue;
                out.beginObject();
                out.name("day").value((entry.getKey() + 5) % 7 + 1);
                out.name("open").value(time(entry.getValue().openingAtDayMinutes));
                out.name("close").value(time(entry.getValue().closingAtDayMinutes));
                out.endObject();
            }
            out.endArray();
        }

        @Override
        public Map<Integer, OperationHour> read(JsonReader in) throws IOException {
            Map<Integer, OperationHour> open = new HashMap<>();
            in.beginArray();
            while (in.hasNext()) {
                int day = 0;
                String opening = "00:00", closing = "00:00";
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else if (name.equals("day")) {
                        day = in.nextInt();
                    } else if (name.equals("open")) {
                        opening = in.nextString();
                    } else if (name.equals("close")) {
                        closing = in.nextString();
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                open.put(calendarDay(day), new OperationHour(minutes(opening, false), minutes(closing, true), false));
            }
            in.endArray();
            return week(open, false);
        }
    }
}
