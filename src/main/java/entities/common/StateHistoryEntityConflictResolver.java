/*
 * Merges Riak siblings of a StateHistoryEntity into one by taking, for each social network, the
 * union of every sibling's id sets, so no user state id recorded by concurrent writes is lost.
 */
package entities.common;

import com.basho.riak.client.cap.ConflictResolver;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateHistoryEntityConflictResolver implements ConflictResolver<StateHistoryEntity> {

    @Override
    public StateHistoryEntity resolve(Collection<StateHistoryEntity> siblings) {
        // Example: two siblings whose sets for one network are {a, b} and {b, c} merge to {a, b,
        // c}. The id comes from the first sibling, since siblings share one key.
        if (siblings.size() > 1) {
            final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntityConflictResolver.resolve");
            try {
                List<StateHistoryEntity> stateHistoryEntityList = Lists.newArrayList(siblings);
                Map<String, Set<String>> historyForEachNetwork = new HashMap<String, Set<String>>();
                for (SocialNetworks eachNetwork : SocialNetworks.values()) {
                    Set<String> set = new HashSet<String>();
                    historyForEachNetwork.put(eachNetwork.name(), set);
                }
                for (StateHistoryEntity eachSibling : stateHistoryEntityList) {
                    for (String eachKey : eachSibling.getHistoryForEachNetwork().keySet()) {
                        // Each sibling's map has one slot per SocialNetworks name, built by the
                        // entity constructor, so this lookup always finds a set.
                        historyForEachNetwork.get(eachKey).addAll(eachSibling.getHistoryForEachNetwork().get(eachKey));
                    }
                }
                return new StateHistoryEntity(stateHistoryEntityList.get(0).getHistoryId(),
                        historyForEachNetwork);
            } finally {
                monitor.stop();
            }
        } else if (siblings.size() == 1) {
            return siblings.iterator().next();
        } else {
            return null;
        }
    }
}
