/*
 * Robolectric tests of ActionDatabase's two DAOs. One runs a MissedAction through insert, query by
 * type and update; the other checks the row counts returned by deleting CustomAction rows by type.
 */
package app.notification;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionDatabaseTest {

    private final ActionDatabase db = new ActionDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void missedActionsRoundTripAndUpdateByPrimaryKeyClearsIsNullMatch() {
        MissedActionDao dao = db.getMissedActionDao();
        Map<String, String> payload = new HashMap<>();
        // The quotes and braces check that the payload map comes back unchanged from storage.
        payload.put("value", "a \"quoted\" {x}");
        payload.put("n", "1");
        MissedAction first = new MissedAction("t", "name", "attr", "m1", payload, true);
        // second has null name, attribution and mailing id. Updating first must leave it
        // undelivered, so the update has to match rows by primary key rather than by comparing
        // these nullable columns.
        MissedAction second = new MissedAction("t", null, null, null, new HashMap<>(), false);
        dao.insert(first);
        dao.insert(second);

        List<MissedAction> found = dao.findUndeliveredByActionType("t");
        assertEquals(2, found.size());
        // indexOf relies on MissedAction.equals, so the row read back is matched by value, not by
        // position.
        MissedAction read = found.get(found.indexOf(first));
        // every column, Dates to the millisecond and the boolean included
        assertEquals(first.toString(), read.toString());
        assertEquals(payload, read.getPayloadMap());

        read.markDelivered();
        assertEquals(1, dao.update(read));
        assertEquals(java.util.Collections.singletonList(second), dao.findUndeliveredByActionType("t"));
        assertTrue(dao.findUndeliveredByActionType("other").isEmpty());
    }

    @Test
    public void deleteCountsRows() {
        CustomActionDao dao = db.getCustomActionDao();
        dao.insert(new CustomAction("a"));
        dao.insert(new CustomAction("a"));
        dao.insert(new CustomAction("b"));
        assertEquals(2, dao.deleteByActionType("a"));
        // A repeated delete finds nothing and returns 0.
        assertEquals(0, dao.deleteByActionType("a"));
        assertEquals(1, dao.findByActionType("b").size());
    }
}
