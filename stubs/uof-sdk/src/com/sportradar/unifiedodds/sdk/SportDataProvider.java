/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk;

import com.sportradar.unifiedodds.sdk.entities.Match;
import com.sportradar.unifiedodds.sdk.entities.SportEvent;
import com.sportradar.utils.Urn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Looks events up in local JSON files, one per event, named after the event's numeric id
 * (41233519.json), in the folder that the system property uof.events.dir names
 * (stubs/uof-sdk/events by default). The README describes the file format.
 */
public class SportDataProvider {

    public static final String EVENTS_DIR_PROPERTY = "uof.events.dir";

    /** The event of that id, or null where its file is missing or unreadable. */
    public SportEvent getSportEvent(Urn id) {
        Path file = Paths.get(System.getProperty(EVENTS_DIR_PROPERTY, "stubs/uof-sdk/events"), id.getId() + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return new Match(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            return null;
        }
    }
}
