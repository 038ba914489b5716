/* Stand-in for the odds-feed SDK, which no registry serves: only what this project calls. */
package com.sportradar.unifiedodds.sdk;

import com.sportradar.unifiedodds.sdk.oddsentities.ProducerStatus;
import com.sportradar.unifiedodds.sdk.oddsentities.RecoveryInitiated;
import com.sportradar.utils.Urn;

/** Receives the SDK's global events; the stand-in raises none. */
public interface UofGlobalEventsListener {

    void onRecoveryInitiated(RecoveryInitiated recoveryInitiated);

    void onProducerStatusChange(ProducerStatus producerStatus);

    void onConnectionException(Throwable throwable);

    void onConnectionDown();

    void onEventRecoveryCompleted(Urn eventId, long requestId);
}
