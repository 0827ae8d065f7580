/*
 * Static helpers shared across the app. The PRO flag and the HTTPS certificate fingerprints are
 * process-wide state read and written by other classes. certFile and keyFile fix the names
 * NAME.crt.pem and NAME.key.pem inside ServerService.filesDir. loadCertificate, loadPrivateKey and
 * FileServer's certificate generation all rely on that naming. The rest are stand-alone: a
 * one-button dialog, an interface address lookup, QR rendering and a URI name and size lookup.
 */
package lorvetia.httpfileserver;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import support.DialogBuilder;

public final class AppUtils {
    /** Fingerprints of the certificate the server presents over HTTPS. */
    public static String sha1Fingerprint, sha256Fingerprint;
    /** The PRO flag, saved under the preference key "notification". */
    public static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Fills the builder's params before create; OK is the only button and runs listener.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.params.title = title;
        builder.params.message = message;
        builder.params.positiveText = "OK";
        builder.params.positiveListener = listener;
        builder.create().show();
    }

    /** The IPv4 address of the named interface; throws when it has none. */
    public static InetAddress findInterfaceAddress(String name) throws IOException {
        NetworkInterface iface = NetworkInterface.getByName(name);
        // getByName gives null for an unknown name; that becomes an IOException, so callers handle
        // one failure type.
        if (iface == null) throw new IOException("No interface " + name);
        for (InetAddress address : Collections.list(iface.getInetAddresses())) {
            if (address instanceof Inet4Address) return address;
        }
        throw new IOException("No IPv4 address on " + name);
    }

    /** A QR code of the text. */
    public static Bitmap loadBitmap(String text) throws WriterException {
        // ZXing may return a matrix larger than the 400 by 400 requested, so the bitmap takes the
        // matrix's own width and height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, so (x, y) sits at y*w+x; with w = 400, the pixel (3,
            // 2) is index 803.
            for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public static File certFile(String name) {
        return new File(ServerService.filesDir, name + ".crt.pem");
    }

    public static File keyFile(String name) {
        return new File(ServerService.filesDir, name + ".key.pem");
    }

    public static X509Certificate loadCertificate(String name) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(certFile(name)))) {
            Object o = parser.readObject();
            // Only the first PEM object in the file is read; anything other than a certificate
            // there is an error.
            if (!(o instanceof X509CertificateHolder)) throw new IOException("Not a PEM certificate");
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
        }
    }

    public static PrivateKey loadPrivateKey(String name) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(keyFile(name)))) {
            Object o = parser.readObject();
            // A traditional key-pair block parses as PEMKeyPair and gives its private half; a
            // PKCS#8 block parses straight to PrivateKeyInfo.
            if (o instanceof PEMKeyPair) o = ((PEMKeyPair) o).getPrivateKeyInfo();
            if (!(o instanceof PrivateKeyInfo)) throw new IOException("Not a PEM private key");
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
        }
    }

    public static boolean usesLegacyStorage(Context context) {
        // The short circuit means isExternalStorageLegacy is only called on API 29 and later;
        // below 29 the answer is always true.
        return Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy();
    }

    /** The display name of a content or file URI; its size goes into size. */
    public static String queryFileName(Context context, Uri uri, AtomicLong size) {
        if ("file".equals(uri.getScheme())) {
            // file: URIs bypass the content resolver; File.length gives 0 for a missing file.
            File f = new File(uri.getPath());
            size.set(f.length());
            return f.getName();
        }
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor or an empty result falls through to the last path segment, leaving
            // size untouched.
            if (c != null && c.moveToFirst()) {
                int sizeColumn = c.getColumnIndex(OpenableColumns.SIZE);
                // Providers may omit SIZE or leave it null; size then keeps the caller's initial
                // value, which FileServer sets to -1 to ask for a chunked response.
                if (sizeColumn >= 0 && !c.isNull(sizeColumn)) size.set(c.getLong(sizeColumn));
                int nameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn >= 0) return c.getString(nameColumn);
            }
        }
        return uri.getLastPathSegment();
    }
}
