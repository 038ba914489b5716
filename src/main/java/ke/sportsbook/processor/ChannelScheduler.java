/*
 * Routes incoming messages to one of several consumer queues so that messages for the same match
 * keep going to the same queue. A single loop takes each message from schedulerQueue and looks up
 * the match's assignment, a timestamp plus a queue tag, in the shared cache. "out_bound" messages
 * can drop that assignment. Any other message keeps its match's queue or is moved to the
 * least-loaded one, refreshes the assignment and is put on that queue. The cache and queue map are
 * shared with other threads, which are expected to drain the consumer queues.
 */
package ke.sportsbook.processor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import ke.sportsbook.main.Config;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelScheduler implements Runnable {

    private final Logger ILOGGER = LoggerFactory.getLogger("info");
    private final Logger ELOGGER = LoggerFactory.getLogger("error");
    Config config;
    String consumerTag;
    String channel;
    /**
     * Input queue this scheduler blocks on.
     */
    ArrayBlockingQueue<JSONObject> schedulerQueue;
    /**
     * Maps a parent match id to {timestamp, tag}, where tag is the key of its consumer queue in
     * consumerChannels.
     */
    ConcurrentHashMap<String, JSONObject> cache;
    /**
     * Consumer queues keyed by tag; their current sizes decide where new or rebalanced matches go.
     */
    ConcurrentHashMap<String, BlockingQueue<JSONObject>> consumerChannels;

    public ChannelScheduler(String ch, Config cfg, ArrayBlockingQueue<JSONObject> queue, ConcurrentHashMap<String, JSONObject> c, ConcurrentHashMap<String, BlockingQueue<JSONObject>> cChannels) {
        this.config = cfg;
        this.channel = ch;
        schedulerQueue = queue;
        cache = c;
        consumerChannels = cChannels;        
        // Only picks the log prefix; a channel name not listed leaves consumerTag null, which then
        // prints as "null" in log lines.
        switch (ch) {
            case "prematch":
                consumerTag = "SCHEDULER_PREMATCH *** ";
                break;
            case "live":
                consumerTag = "SCHEDULER_LIVE *** ";
                break;
            case "livescore":
                consumerTag = "SCHEDULER_LIVESCORE *** ";
                break;
            case "fixture":
                consumerTag = "SCHEDULER_FIXTURE *** ";
                break;
            case "eventstats":
                consumerTag = "SCHEDULER_EVENTSTATS *** ";
                break;
        }
    }

    @Override
    public void run() {
        ILOGGER.info(consumerTag + " Triggered .... ");
        // Both limits are in milliseconds: 120000 is two minutes, used when an "out_bound" message
        // decides eviction, and 30000 is thirty seconds, used when deciding on rebalancing.
        long expiry = 120000;
        long expiryMini = 30000;        
        // Each message is handled inside its own try, so an exception for one message is logged
        // and the loop goes on to the next.
        while (true) {
            long start = 0;
            int ackStatus = -1;
            boolean log = false;
            String channelTag = null;            
            try {                
                JSONObject msg = schedulerQueue.take();
                start = System.currentTimeMillis();
                String messageType = msg.has("message_type") ? msg.getString("message_type"):null;
                JSONObject json = msg.has("message") ? msg.getJSONObject("message"):null;
                // Messages without parent_match_id all share the key "PMID" and so share one
                // assignment.
                String matchId = json.has("parent_match_id")?json.getString("parent_match_id"):"PMID";
                JSONObject sportEventInfo = cache.get(matchId);
                switch(messageType){
                    // Drops the assignment if it was last refreshed more than two minutes ago or
                    // if its queue is currently empty. For example, 130000 ms since the last
                    // message exceeds 120000, so the entry is removed. The message itself is not
                    // forwarded.
                    case "out_bound":
                        if(sportEventInfo != null){
                            long millis = sportEventInfo.getLong("timestamp");
                            String cTag = sportEventInfo.getString("tag");
                            long now = System.currentTimeMillis();
                            long diff = now - millis;
                            if((diff > expiry) || consumerChannels.get(cTag).isEmpty()){
                                cache.remove(matchId);
                            }
                        }
                        break;
                    default:
                        if(sportEventInfo == null){ //new event...
                            Iterator<Map.Entry<String,BlockingQueue<JSONObject>>> itr = consumerChannels.entrySet().iterator(); 
                            // A queue is chosen only if its size is below 10000. On equal sizes
                            // the first entry met in the map's iteration order wins.
                            int fewest = 10000;
                            String tag = null;
                            while(itr.hasNext()) 
                            { 
                                
                                Map.Entry<String,BlockingQueue<JSONObject>> entry = itr.next(); 
                                int queueSize = entry.getValue().size(); 
                                if(queueSize < fewest){
                                    fewest = queueSize;
                                    tag= entry.getKey();
                                }
                            }
                            channelTag = tag;                           
                        }else{
                            long millis = sportEventInfo.getLong("timestamp");
                            long now = System.currentTimeMillis();
                            long diff = now - millis;
                            channelTag = sportEventInfo.getString("tag");
                            // Moves a match only when its queue holds more than 5 messages and its
                            // assignment is older than 30 s. For example, 7 queued messages and
                            // 40000 ms since the last refresh give a move, while 7 messages at
                            // 20000 ms keep the current queue.
                            if((consumerChannels.get(channelTag).size() > 5) && (diff > expiryMini)){// move to the least loaded channel
                                Iterator<Map.Entry<String,BlockingQueue<JSONObject>>> itr = consumerChannels.entrySet().iterator(); 
                                int fewest = 10000;
                                String tag = null;
                                while(itr.hasNext()) 
                                { 
                                    Map.Entry<String,BlockingQueue<JSONObject>> entry = itr.next(); 
                                    int queueSize = entry.getValue().size(); 
                                    if(queueSize < fewest){
                                        fewest = queueSize;
                                        tag= entry.getKey();
                                    }
                                }
                                channelTag = tag;
                            }
                        }
                        // The timestamp is renewed on every routed message, so both time limits
                        // count from the match's latest message, not from when it was first
                        // assigned.
                        long millis = System.currentTimeMillis();
                        JSONObject info = new JSONObject();
                        info.put("timestamp", millis);
                        info.put("tag", channelTag);
                        cache.put(matchId,info);
                        // The cache is updated before the hand-off. put blocks while the target
                        // queue is full, which stalls routing for all matches.
                        consumerChannels.get(channelTag).put(msg);
                        break;
                }
                ackStatus = 1;
            } catch (Exception e) {
                this.ELOGGER.error(consumerTag + "Exception ****** " + e);                
                e.printStackTrace();
            }
            if (log) {
                long end = System.currentTimeMillis();
                long elapsedTime = end - start;
                double seconds = elapsedTime / 1000.0;
                String responseText = consumerTag + "[Time:" + seconds + ",Status:" + ackStatus + "]";
                if (seconds >= 1.5) {
                    this.ILOGGER.warn(responseText);
                } else {
                    this.ILOGGER.info(responseText);
                }
            }          

        }
    }
}
