package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the ad jobs rest on: the image cache, the asset store and URL decoding. */
public class RulesTest extends AdServerTestCase {

    @Test
    public void diskCacheFetchesOnceThenServesTheFile() throws Exception {
        DiskCache.initialize(new File(activity.getCacheDir(), "images"));
        String url = "http://api.sdkhost.example:80/images/ad-1.png";
        String path = DiskCache.get(url);
        assertTrue(new File(path).length() > 0);

        server.stop();
        assertEquals(path, DiskCache.get(url));
        server.start();
    }

    @Test
    public void assetManagerWritesAssetsAndVersionInsideItsFolder() throws Exception {
        AssetManager.initialize(activity.getCacheDir());
        AssetManager.writeAssets("7", new JSONObject().put("interstitial", "<html></html>"));
        assertEquals("7", AssetManager.getVersion());
        assertEquals(new File(activity.getCacheDir(), "tft-interstitial").getAbsolutePath(),
                AssetManager.getAssetFor("interstitial"));
        assertTrue(new File(AssetManager.getAssetFor("interstitial")).isFile());

        try {
            AssetManager.writeAssets("8", new JSONObject().put("x/../../escaped", "<html></html>"));
            fail("a name outside the folder was written");
        } catch (IOException expected) {
            assertEquals("7", AssetManager.getVersion());
            assertFalse(new File(activity.getCacheDir().getParentFile(), "escaped").exists());
        }
    }

    @Test
    public void decodeUrlHandlesTheCasesItsCommentLists() {
        Map<String, String> values = URIUtils.decodeUrl("key0=val0&key1=val1&key3=val3&key4&key6&=skipped&key5=a%26b");
        assertEquals("val0", values.get("key0"));
        assertEquals("val1", values.get("key1"));
        assertEquals("val3", values.get("key3"));
        assertEquals("", values.get("key4"));
        assertEquals("", values.get("key6"));
        assertEquals("a&b", values.get("key5"));
        assertEquals(6, values.size());
    }
}
