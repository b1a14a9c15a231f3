package com.lordavel.votes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** MiniJson (common/), compile dans les deux plugins. */
class MiniJsonTest {

    @Test
    void readsNestedValuesEscapesAndNumbersAndWritesThemBack() {
        Map<String, Object> doc = MiniJson.parseObject(
                " {\"b\": {\"list\": [1, -2.5, 1e3, true, false, null, []]}, \"a\": \"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\\ud83d\\ude00\"} ");
        assertEquals(List.of("b", "a"), List.copyOf(doc.keySet()));
        assertEquals(Arrays.asList(1L, -2.5, 1000.0, true, false, null, List.of()), ((Map<?, ?>) doc.get("b")).get("list"));
        assertEquals("\"\\/\b\f\n\r\t\u00e9\ud83d\ude00", doc.get("a"));
        assertEquals(doc, MiniJson.parseObject(MiniJson.stringify(doc)));
        Map<String, Object> written = new LinkedHashMap<>();
        written.put("k", "a\"\u0001");
        written.put("n", Arrays.asList(7L, null));
        assertEquals("{\"k\":\"a\\\"\\u0001\",\"n\":[7,null]}", MiniJson.stringify(written));
    }

    @Test
    void rejectsMalformedText() {
        for (String text : List.of("", "[1]", "{\"a\":1,}", "{\"a\" 1}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}",
                "{\"a\":01}", "{\"a\":tru}", "{\"a\":\"open}", "{} {}", "{\"a\":99999999999999999999}")) {
            assertThrows(IllegalArgumentException.class, () -> MiniJson.parseObject(text), text);
        }
    }
}
