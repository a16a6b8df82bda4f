/*
 * Shadows IconGenerator so that setColor and makeIcon still run the real code, reached through the
 * @Direct reflector. Each bitmap it makes is recorded with the last colour set and its text, so
 * tests can read what an icon shows without reading pixels.
 */
package ar.jallanor.parquimetrosbahiablanca;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import com.google.maps.android.ui.IconGenerator;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Legacy graphics draw no text into a bitmap, so this records, for each icon the real generator
 * makes, its colour and text as "#rrggbb text".
 */
@Implements(IconGenerator.class)
public class IconShadow {
    /**
     * Identity keys keep bitmaps apart even if they compare equal. The map is static, so it
     * outlives each shadow instance.
     */
    static final Map<Bitmap, String> made = new IdentityHashMap<>();

    @RealObject
    private IconGenerator real;
    private int color;

    @Implementation
    protected void setColor(int newColor) {
        color = newColor;
        reflector(Generator.class, real).setColor(newColor);
    }

    @Implementation
    protected Bitmap makeIcon(CharSequence text) {
        Bitmap icon = reflector(Generator.class, real).makeIcon(text);
        // Alpha is dropped: colour 0xffa9292f with text 0 is stored as "#a9292f 0". Without an
        // earlier setColor, the colour part is #000000.
        made.put(icon, String.format("#%06x %s", color & 0xffffff, text));
        return icon;
    }

    @ForType(IconGenerator.class)
    interface Generator {
        @Direct
        void setColor(int color);

        @Direct
        Bitmap makeIcon(CharSequence text);
    }
}
