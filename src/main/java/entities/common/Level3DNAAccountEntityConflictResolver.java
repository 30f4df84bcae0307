/*
 * Resolves Riak sibling conflicts for level-3 DNA accounts. Two or more siblings go to
 * DNAAccountConflictResolver and are timed, a single sibling is returned as is, and an empty
 * collection yields null.
 */
package entities.common;

import com.basho.riak.client.cap.ConflictResolver;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.util.Collection;

import util.DNAAccountConflictResolver;

public class Level3DNAAccountEntityConflictResolver implements ConflictResolver<Level3DNAAccountEntity> {
    @Override
    public Level3DNAAccountEntity resolve(final Collection<Level3DNAAccountEntity> siblings) {

        if(siblings.size() > 1){

            final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntityConflictResolver.resolve");

            try {
                // The monitor runs only on this path, and finally stops it even when resolve
                // throws.
                return DNAAccountConflictResolver.resolve(Lists.newArrayList(siblings), false);

            } finally {
                monitor.stop();
            }
        } else if (siblings.size() == 1){
            return siblings.iterator().next();
        } else {
            return null;
        }
    }
}
