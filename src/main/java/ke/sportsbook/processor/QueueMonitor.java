/*
 * Polls broker statistics for four fixed queues through a stats API and keeps per-queue alert
 * state in the shared `queuesInfo` map between runs. For each queue it reads the ready count and
 * state, then decides three things: whether the queue qualifies for an alert, the on/off status of
 * the product feeding it, and whether a text alert is due. A status change is pushed through
 * `HikariCP.onProducerState`, and all due alerts are joined into one message per run. A `LOAD`
 * entry in the map marks whether the current run is the first one.
 */
package ke.sportsbook.processor;

import java.util.concurrent.ConcurrentHashMap;

import ke.sportsbook.main.Config;
import ke.sportsbook.main.HikariCP;
import ke.sportsbook.main.Props;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single `run()` call is one polling pass, and the only memory between passes is the caller's
 * `queuesInfo` map.
 */
public class QueueMonitor implements Runnable{
    final Logger ILOGGER = LoggerFactory.getLogger("info");
    final Logger ELOGGER = LoggerFactory.getLogger("error");
      
    Config config;
    Props props;
    /**
     * Keyed by queue name plus the `LOAD` marker. Each queue entry holds `timestamp` (last alert
     * sent), `count` (last ready count) and `status` (last producer status), and this class adds,
     * updates and removes entries.
     */
    ConcurrentHashMap<String, JSONObject> queuesInfo;
    String consumerTag = "QUEUES_MONITOR ** ";
    
    public QueueMonitor(ConcurrentHashMap<String, JSONObject> info,Config cfg, Props p){
        this.config = cfg;
        this.props = p;
        this.queuesInfo = info;
    }    
   
    @Override
    public void run(){  
        long start = 0;
        int ackStatus = -1;
        String message = null;
        // A ready count of 500 or more qualifies a queue for alerts, and 1250 or more switches the
        // prematch and live producers off. The gap of 15 * 60 * 1000 = 900000 ms is the minimum
        // time between repeat alerts for one queue.
        int queueSizeCap = 500;
        int queueSizeCapCritical = 1250;
        long timeLapse = 15 * 60 * 1000;
        boolean onLoad = false;
        String[] queues = {"ODI_SPORTS_BOOK_PREMATCH","ODI_SPORTS_BOOK_LIVE","ODI_SPORTS_BOOK_LIVESCORE","ODI_SPORTS_BOOK_FIXTURE"};
        try{
            start = System.currentTimeMillis();
            String loadTag = "LOAD";
            // `LOAD` is only absent before the first pass and is never removed here, so `onLoad`
            // is true on exactly one run per map.
            JSONObject loadInfo = queuesInfo.get(loadTag);
            if(loadInfo == null) {
                long nowInMillis = System.currentTimeMillis();
                JSONObject info = new JSONObject();
                info.put("timestamp", nowInMillis);
                queuesInfo.put(loadTag, info);
                onLoad = true;
            }
            
            // `%2f` is the URL-encoded default vhost `/` in the RabbitMQ management API path, and
            // each queue name is appended to it.
            String baseUrl = "http://"+props.getAMQPUser()+":"+props.getAMQPPassword()+"@"+props.getAMQPHost()+":"+props.getAMQPPort()+"/api/queues/%2f";
            String txt = null;
            for(String queue:queues){
                String url = baseUrl+"/"+queue;
                JSONObject request = new JSONObject().put("url", url);
                JSONObject response = HikariCP.post(props.getQueueStatsAPI(), request);
                // A null response or a missing field falls back to 0 counts and state `dead`. A
                // queue whose stats cannot be read therefore counts as inactive and qualifies for
                // an alert.
                JSONObject responseData = response != null && response.has("data")?response.getJSONObject("data"):null;
                int messagesTotal = responseData != null && responseData.has("messages")?responseData.getInt("messages"):0;
                int messagesReady = responseData != null && responseData.has("messages_ready")?responseData.getInt("messages_ready"):0;
                int messagesUnAcknowledged = responseData != null && responseData.has("messages_unacknowledged")?responseData.getInt("messages_unacknowledged"):0;
                String queueState = responseData !=null && responseData.has("state")?responseData.getString("state"):"dead";
                  
                JSONObject queueInfo = queuesInfo.get(queue);
                int queueExists = queueInfo!=null?1:0;
                boolean notify = false;
                boolean queueInactive = !queueState.equalsIgnoreCase("running");
                boolean overCap = messagesReady >= queueSizeCap;
                boolean overCapCritical = messagesReady >= queueSizeCapCritical;
                boolean isQualified = (overCap || queueInactive);
                // With no stored entry the previous status defaults to 1 (on), so a queue first
                // seen with status 0 counts as a change.
                int producerStatus = (queueExists == 1)?queueInfo.getInt("status"):1;
                int status = producerStatus;
                int productId = -1;
                // Only PREMATCH (product 3) and LIVE (product 1) recompute status. For example,
                // LIVE running with 600 ready qualifies for an alert but stays 1, while 1300 ready
                // gives status 0. Other queues keep their stored status and productId -1, so they
                // never reach the producer call.
                switch (queue) {
                    case "ODI_SPORTS_BOOK_PREMATCH":
                        productId = 3;
                        status = (queueInactive || overCapCritical)?0:1;
                        break;
                    case "ODI_SPORTS_BOOK_LIVE":
                        productId = 1;
                        status = (queueInactive || overCapCritical)?0:1;
                        break;
                    default:
                        break;
                }

                long nowInMillis = System.currentTimeMillis();
                // Case 1 is an existing entry. Its status is always updated, but an alert is only
                // flagged once 15 minutes have passed since the stored timestamp, and the count is
                // refreshed either way.
                switch (queueExists) {
                    case 1:
                        queueInfo.put("status", status);
                        if(isQualified){                        
                            long lastNotified = queueInfo.getLong("timestamp");            
                            long diff = nowInMillis - lastNotified;
                            if(diff >= timeLapse){
                                queueInfo.put("timestamp", nowInMillis);
                                queueInfo.put("count", messagesReady);
                                notify = true;
                            }else{
                                  queueInfo.put("count", messagesReady);
                            }
                            queuesInfo.put(queue,queueInfo);
                        }else{                            
                            if(producerStatus == status){
                                queuesInfo.remove(queue);
                            }else{
                                queuesInfo.put(queue,queueInfo);
                            }
                        }
                        break;
                    default:
                        // A new entry is created only for a qualifying queue. Its first alert goes
                        // out at once, and its timestamp starts the 15-minute window.
                        if(isQualified){
                            JSONObject info = new JSONObject();
                            info.put("timestamp", nowInMillis);
                            info.put("count", messagesReady);
                            info.put("status", status);
                            queuesInfo.put(queue,info);
                            notify = true;
                        }
                        break;
                }
                // On the first run the state is pushed even when unchanged, so producers are told
                // the current status once at start-up.
                if((producerStatus != status || onLoad) && productId != -1){
                    JSONObject json = new JSONObject();
                    json.put("status", status);
                    json.put("producer", productId);
                    HikariCP.onProducerState(json);
                }

                // For example `ODI_SPORTS_BOOK_LIVE:[T:10,R:8,UA:2,ST:running]`. Every queue goes
                // into the log line, but only queues flagged for an alert go into the text
                // message.
                String responseMsg = queue+":[T:"+messagesTotal+",R:"+messagesReady+",UA:"+messagesUnAcknowledged+",ST:"+queueState+"]";
                message = (message != null)? message.concat(" | "+responseMsg):responseMsg;
                if(notify){
                    txt = (txt == null)?"~~ "+responseMsg:txt.concat("\n\n~~ "+responseMsg);
                }
            }
            // At most one message is sent per pass, listing every queue whose alert was due.
            if(txt != null){
                txt = "**SPORTS_BOOK QUEUES STATS** \n\n"+txt;
                HikariCP.sendMessage("254700000001",txt);
            }
            // Reached only when all four queues were handled without an exception.
            ackStatus = 1;

        } catch(Exception e){
            ELOGGER.error(consumerTag+" Exception ****** "+e);
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        double seconds = elapsedTime / 1000.0;
        String responseText = consumerTag+"[Time:"+seconds+",Status:"+ackStatus+"] - "+message;
        // Passes taking 1.5 s or more are logged at warn level.
        if(seconds >= 1.5){
            ILOGGER.warn(responseText);
        }else{
            ILOGGER.info(responseText); 
        }

    }
}
