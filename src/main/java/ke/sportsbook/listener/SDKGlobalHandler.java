/*
 * Receives the odds SDK's global notifications (recovery started, producer status change,
 * connection exception, connection down, event recovery completed). Every callback body is empty,
 * so each notification is accepted and dropped. Config passes a new instance of this handler when
 * it builds the SDK.
 */
package ke.sportsbook.listener;

import com.sportradar.unifiedodds.sdk.UofGlobalEventsListener;
import com.sportradar.unifiedodds.sdk.oddsentities.ProducerStatus;
import com.sportradar.unifiedodds.sdk.oddsentities.RecoveryInitiated;
import com.sportradar.utils.Urn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKGlobalHandler implements UofGlobalEventsListener {

    private final Logger ILOGGER = LoggerFactory.getLogger("infoLogger");
    private final Logger ELOGGER = LoggerFactory.getLogger("errorLogger");

    /**
     * The SDK calls this when it starts a recovery; nothing is logged or acted on here.
     */
    @Override
    public void onRecoveryInitiated(RecoveryInitiated recoveryInitiatedCallback) {
    }

    @Override
    public void onProducerStatusChange(ProducerStatus producerStatusCallback) {
    }

    @Override
    public void onConnectionException(Throwable connectionExceptionCallback) {
    }

    @Override
    public void onConnectionDown() {
    }

    @Override
    public void onEventRecoveryCompleted(Urn sportUrnCallback, long requestIdCallback) {
    }
}
