/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk;

/** Handed out by Config; nothing in the project calls a member of it. */
public class MarketDescriptionManager {
}
