/*
 * The HTTP and HTTPS file server, built on NanoHTTPD. Static fields are set from outside before
 * construction. Instance fields are read from shared preferences by reloadSettings, with a
 * PreferenceChangeListener registered from start until stop. serve applies the blacklist and
 * optional IP confirmation, then routes to the share, static, disk or document-tree handler. Each
 * handler ends in fileResponse, listing, redirect or error. With HTTPS on, start first builds an
 * SSL factory from a custom pair or a generated CA and per-address certificate.
 */
package lorvetia.httpfileserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import android.preference.PreferenceManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;
import logging.AppLogger;

/**
 * The HTTP(S) server: /files/ browses the root (or the storage roots in home mode, or a document
 * tree in external storage mode), /share/ serves the shared items, and static mode serves the root
 * as a website at /.
 */
public class FileServer extends NanoHTTPD {
    /**
     * The constructor passes host and port to NanoHTTPD, so these must be set before a server is
     * created.
     */
    public static int port = 8080;
    public static String rootPath = "/";
    public static boolean homeEnabled;
    public static Uri rootUri = Uri.EMPTY;
    /** Address of the chosen interface, which the server binds to. */
    public static String host;
    public static String interfaceName;
    /** The address the running server is bound to. */
    public static String ipAddress;
    public static boolean HTTPSEnabled;
    public static boolean sharing;
    /**
     * Concurrent collections, since serve runs on NanoHTTPD's request threads while these static
     * sets and lists can change.
     */
    public static final List<Uri> sharedUris = new CopyOnWriteArrayList<>();
    public static final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    public static final Set<String> blacklist = ConcurrentHashMap.newKeySet();
    public static final String HOTSPOT_INTERFACE = "wlan1";

    public final Context context;
    public final SharedPreferences prefs;
    /** Held here: SharedPreferences keeps its listeners weakly. */
    public final PreferenceChangeListener prefListener = new PreferenceChangeListener(this);
    /**
     * volatile because reloadSettings and the request threads that read these fields can run on
     * different threads.
     */
    public volatile boolean staticMode, externalStorage, preview, ipConfirmation;
    public volatile long maxPreviewSize;
    public volatile String displayMode;

    public FileServer(Context context) {
        super(host, port);
        this.context = context;
        // Opens, by name and in private mode, the same file the default SharedPreferences use.
        prefs = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
        reloadSettings();
    }

    public static void addShared(List<Uri> uris) {
        sharedUris.addAll(uris);
    }

    public void reloadSettings() {
        staticMode = prefs.getBoolean("staticMode", false);
        externalStorage = prefs.getBoolean("external_storage", false);
        ipConfirmation = prefs.getBoolean("ipConfirmation", false);
        // Preview and grid layout need the PRO flag; without it they stay off and "list" whatever
        // the preferences say.
        preview = AppUtils.isEnabled() && prefs.getBoolean("preview", false);
        displayMode = AppUtils.isEnabled() ? prefs.getString("displayMode", "list") : "list";
        try {
            // The preference is a string in KiB: "1024" gives 1024*1024 = 1048576 bytes. A
            // non-numeric value falls back to the same 1 MiB.
            maxPreviewSize = Long.parseLong(prefs.getString("maxPreviewSize", "1024")) * 1024;
        } catch (NumberFormatException e) {
            maxPreviewSize = 1024 * 1024;
        }
    }

    @Override
    public void start() throws IOException {
        // Read at start rather than in reloadSettings, because makeSecure must run before the
        // listening socket opens.
        HTTPSEnabled = prefs.getBoolean("https", false);
        if (HTTPSEnabled) {
            try {
                makeSecure(sslFactory(), null);
            } catch (Exception e) {
                throw new IOException("HTTPS setup failed: " + e, e);
            }
        }
        // The second argument makes NanoHTTPD's listening thread a daemon.
        super.start(SOCKET_READ_TIMEOUT, true);
        ipAddress = host;
        // Registered only once start has succeeded; stop removes it again.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void stop() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.stop();
    }

    /** The custom pair when both files exist, else a certificate for host signed by the CA. */
    public javax.net.ssl.SSLServerSocketFactory sslFactory() throws Exception {
        String name = "custom";
        // Custom files are used only when both exist. Otherwise the CA is created if missing, then
        // one certificate per host address, so a new address gets its own certificate signed by
        // the same CA.
        if (!AppUtils.certFile(name).exists() || !AppUtils.keyFile(name).exists()) {
            if (!AppUtils.certFile("CA").exists() || !AppUtils.keyFile("CA").exists()) makeCertificate("CA", null);
            name = host;
            if (!AppUtils.certFile(name).exists() || !AppUtils.keyFile(name).exists()) makeCertificate(name, "CA");
        }
        X509Certificate cert = AppUtils.loadCertificate(name);
        PrivateKey key = AppUtils.loadPrivateKey(name);
        // Fingerprints of whichever certificate is served, kept for display.
        AppUtils.sha1Fingerprint = fingerprint(cert, "SHA-1");
        AppUtils.sha256Fingerprint = fingerprint(cert, "SHA-256");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        // The key store exists only in memory; the same password must go to setKeyEntry and to
        // factory.init, or the key cannot be recovered.
        char[] password = "server".toCharArray();
        store.setKeyEntry("server", key, password, new Certificate[]{cert});
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        return makeSSLSocketFactory(store, factory);
    }

    /** Writes a new key and certificate: the CA's own when issuer is null, else one for the address. */
    public static void makeCertificate(String name, String issuer) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name(issuer == null ? "CN=HTTP File Server CA" : "CN=" + name);
        // A leaf copies the issuer name from the CA certificate on disk, so the CA files must
        // exist first, as sslFactory ensures.
        X500Name issuerName = issuer == null ? subject : new X500Name(AppUtils.loadCertificate(issuer).getSubjectX500Principal().getName());
        PrivateKey signer = issuer == null ? pair.getPrivate() : AppUtils.loadPrivateKey(issuer);
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity starts one day (86400000 ms)
        // before now and ends 3650 days after it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, pair.getPublic());
        // Critical basic constraints: the cA flag is true only for the self-signed CA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
        if (issuer != null) {
            // The leaf's name goes into subjectAlternativeName as an iPAddress entry, which
            // GeneralName parses as an address, so name must be an IP literal.
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, name)));
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        // Both files are written; sslFactory treats a name as ready only when the certificate and
        // the key both exist.
        writePem(AppUtils.keyFile(name), pair.getPrivate());
        writePem(AppUtils.certFile(name), cert);
    }

    public static void writePem(File file, Object o) throws IOException {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            writer.writeObject(o);
        }
    }

    public static String fingerprint(X509Certificate cert, String algorithm) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) {
            // Colon-separated uppercase hex: the bytes 0x0A, 0xFF give "0A:FF".
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String ip = session.getRemoteIpAddress();
        String uri = session.getUri();
        AppLogger.info("HTTP", ip + " " + session.getMethod() + " " + uri);
        // The blacklist is checked before anything else, including the confirmation page.
        if (blacklist.contains(ip)) return error(Response.Status.FORBIDDEN, "Access denied");
        if (ipConfirmation && !whitelist.contains(ip)) {
            // pendingConfirm, set by askConfirmation, keeps a burst of requests from posting the
            // prompt again.
            if (!ServerService.pendingConfirm) askConfirmation(ip);
            // The page reloads every 5 seconds, and Retry-After says the same, until the address
            // is whitelisted.
            Response r = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_HTML,
                    "<html><head><meta http-equiv=\"refresh\" content=\"5\"></head><body>"
                            + "Waiting for the connection to be confirmed on the device...</body></html>");
            r.addHeader("Retry-After", "5");
            return r;
        }
        try {
            // Share routes come before static mode, so sharing also works while serving a website.
            if (sharing && (uri.equals("/share") || uri.startsWith("/share/"))) return serveShare(uri);
            if (staticMode) return serveStatic(uri);
            if (uri.equals("/files") || uri.equals("/")) return redirect("/files/");
            if (uri.startsWith("/files/")) {
                // Any ".." segment is refused before a path is built: /files/a/../b splits to ["",
                // "files", "a", "..", "b"] and gets 403.
                if (Arrays.asList(uri.split("/")).contains("..")) {
                    return error(Response.Status.FORBIDDEN, "Forbidden");
                }
                // rel keeps its leading slash: /files/docs/ gives /docs/.
                String rel = uri.substring("/files".length());
                return externalStorage ? serveDocument(session, rel) : serveFile(session, rel);
            }
        } catch (Exception e) {
            AppLogger.error("HTTP", "Failed to serve " + uri, e);
            // A handler's exception becomes a 500 response carrying the exception message.
            return error(Response.Status.INTERNAL_ERROR, "Error: " + e.getMessage());
        }
        return error(Response.Status.NOT_FOUND, "Not found");
    }

    /** Posts the confirmation notification with Confirm and Deny for the address. */
    public void askConfirmation(String ip) {
        ServerService.pendingConfirm = true;
        ServerService service = (ServerService) context;
        NotificationCompat.Builder builder = service.notificationBuilder;
        builder.setWhen(System.currentTimeMillis());
        builder.setContentText("Allow " + ip + " to connect?");
        builder.clearActions();
        // The distinct request codes 1 and 2 keep Confirm and Deny as separate PendingIntents;
        // FLAG_UPDATE_CURRENT replaces the ip extra on later prompts.
        builder.addAction(0, "Confirm", confirmIntent("action_confirm", ip, 1));
        builder.addAction(0, "Deny", confirmIntent("action_deny", ip, 2));
        // Posting under id 10 replaces any notification already shown under that id.
        service.notificationHelper.b.notify(10, builder.build());
    }

    public PendingIntent confirmIntent(String action, String ip, int code) {
        Intent intent = new Intent(context, ServerService.ConfirmConnectionReceiver.class).setAction(action).putExtra("ip", ip);
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** True when the file is inside the root, or inside one of the storage roots in home mode. */
    public boolean isAllowedPath(File file) {
        try {
            // Canonical paths resolve symbolic links and dot segments, so the prefix test sees the
            // real location.
            String path = file.getCanonicalPath();
            List<String> roots = homeEnabled ? new ArrayList<>(ChooseDirectory.storageRoots(context).values())
                    : Collections.singletonList(rootPath);
            for (String root : roots) {
                String r = new File(root).getCanonicalPath();
                // The appended slash stops /sdcard2 from matching the root /sdcard; a root of "/"
                // already ends in a slash, so it matches every path.
                if (path.equals(r) || path.startsWith(r.endsWith("/") ? r : r + "/")) return true;
            }
        } catch (IOException e) {
            AppLogger.warn("HTTP", "Bad path " + file, e);
        }
        return false;
    }

    public File resolve(String rel) {
        if (!homeEnabled) return new File(rootPath, rel);
        // In home mode the first segment names a storage root: "/Internal storage/DCIM/x" splits
        // (limit 3) into ["", "Internal storage", "DCIM/x"]. An unknown name gives null and then
        // 404.
        String[] parts = rel.split("/", 3);
        String root = parts.length > 1 ? ChooseDirectory.storageRoots(context).get(parts[1]) : null;
        return root == null ? null : new File(root, parts.length > 2 ? parts[2] : "");
    }

    public Response serveFile(IHTTPSession session, String rel) throws IOException {
        // The home page lists the storage roots themselves, with size 0 and no zip checkboxes.
        if (homeEnabled && rel.equals("/")) {
            ArrayList<FileEntry> entries = new ArrayList<>();
            for (Map.Entry<String, String> root : ChooseDirectory.storageRoots(context).entrySet()) {
                File f = new File(root.getValue());
                entries.add(entry(root.getKey(), true, 0, f.lastModified()));
            }
            return listing(session, rel, entries, false);
        }
        File f = resolve(rel);
        if (f == null || !f.exists()) return error(Response.Status.NOT_FOUND, "Not found");
        // Existence is tested first, so a missing file gives 404 before the 403 check.
        if (!isAllowedPath(f)) return error(Response.Status.FORBIDDEN, "Forbidden");
        if (!f.isDirectory()) return fileResponse(new FileInputStream(f), f.length(), NanoHTTPD.getMimeTypeForFile(f.getName()));
        // Folder URLs must end in "/" so the relative links in the listing resolve inside the
        // folder.
        if (!rel.endsWith("/")) return redirect("/files" + rel + "/");
        List<String> zip = session.getParameters().get("f");
        // The listing's checkboxes submit repeated f parameters to this same URL, which turns it
        // into a zip download.
        if (zip != null) {
            // A separate thread writes the archive into a 64 KiB pipe while NanoHTTPD streams the
            // other end as chunks. Writing on the serving thread would block once the pipe filled.
            PipedInputStream in = new PipedInputStream(65536);
            ZipOutputStream out = new ZipOutputStream(new PipedOutputStream(in));
            // ZipArchiveTask gets the absolute folder path in home mode, else the path relative to
            // rootPath.
            String base = homeEnabled ? f.getAbsolutePath() : rel;
            new Thread(new ZipArchiveTask(this, zip.toArray(new String[0]), base, out)).start();
            Response r = newChunkedResponse(Response.Status.OK, "application/zip", in);
            // The root folder has an empty name, so its archive is called files.zip.
            r.addHeader("Content-Disposition", "attachment; filename=\"" + (f.getName().isEmpty() ? "files" : f.getName()) + ".zip\"");
            return r;
        }
        File[] files = f.listFiles();
        // listFiles gives null for an unreadable folder, reported as 403.
        if (files == null) return error(Response.Status.FORBIDDEN, "Cannot read directory");
        ArrayList<FileEntry> entries = new ArrayList<>();
        for (File child : files) entries.add(entry(child.getName(), child.isDirectory(), child.length(), child.lastModified()));
        return listing(session, rel, entries, true);
    }

    public Response serveDocument(IHTTPSession session, String rel) throws IOException {
        DocumentFile doc = DocumentFile.fromTreeUri(context, rootUri);
        // Walks the tree one name at a time. Empty segments from leading, trailing or doubled
        // slashes are skipped, and once a lookup fails doc stays null.
        for (String name : rel.split("/")) {
            if (name.isEmpty() || doc == null) continue;
            doc = doc.findFile(name);
        }
        if (doc == null || !doc.exists()) return error(Response.Status.NOT_FOUND, "Not found");
        if (!doc.isDirectory()) {
            InputStream in = context.getContentResolver().openInputStream(doc.getUri());
            return fileResponse(in, doc.length(), doc.getType());
        }
        if (!rel.endsWith("/")) return redirect("/files" + rel + "/");
        ArrayList<FileEntry> entries = new ArrayList<>();
        for (DocumentFile child : doc.listFiles()) {
            entries.add(entry(child.getName(), child.isDirectory(), child.length(), child.lastModified()));
        }
        // Document trees get no zip checkboxes.
        return listing(session, rel, entries, false);
    }

    public Response serveStatic(String uri) throws IOException {
        // In static mode the URI is joined straight onto rootPath; containment is checked by
        // isAllowedPath further down.
        File f = new File(rootPath, uri);
        if (f.isDirectory()) {
            if (!uri.endsWith("/")) return redirect(uri + "/");
            // A folder serves its index.html; without one, the isFile test gives 404.
            f = new File(f, "index.html");
        }
        if (!f.isFile()) return error(Response.Status.NOT_FOUND, "Not found");
        if (!isAllowedPath(f)) return error(Response.Status.FORBIDDEN, "Forbidden");
        return fileResponse(new FileInputStream(f), f.length(), NanoHTTPD.getMimeTypeForFile(f.getName()));
    }

    /** /share/ lists the shared items; /share/N/NAME serves item N. */
    public Response serveShare(String uri) throws IOException {
        String[] parts = uri.split("/");
        // "/share" and "/share/" both split to ["", "share"] and show the list; "/share/2/a.jpg"
        // gives parts[2] = "2".
        if (parts.length <= 2) {
            StringBuilder html = new StringBuilder(page("Shared files")).append("<ul>");
            for (int i = 0; i < sharedUris.size(); i++) {
                Uri item = sharedUris.get(i);
                // Links use list positions, so skipped entries leave the numbering of the rest
                // unchanged.
                if (item == null) continue;
                AtomicLong size = new AtomicLong();
                String name = AppUtils.queryFileName(context, item, size);
                // The name after the index only helps the browser; the item is chosen by the index
                // alone.
                html.append("<li><a href=\"/share/").append(i).append('/').append(encode(name)).append("\">")
                        .append(TextUtils.htmlEncode(name)).append("</a> (").append(size.get()).append(" B)</li>");
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.append("</ul></body></html>").toString());
        }
        int index;
        try {
            index = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return error(Response.Status.NOT_FOUND, "Not found");
        }
        Uri item = index >= 0 && index < sharedUris.size() ? sharedUris.get(index) : null;
        if (item == null) return error(Response.Status.NOT_FOUND, "Not found");
        // Starts at -1, so an unknown size leads fileResponse to a chunked response.
        AtomicLong size = new AtomicLong(-1);
        String name = AppUtils.queryFileName(context, item, size);
        // The provider's type wins; otherwise the type is guessed from the name's extension.
        String type = context.getContentResolver().getType(item);
        InputStream in = context.getContentResolver().openInputStream(item);
        return fileResponse(in, size.get(), type != null ? type : NanoHTTPD.getMimeTypeForFile(name));
    }

    public Response fileResponse(InputStream in, long length, String mime) {
        if (mime == null) mime = "application/octet-stream";
        // A negative length streams chunked; 0 or more sends a fixed Content-Length.
        return length >= 0 ? newFixedLengthResponse(Response.Status.OK, mime, in, length)
                : newChunkedResponse(Response.Status.OK, mime, in);
    }

    public static FileEntry entry(String name, boolean directory, long size, long lastModified) {
        FileEntry e = new FileEntry();
        e.name = name;
        e.isDirectory = directory;
        e.size = size;
        e.lastModified = lastModified;
        // path is URL-encoded for href and label HTML-escaped for display; the trailing slash on
        // folders avoids the redirect in serveFile.
        e.path = encode(name) + (directory ? "/" : "");
        e.label = TextUtils.htmlEncode(name) + (directory ? "/" : "");
        return e;
    }

    /**
     * A folder's page: entries sorted as ?sort=time|size|name&dir=asc|desc asks, with previews of
     * small images (PRO), laid out as displayMode says, and a zip of the checked entries.
     */
    public Response listing(IHTTPSession session, String rel, ArrayList<FileEntry> entries, boolean zip) {
        Map<String, String> parms = session.getParms();
        String sort = parms.containsKey("sort") ? parms.get("sort") : "name";
        int direction = "desc".equals(parms.get("dir")) ? -1 : 1;
        // time maps to 0 and size to 2; any other sort value, name included, maps to 4.
        entries.sort(new FileSortComparator(direction, sort.equals("time") ? 0 : sort.equals("size") ? 2 : 4));
        String title = TextUtils.htmlEncode(rel);
        StringBuilder html = new StringBuilder(page(title)).append("<h3>").append(title).append("</h3><form method=\"get\"><table class=\"")
                .append("grid".equals(displayMode) ? "grid" : "list").append("\"><tr><th></th>");
        for (String column : new String[]{"name", "size", "time"}) {
            // The column currently sorted ascending links to desc; every other header links to
            // asc.
            String dir = column.equals(sort) && direction == 1 ? "desc" : "asc";
            html.append("<th><a href=\"?sort=").append(column).append("&dir=").append(dir).append("\">").append(column).append("</a></th>");
        }
        html.append("</tr>");
        // No up link at "/".
        if (!rel.equals("/")) html.append("<tr><td></td><td><a href=\"../\">../</a></td></tr>");
        DateFormat format = DateFormat.getDateTimeInstance();
        for (FileEntry e : entries) {
            html.append("<tr><td>");
            // The raw name, HTML-escaped for the attribute, is what the f parameter carries back
            // to serveFile.
            if (zip) html.append("<input type=\"checkbox\" name=\"f\" value=\"").append(TextUtils.htmlEncode(e.name)).append("\">");
            html.append("</td><td>");
            // Images are recognised by extension only, and only files no larger than
            // maxPreviewSize get an inline preview.
            if (preview && !e.isDirectory && e.size <= maxPreviewSize && NanoHTTPD.getMimeTypeForFile(e.name).startsWith("image/")) {
                html.append("<img src=\"").append(e.path).append("\" height=\"64\"><br>");
            }
            html.append("<a href=\"").append(e.path).append("\">").append(e.label).append("</a></td><td>")
                    .append(e.isDirectory ? "" : String.valueOf(e.size)).append("</td><td>")
                    .append(format.format(new Date(e.lastModified))).append("</td></tr>");
        }
        html.append("</table>");
        if (zip) html.append("<button type=\"submit\">Download selected as zip</button>");
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.append("</form></body></html>").toString());
    }

    public static String page(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title><style>table.grid tr{display:inline-block;width:160px;vertical-align:top}"
                + "td{padding:2px 8px}</style></head><body>";
    }

    public static String encode(String name) {
        try {
            // URLEncoder uses form encoding, where a space becomes "+". Turning "+" into %20 fits
            // a path, and a literal "+" was already encoded as %2B.
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            // Every Java platform supports UTF-8, so this branch is never reached.
            throw new IllegalStateException(e);
        }
    }

    public static Response redirect(String location) {
        // TEMPORARY_REDIRECT is 307, which tells the client to repeat the same method at Location.
        Response r = newFixedLengthResponse(Response.Status.TEMPORARY_REDIRECT, MIME_HTML, "");
        r.addHeader("Location", location);
        return r;
    }

    public static Response error(Response.Status status, String message) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, message);
    }
}
