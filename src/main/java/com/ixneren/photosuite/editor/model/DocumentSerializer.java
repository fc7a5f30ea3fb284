/*
 * Converts documents to and from JSON with Gson, wrapping fields declared as UndoState so the
 * concrete subclass survives a round trip. Writing looks up the runtime class in a fixed table and
 * emits its constant name under "type" and the object under "data". Reading maps that name back to
 * a class name, loads the class by reflection and parses "data" as that class. Classes outside the
 * table cannot be written, and stored type names must keep matching the table's constants.
 */
package com.ixneren.photosuite.editor.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.undo.CropImageState;
import com.ixneren.common.android.undo.DrawImageState;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.MixImageState;
import com.ixneren.common.android.undo.StickerImageState;
import com.ixneren.common.android.undo.TextImageState;
import com.ixneren.common.android.undo.UndoState;

import java.lang.reflect.Type;

/**
 * Own serializer for documents:
 *   undo states are written wrapped with a type name, so they can be read back as their concrete class.
 */
public class DocumentSerializer {

    public static Document fromJson(String json) {
        return createGson().fromJson(json, Document.class);
    }

    /**
     * The adapter is registered for the exact UndoState type, so it applies where that type is
     * declared, not to fields declared as a subclass.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(UndoState.class, new UndoStateSerializer<UndoState>())
                .create();
    }


    public static class UndoStateSerializer<T> implements JsonSerializer<T>, JsonDeserializer<T> {

        private static final String TAG = "UndoStateSerializer";

        /**
         * Constant names are written into the JSON, so renaming or removing one makes existing
         * documents with that type unreadable. The last entry names its class by string, so that
         * class is only loaded when such a state is read.
         */
        private enum SerializableUndoState implements Proguard.Keep {
            IMAGE_STATE(ImageState.class),
            CROPPED_IMAGE_STATE(CropImageState.class),
            MIX_IMAGE_STATE(MixImageState.class),
            TEXT_IMAGE_STATE(TextImageState.class),
            DRAW_IMAGE_STATE(DrawImageState.class),
            STICKER_IMAGE_STATE(StickerImageState.class),
            AUTO_RESHAPE_STATE("com.ixneren.facechanger2.plugin.AutoReshapeUndoState");

            private String className;

            SerializableUndoState(Class<?> clazz) {
                className = clazz.getName();
            }

            SerializableUndoState(String className) {
                this.className = className;
            }

            static SerializableUndoState enumFromClassName(String className) {
                for (SerializableUndoState state : values()) {
                    if (state.getClassName().equals(className)) {
                        return state;
                    }
                }
                // Thrown while writing, so saving a document whose undo stack holds an unlisted
                // state class fails rather than producing data that could not be read back.
                throw new IllegalStateException("can't find mapping for: " + className);
            }

            public String getClassName() {
                return className;
            }
        }

        /**
         * A missing member is reported as JsonParseException so Gson callers see an ordinary parse
         * failure.
         */
        private JsonElement getMember(JsonObject wrapper, String memberName) {
            JsonElement jsonElement = wrapper.get(memberName);
            if (jsonElement == null) {
                throw new JsonParseException("no '" + memberName + "' member found in what was expected to be an interface wrapper");
            }
            return jsonElement;
        }


        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object element fails this cast with ClassCastException, not
            // JsonParseException.
            JsonObject wrapper = (JsonObject) json;

            JsonElement typeNameElement = getMember(wrapper, "type");
            JsonElement dataElement = getMember(wrapper, "data");

            try {
                // valueOf throws IllegalArgumentException for an unknown type name, and this is
                // not caught here. Only a failed class load is logged and rethrown as
                // JsonParseException.
                Class<?> undoStateClass = Class.forName(SerializableUndoState.valueOf(typeNameElement.getAsString()).getClassName());

                return context.deserialize(dataElement, undoStateClass);
            } catch (ClassNotFoundException e) {
                Log.logError(TAG, "Illegal document found ", e);
                throw new JsonParseException(e);
            }
        }

        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            // Example: a CropImageState is written as {"type":"CROPPED_IMAGE_STATE","data":{...its
            // fields...}}.
            result.addProperty("type", SerializableUndoState.enumFromClassName(src.getClass().getName()).name());
            // context.serialize(src) uses the runtime class, so the object is written with the
            // adapter for its own class instead of being wrapped again.
            result.add("data", context.serialize(src));

            return result;
        }
    }

}
