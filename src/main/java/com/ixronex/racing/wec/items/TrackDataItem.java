/*
 * Holds a track's name, image, length, live feed link and checkpoints as parsed by Gson, and turns
 * a distance travelled into a scaled 2D position. All fields are final and set once in the
 * constructor.
 */
package com.ixronex.racing.wec.items;

import android.graphics.PointF;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TrackDataItem {
    @SerializedName("track_name")
    private final String name;

    @SerializedName("track_image")
    private final String imageUrl;

    @SerializedName("track_length")
    private final int length;

    @SerializedName("live_feed")
    private final String liveFeedUrl;

    private final List<Checkpoint> checkpoints;

    public TrackDataItem(
        String name,
        String imageUrl,
        String liveFeedUrl,
        int length,
        List<Checkpoint> checkpoints
    ) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.length = length;
        this.checkpoints = checkpoints;
        this.liveFeedUrl = liveFeedUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLength() {
        return length;
    }

    public String getLiveFeedUrl() {
        return liveFeedUrl;
    }

    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    /**
     * Wraps the distance into one lap, picks the last checkpoint before it among all but the final
     * one, and interpolates toward the next, so checkpoints must be in ascending distance. With
     * checkpoints (0,0,0), (1000,0,100), (1000,2000,300) and length 400, a distance of 450 becomes
     * 50, falls between the first two, and gives x = 500 and y = 0, written as 0.5 and 0. Past the
     * last checkpoint the final segment is extended: 350 gives y = 2000 × 250/200 = 2500.
     */
    public void trackPositionAtDistance(float distance, @NotNull PointF result) {
        // Integer checkpoint offsets are scaled down by 1000 for the result
        final float SCALE = 0.001f;

        while (distance >= this.length) {
            distance -= this.length;
        }

        // Zero or negative distances are set to 0.1, so they lie after a checkpoint at 0 and match
        // the first segment.
        if (distance <= 0.0f) {
            distance = 0.1f;
        }

        int index1 = 0;
        int index2 = 0;

        // The loop stops before the last checkpoint so that index2 stays in range, and later
        // matches overwrite earlier ones.
        for (int idx = 0; idx < checkpoints.size() - 1; idx++) {
            Checkpoint checkpoint = checkpoints.get(idx);
            if (distance > checkpoint.distance) {
                index1 = idx;
                index2 = idx + 1;
            }
        }

        Checkpoint checkpoint1 = checkpoints.get(index1);
        Checkpoint checkpoint2 = checkpoints.get(index2);

        float cpGap = checkpoint2.getDistance() - checkpoint1.getDistance();
        float startDelta = distance - checkpoint1.getDistance();
        float xDelta = checkpoint2.getX() - checkpoint1.getX();
        float yDelta = checkpoint2.getY() - checkpoint1.getY();
        float x = checkpoint1.getX() + startDelta / cpGap * xDelta;
        float y = checkpoint1.getY() + startDelta / cpGap * yDelta;

        result.x = x * SCALE;
        result.y = y * SCALE;
    }

    /**
     * A track point: integer x and y offsets and its distance along the lap.
     */
    public static class Checkpoint {
        @SerializedName("x-offset")
        private final int x;

        @SerializedName("y-offset")
        private final int y;

        private final int distance;

        public Checkpoint(int x, int y, int distance) {
            this.x = x;
            this.y = y;
            this.distance = distance;
        }

        public int getDistance() {
            return distance;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
