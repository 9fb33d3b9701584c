/*
 * Builds requests from literal JSON replies and checks the lenient readers. Absent keys and wrong
 * types read as an empty string or 0, and validJsonValue accepts only keys that hold a usable
 * value.
 */
package com.drasarex.breakingbelizenews;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TanaHTTPRequestTest {
    @Test
    public void missingOrMistypedValuesReadAsDefaults() throws Exception {
        TanaHTTPRequest answer = new TanaHTTPRequest(1, "", new JSONObject(
                "{\"pointer\":\"ten\",\"morerecords\":1,\"unreadtext\":\"\",\"hasbeenbookmarked\":null,\"newsarray\":[],\"headline\":\"Rain\"}"));
        assertEquals("", answer.parseJsonString("footer"));
        assertEquals("Rain", answer.parseJsonString("headline"));
        // "ten" is not a number, so pointer reads 0, the same as the absent views.
        assertEquals(0, answer.parseJsonInt("pointer"));
        assertEquals(0, answer.parseJsonInt("views"));
        assertEquals(1, answer.parseJsonInt("morerecords"));

        // An empty string, JSON null and an absent key are all invalid, while an empty array is
        // valid.
        assertFalse(answer.validJsonValue("unreadtext"));
        assertFalse(answer.validJsonValue("hasbeenbookmarked"));
        assertFalse(answer.validJsonValue("footer"));
        assertTrue(answer.validJsonValue("newsarray"));

        // With a null JSON object every reader falls back to its default without throwing.
        TanaHTTPRequest empty = new TanaHTTPRequest(0, "failed", null);
        assertEquals("", empty.parseJsonString("headline"));
        assertEquals(0, empty.parseJsonInt("pointer"));
        assertFalse(empty.validJsonValue("headline"));
    }
}
