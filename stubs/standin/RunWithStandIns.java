/*
 * Starts both stand-ins in this process (Riak on its default addresses, Facebook on 127.0.0.1:8099
 * from the shipped data), points the FbConstants settings at the Facebook one, then runs the main
 * class named first with the remaining arguments, and ends the process when it returns.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import standin.facebook.FacebookStandIn;
import standin.riak.RiakStandIn;

public class RunWithStandIns {

    public static void main(final String[] args) throws Exception {
        RiakStandIn.start();
        FacebookStandIn.start(FacebookStandIn.DEFAULT_PORT, FacebookStandIn.DEFAULT_DATA_FILE).pointSettingsHere();
        try {
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        }
        // The stand-ins' HTTP servers keep the process alive otherwise.
        System.exit(0);
    }
}
