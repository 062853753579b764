/*
 * Checks that nextValue rises by one per call and that nextTestItem gives 1 for an injector
 * without plans, and otherwise one more than its highest saved item.
 */
package db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import ui.TestPlan;

public class DbSequenceProviderTest {
    @Test
    public void sequencesAndNextTestItem() {
        long a = DbSequenceProvider.nextValue("SQ_INJECTOR");
        assertEquals(a + 1, (long) DbSequenceProvider.nextValue("SQ_INJECTOR"));
        // Negative, and lower on each run as the sequence grows: a = 5 gives -105, so no earlier
        // plan uses this id.
        Long injector = -a - 100;
        assertEquals(1, DbSequenceProvider.nextTestItem(injector));
        TestPlan plan = new TestPlan(injector);
        plan.setNewID(null);
        plan.setItem(7);
        plan.save();
        // Saving twice still leaves one plan, so item 7 yields 8 and load finds one row.
        plan.save();
        assertEquals(8, DbSequenceProvider.nextTestItem(injector));
        TestPlan.load(injector);
        assertEquals(1, TestPlan.data.size());
    }
}
