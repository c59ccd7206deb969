/*
 * Checks that EmergencyNotifier.notificationId turns a sensor id into a non-negative id, gives 0
 * for null and steps past AlarmNotifier.ALARM_ID.
 */
package eu.jaldeza.security.owner.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmergencyNotifierRulesTest {
    @Test public void notificationIdIsNonNegativeAndSkipsTheAlarmId() {
        // 's'×31 + '1' = 115×31 + 49 = 3614.
        assertEquals(3614, EmergencyNotifier.notificationId("s1"));
        assertEquals(0, EmergencyNotifier.notificationId(null));
        // "wzxfzj".hashCode() is negative and masks to ALARM_ID
        assertEquals(AlarmNotifier.ALARM_ID + 1, EmergencyNotifier.notificationId("wzxfzj"));
    }
}
