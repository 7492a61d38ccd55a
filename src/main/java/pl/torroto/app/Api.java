/*
 * Sends form-encoded POST requests to the server's API script and turns each JSON reply into a
 * JSONObject, and downloads site files into a disk cache keyed by path. wyslij runs pytaj on a
 * request pool and hands the result or an error text back on the main thread through EKRAN. Image
 * loading goes obraz → bitmapa → plik: first the in-memory LruCache, then the disk cache, then the
 * network, with decoding done off the main thread. The request and image pools are separate, so a
 * run of image downloads does not queue ahead of API calls.
 */
package pl.torroto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/* Komunikacja z serwerem + cache obrazków (RAM i dysk). */
final class Api {
    /**
     * Main-thread handler; every callback and view update from the worker threads is posted
     * through it.
     */
    static final Handler EKRAN = new Handler(Looper.getMainLooper());
    /**
     * Each pool has three threads, so at most three requests and three image loads run at once.
     */
    private static final ExecutorService ZAPYTANIA = Executors.newFixedThreadPool(3);
    private static final ExecutorService OBRAZKI = Executors.newFixedThreadPool(3);
    /**
     * Capacity is one sixth of the maximum heap, counted in bytes because sizeOf returns each
     * bitmap's byte count.
     */
    private static final LruCache<String, Bitmap> PAMIEC = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 6)) {
        @Override protected int sizeOf(String k, Bitmap bitmapa) { return bitmapa.getByteCount(); }
    };

    static SharedPreferences ustawienia(Context c) {
        return c.getSharedPreferences("torroto", Context.MODE_PRIVATE);
    }

    static String token(Context c) {
        return ustawienia(c).getString("token", "");
    }

    /**
     * Takes alternating keys and values and joins them as key=value pairs with '&'. Only values
     * are URL-encoded. A trailing key without a value is dropped by the i + 1 bound, so
     * ("akcja","dzial","dzial","x","y") gives "akcja=dzial&dzial=x".
     */
    static String formularz(String... pary) {
        StringBuilder s = new StringBuilder();
        try {
            for (int i = 0; i + 1 < pary.length; i += 2) {
                if (s.length() > 0) s.append('&');
                // URLEncoder.encode with a charset name declares UnsupportedEncodingException,
                // which is an IOException; that is why the IOException catch exists.
                s.append(pary[i]).append('=')
                        .append(URLEncoder.encode(pary[i + 1], "UTF-8"));
            }
        } catch (IOException e) { throw new IllegalStateException(e); }
        return s.toString();
    }

    static JSONObject pytaj(Context c, String... pary) throws Exception {
        String tresc = formularz(pary);
        String token = token(c);
        // The saved token goes out as one more form pair on every call; an empty token is left
        // out.
        if (!token.isEmpty()) tresc += "&" + formularz("token", token);
        HttpURLConnection con = (HttpURLConnection)
                new URL(BuildConfig.SERWER + "/API/Android.php").openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply is read as it stands and its body must
            // parse as JSON.
            con.setInstanceFollowRedirects(false);
            try (OutputStream wy = con.getOutputStream()) {
                wy.write(tresc.getBytes(StandardCharsets.UTF_8));
            }
            // For codes of 400 and above the error stream is read instead. If it is null, calosc
            // throws, and that surfaces as an exception.
            InputStream we = con.getResponseCode() < 400
                    ? con.getInputStream() : con.getErrorStream();
            return new JSONObject(new String(Api.calosc(we), StandardCharsets.UTF_8));
        } finally {
            con.disconnect();
        }
    }

    /**
     * Only the application context is captured by the worker. Any failure, whether network, HTTP
     * body or JSON parsing, reaches blad as the same no-connection message. blad may be null;
     * gotowe is always called when the request succeeds.
     */
    static void wyslij(Context c, Consumer<JSONObject> gotowe, Consumer<String> blad, String... pary) {
        Context kontekst = c.getApplicationContext();
        ZAPYTANIA.execute(() -> {
            try {
                JSONObject wynik = pytaj(kontekst, pary);
                EKRAN.post(() -> gotowe.accept(wynik));
            } catch (Exception e) {
                EKRAN.post(() -> { if (blad != null) blad.accept("Brak połączenia z internetem."); });
            }
        });
    }

    /**
     * Reads the stream to the end and closes it, aborting once more than 30,000,000 bytes have
     * arrived.
     */
    private static byte[] calosc(InputStream we) throws IOException {
        if (we == null) throw new IOException("pusta odpowiedź");
        try (InputStream z = we; ByteArrayOutputStream wy = new ByteArrayOutputStream()) {
            byte[] bufor = new byte[16384];
            int n;
            while ((n = z.read(bufor)) > 0) {
                wy.write(bufor, 0, n);
                if (wy.size() > 30_000_000) throw new IOException("za duży plik");
            }
            return wy.toByteArray();
        }
    }

    /* pobiera plik ze strony (z dyskowego cache, gdy jest) */
    static byte[] plik(Context c, String ścieżka) throws Exception {
        StringBuilder nazwa = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(ścieżka.getBytes(StandardCharsets.UTF_8))) {
            nazwa.append(String.format("%02x", b));
        }
        // The cache file name is the 64-hex-character SHA-256 of the path, so any path string maps
        // to a flat, valid file name. An empty file does not count as a hit.
        File zbuforowany = new File(c.getCacheDir(), nazwa.toString());
        if (zbuforowany.isFile() && zbuforowany.length() > 0) {
            return Files.readAllBytes(zbuforowany.toPath());
        }
        HttpURLConnection con = (HttpURLConnection)
                new URL(BuildConfig.SERWER + ścieżka.replace(" ", "%20")).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        try {
            // Only an exact 200 is accepted; any other code throws before the body is read.
            if (con.getResponseCode() != 200) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            byte[] dane = calosc(con.getInputStream());
            // The data is written to a temporary file and then renamed. This way the cache name
            // never points at a half-written file. If the rename fails, the temporary file is
            // removed and the bytes are still returned.
            File tymczasowy = File.createTempFile("pob", null, c.getCacheDir());
            try (FileOutputStream w = new FileOutputStream(tymczasowy)) { w.write(dane); }
            if (!tymczasowy.renameTo(zbuforowany)) tymczasowy.delete();
            return dane;
        } finally {
            con.disconnect();
        }
    }

    static Bitmap bitmapa(Context c, String ścieżka, int maxSzerokosc) throws Exception {
        byte[] dane = plik(c, ścieżka);
        // The query string is cut off before the extension check, so "a.svg?v=2" still goes to the
        // SVG path.
        String bezGet = ścieżka.split("\\?")[0];
        if (bezGet.endsWith(".svg")) return Svg.rysuj(dane, maxSzerokosc);
        BitmapFactory.Options opcje = new BitmapFactory.Options();
        opcje.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dane, 0, dane.length, opcje);
        // Doubles the sample size while the next halving still leaves at least maxSzerokosc
        // pixels. Example: width 4000 and max 1000 give 4000/2=2000 (sample 2), then 4000/4=1000
        // (sample 4), then 4000/8=500 (stop), so the image decodes at 1000 px wide.
        int proba = 1;
        while ((opcje.outWidth / (proba * 2)) >= maxSzerokosc) proba *= 2;
        opcje.inSampleSize = proba;
        opcje.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(dane, 0, dane.length, opcje);
    }

    /* ładuje obrazek z pamięci (RAM), a gdy go tam nie ma — w wątku */
    static void obraz(ImageView widok, String ścieżka, int maxSzerokosc) {
        // The key includes the width, so one image requested at two widths is cached twice. The
        // tag marks which request the view currently wants.
        String klucz = ścieżka + "@" + maxSzerokosc;
        widok.setTag(klucz);
        Bitmap w = PAMIEC.get(klucz);
        // A cache miss sets null, which clears any image left from an earlier request while the
        // new one loads. An empty path stops here with the view blank.
        widok.setImageBitmap(w);
        if (w != null || ścieżka.isEmpty()) return;
        Context kontekst = widok.getContext().getApplicationContext();
        OBRAZKI.execute(() -> {
            try {
                Bitmap gotowy = bitmapa(kontekst, ścieżka, maxSzerokosc);
                if (gotowy == null) return;
                PAMIEC.put(klucz, gotowy);
                // The bitmap is applied only if the view's tag still matches. A view that was
                // given another path in the meantime keeps the newer image. Failures are swallowed
                // and leave the view empty.
                EKRAN.post(() -> { if (klucz.equals(widok.getTag())) widok.setImageBitmap(gotowy); });
            } catch (Exception ignorowane) {
            }
        });
    }
}
