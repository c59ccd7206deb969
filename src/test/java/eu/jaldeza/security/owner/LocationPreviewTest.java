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
    @Test public void drawsPackedLandAroundLocationInEurope() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocationPreview preview = new LocationPreview(context, false);
        // Central Germany: every pixel of the view is land.
        preview.setLocation(SensorLocation.parse(new JSONObject()
                .put("latitude", 50.5).put("longitude", 10.0)));
        preview.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(136, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 400, 136);
        Bitmap bitmap = Bitmap.createBitmap(400, 136, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));

        int land = context.getColor(R.color.valve_surface), count = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 136; y++) if (bitmap.getPixel(x, y) == land) count++;
        }
        assertEquals(land, bitmap.getPixel(40, 20));
        assertTrue("land pixels: " + count, count > 400 * 136 / 2);
    }
}
