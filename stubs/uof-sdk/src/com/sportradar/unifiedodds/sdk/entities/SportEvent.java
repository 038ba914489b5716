/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk.entities;

/** An event the SDK looks up by its id. */
public interface SportEvent {
}
