/*
 * Checks the JSON that JsonDataEncoderBuilder produces. It covers nested objects through a
 * registered ObjectEncoder, built-in handling of lists, arrays, bytes, maps and dates, and a
 * null-skipping setting changed after build. It also checks which encoder wins when object and
 * value encoders are registered for one type, and the error for a type with no encoder.
 */
package com.google.firebase.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonDataEncoderBuilderTest {
  /**
   * A linked chain of points, where a null next ends the chain and is written as JSON null.
   */
  static final class Point {
    final int x;
    final int y;
    final Point next;

    Point(int x, int y, Point next) {
      this.x = x;
      this.y = y;
      this.next = next;
    }
  }

  /**
   * Output order follows the order of add calls, and nested opens a child object in place, so meta
   * lands between x and y. For Point(1, 2) sum is 3, and for Point(3, 4) it is 7.
   */
  static final ObjectEncoder<Point> POINT =
      (p, ctx) -> {
        ctx.add("x", p.x);
        ctx.nested("meta").add("sum", p.x + p.y);
        // add returns the context, so calls chain, and next goes back through this same encoder.
        ctx.add("y", p.y).add("next", p.next);
      };

  @Test
  public void encodesObjectsCollectionsAndBuiltInTypes() throws Exception {
    // LinkedHashMap keeps insertion order, which the expected string depends on.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("point", new Point(1, 2, new Point(3, 4, null)));
    m.put("list", Arrays.asList(1.5, "a\"b", true));
    m.put("ints", new int[] {7, 8});
    // Bytes are written as Base64 text, so "hi" becomes aGk=.
    m.put("bytes", "hi".getBytes("UTF-8"));
    // Date(0) is the epoch, written as an ISO-8601 UTC string with milliseconds.
    m.put("map", Collections.singletonMap("date", new Date(0)));
    String json = new JsonDataEncoderBuilder().registerObjectEncoder(Point.class, POINT).build()
        .encode(m);
    assertEquals("{\"point\":{\"x\":1,\"meta\":{\"sum\":3},\"y\":2,\"next\":"
        + "{\"x\":3,\"meta\":{\"sum\":7},\"y\":4,\"next\":null}},"
        + "\"list\":[1.5,\"a\\\"b\",true],\"ints\":[7,8],\"bytes\":\"aGk=\","
        + "\"map\":{\"date\":\"1970-01-01T00:00:00.000Z\"}}", json);
  }

  @Test
  public void ignoringNullsAlsoChangesEncodersAlreadyBuilt() throws Exception {
    JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder();
    // The encoder is built before the flag changes, yet it then drops a, so the setting takes
    // effect at encode time rather than at build.
    DataEncoder encoder = builder.build();
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("a", null);
    m.put("b", false);
    assertEquals("{\"a\":null,\"b\":false}", encoder.encode(m));
    builder.setIgnoreNullValues(true);
    assertEquals("{\"b\":false}", encoder.encode(m));
  }

  @Test
  public void latestRegistrationWinsBetweenObjectAndValueEncoders() throws Exception {
    ObjectEncoder<String> length = (s, ctx) -> ctx.add("length", s.length());
    ValueEncoder<String> upper = (s, ctx) -> ctx.add(s.toUpperCase());
    JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder();
    builder.registerObjectEncoder(String.class, length);
    assertEquals("{\"length\":3}", builder.build().encode("abc"));
    // A value encoder registered later for String replaces the object encoder, so "abc" becomes
    // the string ABC instead of {"length":3}.
    builder.configure(config -> config.registerEncoder(String.class, upper));
    assertEquals("\"ABC\"", builder.build().encode("abc"));
  }

  @Test
  public void unknownTypeFailsNamingIt() {
    // Thread has no encoder, and the failure from inside the list names its full class.
    EncodingException e = assertThrows(EncodingException.class,
        () -> new JsonDataEncoderBuilder().build().encode(Collections.singletonList(new Thread())));
    assertEquals("Couldn't find encoder for type java.lang.Thread", e.getMessage());
  }
}
