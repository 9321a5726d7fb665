/*
 * JSON helpers. parseJson converts a Jackson tree into a typed object using one shared
 * ObjectMapper, and writeJsonStream writes a bottle's vintages as an indented JSON array through
 * Gson.
 */
package com.ixverix.utilities;

import android.util.Log;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.Vintage;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class JsonUtils {
  /**
   * Shared by every caller through defaultMapper. Null fields are left out when writing, and
   * unknown properties are ignored when reading, so extra fields in the input do not fail parsing.
   */
  private static ObjectMapper sObjectMapper = new ObjectMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * A conversion failure is logged with the target class name and rethrown unchecked, so callers
   * get a RuntimeException instead of a null result.
   */
  public static <T> T parseJson(JsonNode node, Class<T> obj) {
    try {
      return defaultMapper().treeToValue(node, obj);
    } catch (IOException e) {
      Log.e("jsonutils", "Failed to parse JSON entity " + obj.getSimpleName(), e);
      throw new RuntimeException(e);
    }
  }

  public void writeJsonStream(OutputStream out, Bottle bottle) throws IOException {
    // Closing the writer at the end also closes out, so the caller's stream cannot be written to
    // afterward.
    JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
    writer.setIndent("  ");
    Gson gson = new Gson();
    writer.beginArray();
    for( Vintage v: bottle.getVintageList()) gson.toJson(v, Vintage.class, writer);
    writer.endArray();
    writer.close();
  }

  public static ObjectMapper defaultMapper() {
    return sObjectMapper;
  }
}
