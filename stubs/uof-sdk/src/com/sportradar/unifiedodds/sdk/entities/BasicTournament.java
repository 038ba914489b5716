/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.entities;

import com.sportradar.utils.Urn;

import java.util.Locale;

/** A competition with its name, category and sport. */
public interface BasicTournament extends LongTermEvent {

    String getName(Locale locale);

    Tournament.Category getCategory();

    Urn getSportId();

    Tournament.Sport getSport();
}
