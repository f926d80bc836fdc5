/*
 * Builds the app's version-2 QR payload and reads QR text back from an image file. The decoder
 * downsamples the image, turns its pixels into a luminance source and returns the first code
 * found.
 */
package ak.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import codec.Base64Codec;

/** The app's QR code payloads, and reading a QR code from a picture. */
public class QrCodeUtils {
    /**
     * A version-2 payload: {"ver":2,"bi":hex(Base64({"type":type,"info":info}))}, the form
     * CaptureActivity reads.
     */
    public static String getQRCodeEncrypedContent(String info, String type) {
        JSONObject inner = new JSONObject();
        inner.put("type", type);
        inner.put("info", info);
        // Base64 of the UTF-8 JSON text.
        String base64 = Base64Codec.encodeBytes(inner.toJSONString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : base64.getBytes(StandardCharsets.UTF_8)) {
            // Each byte of the Base64 text becomes two lowercase hex digits, so "e" (0x65) becomes
            // "65" and the length doubles.
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        JSONObject outer = new JSONObject();
        outer.put("ver", 2);
        outer.put("bi", hex.toString());
        return outer.toJSONString();
    }

    /** The text of the QR code in the picture at path, or null when there is none. */
    public static String handleQRCodeFormPhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int[] size = BitmapUtil.readBitmapSize(path);
        options.inSampleSize = 1;
        // Doubles the sample size until the larger side, after integer division, is at most 1600.
        // A 4000-px side tries 1 (4000), then 2 (2000), and stops at 4 (1000).
        while (Math.max(size[0], size[1]) / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // One int per pixel, which the luminance source below needs.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER trades speed for more attempts on hard images.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
        } catch (Exception e) {
            Log.i("QrCodeUtils", "no QR code in " + path);
            return null;
        }
    }
}
