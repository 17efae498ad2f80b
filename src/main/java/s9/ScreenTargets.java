package s9;

import java.io.Serializable;

/**
 * The server's device information as the server last reported it. Configuration keeps it and
 * stores it serialized under SERVER_DEV_INF; setting it to null makes the next sync ask again.
 */
public class ScreenTargets implements Serializable {
}
