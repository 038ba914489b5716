/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.entities;

import com.sportradar.utils.Urn;

/** A competition that holds matches. */
public interface LongTermEvent extends SportEvent {

    Urn getId();
}
