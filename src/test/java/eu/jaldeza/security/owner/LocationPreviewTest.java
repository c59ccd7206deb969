/*
 * Renders LocationPreview for one latitude and longitude into an offscreen 400 by 136 bitmap, then
 * checks pixel colours: valve_surface is expected for land and valve_surface_soft for sea. The
 * draw helper runs measure, layout and draw by hand because the view is never attached to a
 * window. NATIVE graphics mode makes getPixel return what was really painted.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import eu.jaldeza.security.owner.net.SensorLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void drawsPackedLandAroundLocationInEurope() throws Exception {
        // Central Germany: every pixel of the view is land.
        Bitmap bitmap = draw(50.5, 10.0);
        // land holds the expected colour and count tallies how many of the 400 × 136 pixels have
        // exactly that colour.
        int land = context.getColor(R.color.valve_surface), count = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 136; y++) if (bitmap.getPixel(x, y) == land) count++;
        }
        assertEquals(land, bitmap.getPixel(40, 20));
        // More than half of the 54,400 pixels, so at least 27,201, must be land; the single probe
        // at (40, 20) alone would pass on one stray pixel.
        assertTrue("land pixels: " + count, count > 400 * 136 / 2);
    }

    @Test public void bodoHasSeaToTheWestAndLandToTheEast() throws Exception {
        Bitmap bitmap = draw(67.28, 14.40);
        // Row 68 is the vertical middle of the 136-pixel view, and x 150 and x 260 lie on either
        // side of the centre column 200, so sea is expected west and land east.
        assertEquals(context.getColor(R.color.valve_surface_soft), bitmap.getPixel(150, 68));
        assertEquals(context.getColor(R.color.valve_surface), bitmap.getPixel(260, 68));
    }

    private Bitmap draw(double latitude, double longitude) throws Exception {
        LocationPreview preview = new LocationPreview(context, false);
        // The location is built from a JSON object that holds only the latitude and longitude
        // keys.
        preview.setLocation(SensorLocation.parse(new JSONObject()
                .put("latitude", latitude).put("longitude", longitude)));
        // EXACTLY specs fix the size at 400 by 136 so the probed coordinates stay valid; layout
        // must follow measure before draw paints anything.
        preview.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(136, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 400, 136);
        Bitmap bitmap = Bitmap.createBitmap(400, 136, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        return bitmap;
    }
}
