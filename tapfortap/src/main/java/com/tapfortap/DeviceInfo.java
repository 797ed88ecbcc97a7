/*
 * Gathers a fixed set of device attributes into a JSON object: screen class, locale country and
 * language, manufacturer, model, pixel size, density, OS name, UTC offset and OS release. Each
 * attribute is a nested subclass of InfoHelpers.OneShotVariable that passes a name to its
 * superclass and supplies its value from get(). addTo() hands the same object to each of the ten
 * in turn. initialize() must run first, because the screen and layout getters and setOrientation()
 * all read the stored context. An orientation string, written by setOrientation() and read by
 * getOrientation(), is kept alongside.
 */
package com.tapfortap;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects information about the device.
 */
class DeviceInfo {

    /**
     * Null until initialize() runs, so ScreenScale, Resolution, Class and setOrientation()
     * dereference null if they are reached before it.
     */
    private static Context context;

    private static final InfoHelpers.OneShotVariable klass        = new Class();
    private static final InfoHelpers.OneShotVariable country      = new Country();
    private static final InfoHelpers.OneShotVariable language     = new Language();
    private static final InfoHelpers.OneShotVariable make         = new Make();
    private static final InfoHelpers.OneShotVariable model        = new Model();
    private static final InfoHelpers.OneShotVariable resolution   = new Resolution();
    private static final InfoHelpers.OneShotVariable screenScale  = new ScreenScale();
    private static final InfoHelpers.OneShotVariable system       = new System();
    private static final InfoHelpers.OneShotVariable timezone     = new TimeZone();
    private static final InfoHelpers.OneShotVariable version      = new Version();
    /**
     * Shared between setOrientation() and getOrientation(); reads made before any setOrientation()
     * call see "portrait".
     */
    private static String orientation                             = "portrait";

    /**
     * Sets up the object.
     *
     * @param context an application context
     */
    static void initialize(Context context) {
        // Stores the application-wide context, so this static field does not refer to the activity
        // or other short-lived context that was passed in.
        DeviceInfo.context = context.getApplicationContext();
    }

    /**
     * Adds information about the device.
     *
     * @param data A container for information about the device.
     * @throws JSONException if a value fails to be written.
     */
    public static void addTo(JSONObject data) throws JSONException {
        // The order here is fixed; a JSONException from any variable stops the ones after it from
        // being added.
        klass.addTo(data);
        country.addTo(data);
        language.addTo(data);
        make.addTo(data);
        model.addTo(data);
        resolution.addTo(data);
        screenScale.addTo(data);
        system.addTo(data);
        timezone.addTo(data);
        version.addTo(data);
    }

    /**
     * Logs timezone.
     */
    private static class TimeZone extends InfoHelpers.OneShotVariable {

        TimeZone() {
            super("timezone");
        }

        @Override
        protected String get() {
            // getRawOffset() is in milliseconds and ignores daylight saving, so dividing by 60,000
            // gives whole minutes: UTC+05:30 is 19,800,000 ms and gives "330", and UTC-05:00 gives
            // "-300".
            return String.valueOf(java.util.TimeZone.getDefault().getRawOffset() / (60 * 1000));
        }
    }

    /**
     * Logs language.
     */
    private static class Language extends InfoHelpers.OneShotVariable {

        Language() {
            super("language");
        }

        @Override
        protected String get() {
            // The default locale's language code, such as "en"; empty when the locale defines
            // none.
            return Locale.getDefault().getLanguage();
        }
    }

    /**
     * Logs country.
     */
    private static class Country extends InfoHelpers.OneShotVariable {

        Country() {
            super("country");
        }

        @Override
        protected String get() {
            // The default locale's country code, such as "US"; empty when the locale has no
            // country.
            return Locale.getDefault().getCountry();
        }
    }

    /**
     * Logs the device's screen scale which is a multiplier applied to 160 DPI to get the physical
     * pixel density.
     */
    private static class ScreenScale extends InfoHelpers.OneShotVariable {

        ScreenScale() {
            super("screen_scale");
        }

        @Override
        protected String get() {
            // Fills a fresh DisplayMetrics from the default display on each call; nothing is kept
            // between calls.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // density is the multiplier over 160 dpi, written with two decimals, so 240 dpi gives
            // 1.5 and then "1.50", with a dot in every locale.
            return String.format(Locale.US, "%1.2f", metrics.density);
        }

    }

    private static class Resolution extends InfoHelpers.OneShotVariable {

        Resolution() {
            super("resolution");
        }

        @Override
        protected String get() {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Width and height in physical pixels for the current rotation, so the same screen
            // gives "1080x1920" in portrait and "1920x1080" in landscape.
            return metrics.widthPixels + "x" + metrics.heightPixels;
        }
    }

    /**
     * Logs whether the device is a phone or a tablet. Devices with API levels less than 11 are
     * phones; above that, devices with a large or extra large screen layout are tablets.
     */
    private static class Class extends InfoHelpers.OneShotVariable {

        Class() {
            super("class");
        }

        @Override
        protected String get() {
            int screenLayout = context.getResources().getConfiguration().screenLayout;
            // Only the size bits of screenLayout are compared, so only LARGE and XLARGE count as
            // tablet size; SMALL, NORMAL and UNDEFINED give "phone".
            boolean isTabletSize = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            // Below Honeycomb every device reports "phone", whatever its screen size.
            boolean isHoneyComb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
            if (isTabletSize && isHoneyComb) {
                return "tablet";
            } else {
                return "phone";
            }
        }
    }

    private static class Version extends InfoHelpers.OneShotVariable {

        Version() {
            super("version");
        }

        @Override
        protected String get() {
            // The release string, not the integer API level that Class compares against.
            return Build.VERSION.RELEASE;
        }
    }

    private static class System extends InfoHelpers.OneShotVariable {

        System() {
            super("system");
        }

        @Override
        protected String get() {
            // A constant, the same on every device.
            return "Android";
        }
    }

    private static class Model extends InfoHelpers.OneShotVariable {

        Model() {
            super("model");
        }

        @Override
        protected String get() {
            return Build.MODEL;
        }
    }

    private static class Make extends InfoHelpers.OneShotVariable {

        Make() {
            super("make");
        }

        @Override
        protected String get() {
            // The manufacturer, kept apart from the product name that Model reports.
            return Build.MANUFACTURER;
        }

    }

    /**
     * Only ORIENTATION_LANDSCAPE yields "landscape"; portrait, square, undefined and any other
     * value all yield "portrait". Requires initialize() to have run.
     */
    static void setOrientation() {
        int orientationVal = context.getResources().getConfiguration().orientation;

        switch (orientationVal) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;

            case Configuration.ORIENTATION_SQUARE:
                orientation = "portrait";
                break;

            case Configuration.ORIENTATION_UNDEFINED:
                orientation = "portrait";
                break;

            default:
                orientation = "portrait";
                break;
        }

        TapForTapLog.e("TEST", "orientation = " + orientation);
    }

    /**
     * Returns the value last stored by setOrientation() without reading the configuration again,
     * so it can lag behind a rotation made since.
     */
    static String getOrientation() {
       return orientation;
    }
}
