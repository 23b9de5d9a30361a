/*
 * Converts lists of ClipDescriptor to and from JSON with one static Gson instance, built once in
 * the static initializer and shared by both methods. A custom Date adapter writes every Date as a
 * JSON number of epoch milliseconds and reads it back the same way. A JSON null maps to a null
 * Date in both directions.
 */
package com.app.comroads.comroads.camera;

import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventJson {
    private static Gson gson;
    private static Type listType;

    static {
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new EventDateAdapter())
                .create();
        // The anonymous TypeToken subclass keeps the ArrayList<ClipDescriptor> element type that
        // erasure would otherwise drop. This lets Gson build ClipDescriptor objects rather than
        // generic maps.
        listType = new TypeToken<ArrayList<ClipDescriptor>>() {}.getType();
    }

    public static List<ClipDescriptor> fromJson(String description) {
        return gson.fromJson(description, listType);
    }

    public static String toJson(List<ClipDescriptor> clips) {
        return gson.toJson(clips);
    }

    // dates are stored as epoch milliseconds
    private static class EventDateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter jsonWriter, Date event) throws IOException {
            writeDate(jsonWriter, (Date) event);
        }

        @Override
        public Date read(JsonReader jsonReader) throws IOException {
            return readDate(jsonReader);
        }

        public Date readDate(JsonReader in) throws IOException {
            // Consumes the null token so the reader advances past it. Otherwise a number such as
            // 1000 becomes the Date 1000 ms after the epoch.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Date(in.nextLong());
        }

        public void writeDate(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }
    }
}
