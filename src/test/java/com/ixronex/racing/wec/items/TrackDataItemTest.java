/*
 * Checks how TrackDataItem maps a distance along a 400-long lap of four checkpoints to a point,
 * run under Robolectric, which supplies PointF.
 */
package com.ixronex.racing.wec.items;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackDataItemTest {

    private final TrackDataItem track = new TrackDataItem("Test", null, null, 400, Arrays.asList(
            new TrackDataItem.Checkpoint(0, 0, 0),
            new TrackDataItem.Checkpoint(1000, 0, 100),
            new TrackDataItem.Checkpoint(1000, 2000, 300),
            new TrackDataItem.Checkpoint(0, 0, 400)));

    private PointF at(float distance) {
        PointF point = new PointF();
        track.trackPositionAtDistance(distance, point);
        return point;
    }

    @Test
    public void interpolatesBetweenTheCheckpointsAroundTheDistance() {
        assertEquals(0.5f, at(50).x, 1e-4f);
        assertEquals(0.0f, at(50).y, 1e-4f);
        // Reading each checkpoint as x, y and distance, 200 is halfway from (1000, 0) at 100 to
        // (1000, 2000) at 300, which gives (1000, 1000), expected as (1.0, 1.0), so the
        // coordinates come out divided by 1000.
        assertEquals(1.0f, at(200).x, 1e-4f);
        assertEquals(1.0f, at(200).y, 1e-4f);
    }

    @Test
    public void aDistancePastOneLapCountsFromTheStartLine() {
        // 850 less two laps of 400 is 50, the same point as at(50).
        assertEquals(0.5f, at(850).x, 1e-4f);
        assertEquals(1.0f, at(1000).y, 1e-4f);
    }

    @Test
    public void zeroDistanceIsJustPastTheFirstCheckpoint() {
        assertEquals(0.001f, at(0).x, 1e-6f);
        assertEquals(0.0f, at(0).y, 1e-6f);
    }
}
