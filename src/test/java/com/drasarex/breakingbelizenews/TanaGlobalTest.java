/*
 * Checks how request failures become user messages and how locations are matched by name and by
 * id. send issues a call by name with a description of the action and key/value parameters. The
 * resulting errormessage combines that description with the error code.
 */
package com.drasarex.breakingbelizenews;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TanaGlobalTest extends AppTestBase {
    @Test
    public void requestErrorsCarryTheirCodeAndTheNewsLeavesOutTryAgain() {
        // Code 2 comes with a JSON reply, so parseJsonString still reads the server's own message
        // from it.
        TanaHTTPRequest refused = send("load-story", "load this story", "storyid", "999");
        assertEquals(0, refused.status);
        assertEquals("We encountered an error while trying to load this story. Error code 2. Please try again.", refused.errormessage);
        assertEquals("This story could not be found.", refused.parseJsonString("errormessage"));
        // For "load the news" no "Please try again." is added, even with code 2.
        assertEquals("We encountered an error while trying to load the news. Error code 2.",
                send("load-main-news", "load the news", "pointer", "0", "searchterm", "", "category", "77").errormessage);

        // Code 3 is a call the server does not have; there is no JSON reply, so errormessage reads
        // as empty.
        TanaHTTPRequest missing = send("no-such-call", "load the search results");
        assertEquals(0, missing.status);
        assertEquals("We encountered an error while trying to load the search results. Error code 3.", missing.errormessage);
        assertEquals("", missing.parseJsonString("errormessage"));
        // Whether "Please try again." is appended depends on the description, not the code: it is
        // added for "send this" and "load this story", and left out for "load the news" and "load
        // the search results".
        assertEquals("We encountered an error while trying to send this. Error code 3. Please try again.",
                send("no-such-call", "send this").errormessage);

        TanaHTTPRequest loaded = send("load-story", "load this story", "storyid", "101");
        // On success status is 1 and errormessage is empty.
        assertEquals(1, loaded.status);
        assertEquals("", loaded.errormessage);
    }

    @Test
    public void locationsAreLookedUpByNameAndById() {
        // Location 2 has a null name, and 3 and 4 share Belmopan.
        List<LocationItem> locations = Arrays.asList(new LocationItem(1, "Belize City"), new LocationItem(2, null),
                new LocationItem(3, "Belmopan"), new LocationItem(4, "Belmopan"));
        // new String gives a distinct instance, so names are compared by equals; of the two
        // Belmopan entries the first, 3, wins.
        assertEquals(3, app.loadLocationId(locations, new String("Belmopan")));
        // A null name matches the entry whose name is null.
        assertEquals(2, app.loadLocationId(locations, null));
        // An unknown name gives 99.
        assertEquals(99, app.loadLocationId(locations, "Dangriga"));
        assertEquals("Belize City", app.loadLocationName(locations, 1));
        // An unknown id gives an empty name.
        assertEquals("", app.loadLocationName(locations, 99));
    }
}
