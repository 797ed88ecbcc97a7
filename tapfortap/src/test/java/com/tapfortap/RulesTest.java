/*
 * Checks the helpers the ad views build on. DiskCache downloads a URL once into a size-limited
 * folder. AssetManager writes named page assets and a version into its folder. URIUtils.decodeUrl
 * splits a query string into pairs. DiskCache keeps a static running size, so the limit test
 * resets it by reflection before it initializes a fresh folder.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the ads rest on: the image cache, the asset store and URL decoding. */
public class RulesTest extends AdServerTestCase {

    @Test
    public void diskCacheFetchesOnceThenServesTheFile() throws Exception {
        DiskCache.initialize(new File(activity.getCacheDir(), "images"));
        String url = "http://api.sdkhost.example:80/images/ad-1.png";
        String path = DiskCache.get(url);
        assertTrue(new File(path).length() > 0);

        // With the server down, a second get can only succeed from the file already on disk.
        server.stop();
        assertEquals(path, DiskCache.get(url));
        server.start();
    }

    @Test
    public void diskCacheStaysUnderItsLimitAndKeepsNoPartlyFetchedFile() throws Exception {
        // As in a new process, the running size starts from the folder alone.
        Field size = DiskCache.class.getDeclaredField("size");
        size.setAccessible(true);
        // size is static, so downloads from earlier tests would otherwise count against this
        // folder.
        size.setLong(null, 0);
        File dir = new File(activity.getCacheDir(), "limited");
        assertTrue(dir.mkdirs());
        File old = new File(dir, "old");
        try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
            // Worked sums: 10 MiB minus 300, plus 192, is 10 MiB minus 108, which must still fit.
            // Another 192 gives 10 MiB plus 84, which must not fit, so the limit lies between
            // those two sums.
            file.setLength(10 * 1024 * 1024 - 300);
        }
        // A minute-old timestamp makes this the oldest file, the first to be evicted.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 60000));
        DiskCache.initialize(dir);

        // Each image is 192 bytes: the first still fits, the second pushes the oldest file out.
        DiskCache.get("http://api.sdkhost.example:80/images/ad-a.png");
        assertTrue(old.exists());
        DiskCache.get("http://api.sdkhost.example:80/images/ad-b.png");
        assertFalse(old.exists());

        // A download that breaks off leaves nothing behind that a later get would serve.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // The header announces a chunk of hex 100, that is 256 bytes, but only seven
                    // follow before the socket closes.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "100\r\npartial").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).start();
            DiskCache.get("http://localhost:" + peer.getLocalPort() + "/cut.png");
            fail("a broken download was served");
        } catch (IOException expected) {
            // Only the two images fetched above remain, so no partial cut.png was kept.
            assertEquals(2, dir.list().length);
        }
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
            // A name with ../ would land outside the folder, so writeAssets throws.
            AssetManager.writeAssets("8", new JSONObject().put("x/../../escaped", "<html></html>"));
            fail("a name outside the folder was written");
        } catch (IOException expected) {
            // The version stays at 7, and nothing was written beside the cache folder.
            assertEquals("7", AssetManager.getVersion());
            assertFalse(new File(activity.getCacheDir().getParentFile(), "escaped").exists());
        }
    }

    @Test
    public void decodeUrlHandlesTheCasesItsCommentLists() {
        // Pairs are split on & before percent decoding, which is why a%26b keeps its ampersand.
        Map<String, String> values = URIUtils.decodeUrl("key0=val0&key1=val1&key3=val3&key4&key6&=skipped&key5=a%26b");
        assertEquals("val0", values.get("key0"));
        assertEquals("val1", values.get("key1"));
        assertEquals("val3", values.get("key3"));
        // A key with no = maps to the empty string.
        assertEquals("", values.get("key4"));
        assertEquals("", values.get("key6"));
        assertEquals("a&b", values.get("key5"));
        // Six entries, because =skipped has an empty key and is dropped.
        assertEquals(6, values.size());
    }
}
