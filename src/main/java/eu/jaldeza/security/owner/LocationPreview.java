/*
 * Draws a small map preview around a sensor location: land shapes, at most one place label and a
 * pin at the centre. The static geography method parses a bundled binary asset once and caches it
 * for every instance. setLocation stores the point and asks for a redraw. onDraw then projects the
 * cached shapes and labels around that point, in map units of hundredths of a degree. Until a
 * location is set, only the rounded background shows.
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.android.tools.r8.RecordTag;

import eu.jaldeza.security.owner.net.SensorLocation;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LocationPreview extends View {
    /**
     * Holds the parsed asset: land shapes and places, each in file order; the order of places
     * decides which label onDraw draws.
     */
    private static final class Geography extends RecordTag {
        private final List<Land> land;
        private final List<Place> places;

        private Geography(List<Land> land, List<Place> places) {
            this.land = land;
            this.places = places;
        }

        @Override public boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) return false;
            return Arrays.equals(components(), ((Geography) other).components());
        }

        @Override public int hashCode() {
            return RecordSupport.hash(getClass(), components());
        }

        @Override public String toString() {
            return RecordSupport.describe(components(), Geography.class, "land;places");
        }

        public List<Land> land() { return land; }

        public List<Place> places() { return places;
        }

        private Object[] components() {
            return new Object[]{land, places};
        }
    }

    /**
     * One closed land shape. points interleaves x and y, so vertex k is points[2k], points[2k+1].
     * The four bounds are the minimum and maximum of those coordinates, found while parsing, so
     * onDraw can skip shapes outside the view without walking their points.
     */
    private static final class Land extends RecordTag {
        private final short[] points;
        private final int west, south, east, north;

        private Land(short[] points, int west, int south, int east, int north) {
            this.points = points;
            this.west = west;
            this.south = south;
            this.east = east;
            this.north = north;
        }

        @Override public boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) return false;
            // points is a short array, and Arrays.equals on the Object array compares it by
            // reference, so two Land values are equal only when they share the same points array.
            return Arrays.equals(components(), ((Land) other).components());
        }

        @Override public int hashCode() {
            return RecordSupport.hash(getClass(), components());
        }

        @Override public String toString() {
            return RecordSupport.describe(components(), Land.class, "points;west;south;east;north");
        }

        public short[] points() { return points; }

        public int west() { return west; }

        public int south() { return south; }

        public int east() { return east; }

        public int north() { return north;
        }

        private Object[] components() {
            return new Object[]{points, west, south, east, north};
        }
    }

    private static final class Place extends RecordTag {
        private final int longitude, latitude;
        private final String name;

        private Place(int longitude, int latitude, String name) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.name = name;
        }

        @Override public boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) return false;
            return Arrays.equals(components(), ((Place) other).components());
        }

        @Override public int hashCode() {
            return RecordSupport.hash(getClass(), components());
        }

        @Override public String toString() {
            return RecordSupport.describe(components(), Place.class, "longitude;latitude;name");
        }

        public int longitude() { return longitude; }

        public int latitude() { return latitude; }

        public String name() { return name; }

        private Object[] components() {
            return new Object[]{longitude, latitude, name};
        }
    }

    /**
     * Process-wide cache filled by geography(). An empty result after a read failure is cached
     * too, so the asset is not read again.
     */
    private static Geography geography;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Geography map;
    private final float density;
    private final int landColor, labelColor, pinColor;
    private SensorLocation location;

    /**
     * alert picks the error colour for the pin instead of the accent colour. The map is read on
     * the calling thread the first time any instance is built.
     */
    public LocationPreview(Context context, boolean alert) {
        super(context);
        map = geography(context);
        density = getResources().getDisplayMetrics().density;
        landColor = context.getColor(R.color.valve_surface);
        labelColor = context.getColor(R.color.valve_text_primary);
        pinColor = context.getColor(alert ? R.color.valve_error : R.color.valve_accent);
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getColor(R.color.valve_surface_soft));
        background.setCornerRadius(16 * density);
        setBackground(background);
        setClipToOutline(true);
        setContentDescription("Asukoht kaardil. Ava navigeerimiseks.");
        setFocusable(true);
    }

    public void setLocation(SensorLocation location) {
        this.location = location;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (location == null) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        double lon = location.longitude() * 100.0, lat = location.latitude() * 100.0;
        // Vertical scale: the view's height covers 130 map units. For a 260 px tall view, zoom is
        // 2 px per unit, so 1.3 degrees of latitude fill the height.
        double zoom = getHeight() / 130d;
        // East-west scale shrinks with the cosine of the latitude; the 0.15 floor stops it
        // collapsing near the poles. At 60 degrees with zoom 2, scale is 1 px per unit.
        double scale = zoom * Math.max(.15, Math.cos(Math.toRadians(location.latitude())));
        double viewWest = lon - cx / scale, viewEast = lon + cx / scale;
        paint.setColor(landColor);
        // Draw each shape also shifted by one full turn east and west so the view wraps around the date line.
        for (int shift : new int[]{-36000, 0, 36000}) {
            for (Land item : map.land) {
                // Skips a shape whose bounding box misses the view; the latitude test uses ±65
                // units, half of the 130 shown vertically.
                if (item.east + shift < viewWest || item.west + shift > viewEast || item.north < lat - 65 || item.south > lat + 65) continue;
                path.rewind();
                short[] point = item.points;
                float x = cx + (float) ((point[0] + shift - lon) * scale);
                float y = cy - (float) ((point[1] - lat) * zoom);
                path.moveTo(x, y);
                for (int i = 2; i < point.length; i += 2) {
                    x = cx + (float) ((point[i] + shift - lon) * scale);
                    y = cy - (float) ((point[i + 1] - lat) * zoom);
                    path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        }
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(12 * density);
        paint.setColor(labelColor);
        for (Place place : map.places) {
            // IEEEremainder wraps the longitude difference into -18000..18000, picking the copy
            // nearest the centre. Example: a place at 17950 seen from -17950 differs by 35900,
            // which wraps to -100, just west of centre.
            float x = cx + (float) (Math.IEEEremainder(place.longitude - lon, 36000) * scale);
            float y = cy - (float) ((place.latitude - lat) * zoom);
            // A label within 16 dp of the centre row starts 18 dp right of its point to clear the
            // pin; other labels start 4 dp right.
            float labelX = x + (Math.abs(y - cy) < 16 * density ? 18 : 4) * density;
            if (x < 8 * density || y < 20 * density || y > getHeight() - 16 * density
                    || labelX + paint.measureText(place.name) > getWidth() - 8 * density) {
                continue;
            }
            canvas.drawText(place.name, labelX, y + 4 * density, paint);
            // Only the first place that fits is drawn, so the order of places in the asset sets
            // which name appears.
            break;
        }
        paint.setColor(pinColor);
        // The pin is a round head above the centre and a triangle reaching 10 dp below it, with a
        // white dot drawn last in the head.
        canvas.drawCircle(cx, cy - 9 * density, 10 * density, paint);
        path.rewind(); path.moveTo(cx - 8 * density, cy - 4 * density);
        path.lineTo(cx, cy + 10 * density); path.lineTo(cx + 8 * density, cy - 4 * density);
        path.close(); canvas.drawPath(path, paint); paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy - 9 * density, 3 * density, paint);
    }

    /**
     * Synchronized so concurrent first calls parse the asset once. The format is big-endian: an
     * unsigned 16-bit land count, then for each land an unsigned 16-bit vertex count and that many
     * signed 16-bit x,y pairs. Next comes an unsigned 16-bit place count, then for each place a
     * signed 16-bit longitude and latitude, an unsigned 16-bit name length and that many UTF-8
     * bytes.
     */
    private static synchronized Geography geography(Context context) {
        if (geography != null) return geography;
        List<Land> lands = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        try (DataInputStream input = new DataInputStream(context.getAssets().open("maps/natural-earth-50m.bin"))) {
            int landCount = input.readUnsignedShort();
            for (int item = 0; item < landCount; item++) {
                short[] points = new short[input.readUnsignedShort() * 2];
                int west = 18000, east = -18000, north = -9000, south = 9000;
                for (int point = 0; point < points.length; point += 2) {
                    short x = input.readShort();
                    short y = input.readShort();
                    points[point] = x;
                    points[point + 1] = y;
                    west = Math.min(west, x);
                    east = Math.max(east, x);
                    south = Math.min(south, y);
                    north = Math.max(north, y);
                }
                lands.add(new Land(points, west, south, east, north));
            }
            int placeCount = input.readUnsignedShort();
            for (int item = 0; item < placeCount; item++) {
                int longitude = input.readShort();
                int latitude = input.readShort();
                byte[] name = new byte[input.readUnsignedShort()];
                input.readFully(name);
                places.add(new Place(longitude, latitude, new String(name, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
            lands.clear();
            places.clear();
        }
        geography = new Geography(lands, places);
        return geography;
    }
}
