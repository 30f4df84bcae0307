/*
 * Merges sibling versions of an event queue that Riak returns into one entity. The queues and
 * histories are unioned by eventId. A single sibling is returned as is, and an empty collection
 * gives null.
 */
package entities.common;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

public class EventQueueEntityCondlictResolver implements ConflictResolver<EventQueueEntity> {

    @Override
    public EventQueueEntity resolve(Collection<EventQueueEntity> siblings) {

        if(siblings.size() > 1){

            String eventQueueId = null;
            PriorityQueue<EventVO> queue = new PriorityQueue<EventVO>();
            // Queue events go through a HashSet first because a PriorityQueue keeps duplicates.
            // The set drops copies of the same eventId that appear in several siblings before they
            // are ordered.
            Set<EventVO> queueSet = new HashSet<EventVO>();
            Set<EventVO> history = new HashSet<EventVO>();
            int previousArchivedEventQueueIdx = 0;

            for(EventQueueEntity eachEventQueue : siblings){
                eventQueueId = eachEventQueue.getEventQueueId();
                // Id and archive index are overwritten on every pass, so the last sibling in
                // iteration order decides them.
                previousArchivedEventQueueIdx = eachEventQueue.getPreviousArchivedEventQueueIdx();
                queueSet.addAll(eachEventQueue.getQueue());
                history.addAll(eachEventQueue.getHistory());
            }

            queue.addAll(queueSet);

            //create resolved entity...
            return new EventQueueEntity(eventQueueId, queue, history, previousArchivedEventQueueIdx);


        }else if(siblings.size() == 1){

            return siblings.iterator().next();

        }

        // An empty collection of siblings gives null.
        return null;
    }
}
