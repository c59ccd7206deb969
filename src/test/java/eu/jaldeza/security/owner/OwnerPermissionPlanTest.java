/*
 * Checks which permission rows OwnerPermissionPlan offers for each SDK level, and in what order.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import android.Manifest;

import java.util.List;

import org.junit.Test;

public class OwnerPermissionPlanTest {
    private static List<String> keys(int sdk) {
        return OwnerPermissionPlan.items(sdk).stream().map(OwnerPermissionPlan.Item::key).toList();
    }

    @Test public void rowsFollowTheSdk() {
        // Notifications appear from SDK 33 and full_screen from 34; runtimePermissions(34) has
        // three entries for four rows, none of them for full_screen.
        assertEquals(List.of("microphone", "camera"), keys(32));
        assertEquals(List.of("notifications", "microphone", "camera"), keys(33));
        assertEquals(List.of("notifications", "full_screen", "microphone", "camera"), keys(34));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA}, OwnerPermissionPlan.runtimePermissions(34));
    }
}
