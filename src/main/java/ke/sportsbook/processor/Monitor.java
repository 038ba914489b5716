/*
 * Logs, for each of the four feed channels, the size of its scheduler queue, the sizes of its
 * non-empty consumer queues and the size of its event cache. It also pushes an out_bound message
 * onto the channel's scheduler for every cached match whose timestamp is more than two minutes
 * old. All queues and caches are taken per channel from the shared Config, and this run removes no
 * cache entries, so a stale match is queued again on each run while it stays cached.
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

public class Monitor implements Runnable {
	
	final Logger ILOGGER = LoggerFactory.getLogger("info");
	final Logger ELOGGER = LoggerFactory.getLogger("error");
	Config config;
	String consumerTag = "SPORTS_BOOK_MONITOR ** ";
	
	public Monitor(Config cfg) {
		this.config = cfg;
	}
	
	public void run() {
		String[] channels = new String[]{"prematch", "live", "livescore", "fixture"};
		// Age limit in milliseconds: 120000 is two minutes, so an entry stamped 130000 ms ago is
		// sent out.
		long expiry = 120000; 
		for(String channel:channels)
		{

			ArrayBlockingQueue<JSONObject> schedulerQueue = this.config.getScheduler(channel);
			String schedulerChannels = channel+": [SCHEDULER: "+schedulerQueue.size();
			ConcurrentHashMap<String, BlockingQueue<JSONObject>> consumerChannels = this.config.getConsumerChannels(channel);
			Iterator<Map.Entry<String, BlockingQueue<JSONObject>>> itr = consumerChannels.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry<String, BlockingQueue<JSONObject>> entry = itr.next();
				int queueSize = entry.getValue().size();
				String tag = entry.getKey();
				// Empty consumer queues are left out, so the log line lists only queues with a
				// backlog.
				if (queueSize != 0) {
					schedulerChannels = schedulerChannels.concat(","+tag+": "+queueSize);
				}
			}
			ConcurrentHashMap<String, JSONObject> cacheEvent = this.config.getEventCache(channel);
			Iterator<Map.Entry<String, JSONObject>> itrCache = cacheEvent.entrySet().iterator();
			while(itrCache.hasNext())
			{
				Map.Entry<String, JSONObject> entry = itrCache.next();
				String matchId = entry.getKey();
				JSONObject info = entry.getValue();
				// Each cached JSON must carry a numeric timestamp in epoch milliseconds; otherwise
				// getLong throws a JSONException, which is not caught in this method.
				long millis = info.getLong("timestamp");
    			long now = System.currentTimeMillis();
    			long diff = now - millis;
    			// Stale cache entries are scheduled for out-bound handling
    			if(diff>expiry)
    			{
    				JSONObject json = new JSONObject();
    				json.put("parent_match_id", matchId);
    				JSONObject msg = new JSONObject();
        			msg.put("message_type", "out_bound");
        			msg.put("message",json);
    				try {

        				// The message carries only the match id under parent_match_id, wrapped
        				// with message_type out_bound.
        				this.config.schedulerInQueue(channel, msg);
        			} 
        			catch (InterruptedException e) 
        			{
        				ELOGGER.error(consumerTag+"Exception | "+e);
        	            e.printStackTrace();
        	            // Restoring the interrupt flag and returning stops the remaining channels
        	            // and skips this channel's log line.
        	            Thread.currentThread().interrupt();
        	            return;
        			}
    			}
			}
			schedulerChannels = schedulerChannels.concat(",CACHE: "+cacheEvent.size());
			schedulerChannels = schedulerChannels.concat("]");
			ILOGGER.info(consumerTag+schedulerChannels);
		}
	}
}
