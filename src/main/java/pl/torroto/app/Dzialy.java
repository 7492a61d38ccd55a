/*
 * Builds the content screens: section listings fetched from the server, a story shown as formatted
 * text with read-aloud, a wallpaper screen that sets or saves an image, and the reward wardrobe
 * built from data already held in the activity. Server screens first show a loading line, call
 * Api.wyslij, and on reply replace it with content; an error only rewrites that loading line.
 * Read-aloud uses one static TextToSpeech engine shared by all screens. cisza tears it down, and
 * the listing and story screens call it first so speech from a screen that was left stops. Slow
 * bitmap work for wallpapers runs on a plain thread through wTle, which reports a single result
 * message back on the main thread.
 */
package pl.torroto.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/* Przeglądanie działów: kolorowanki, gry razem, bajki, tapety oraz szafa z nagrodami. */
final class Dzialy {
    /**
     * The engine currently speaking; null when nothing is set up. It is only touched from the main
     * thread and the engine's init callback.
     */
    private static TextToSpeech glos;

    /**
     * The request sends akcja=dzial and dzial set to the entry's key. The entry's type decides
     * what tapping a tile opens.
     */
    static void lista(Glowna t, JSONObject wpis) {
        String typ = wpis.optString("typ");
        cisza();
        LinearLayout ekran = t.przewijany(wpis.optString("nazwa"));
        TextView ladowanie = t.napis(ekran, "Wczytuję…", 18, Ui.SZARY, false, 16);
        Api.wyslij(t, dane -> {
            // The reply may arrive after the user has moved on, so a screen that is detached or
            // has no parent is left alone.
            if (ekran.getParent() == null || !ekran.isAttachedToWindow()) return;
            ekran.removeAllViews();
            JSONArray pozycje = dane.optJSONArray("pozycje");
            if (pozycje == null || pozycje.length() == 0) {
                // An empty or missing list shows the server's error text if it sent one, otherwise
                // a default message.
                t.napis(ekran, dane.optString("blad", "Tu jeszcze nic nie ma."), 18, Ui.SZARY, false, 16);
                return;
            }
            // Tiles for the colouring key get a value of 1 and FIT_CENTER, and a 180 dp column
            // hint. Every other section gets 0.5625 (9/16), CENTER_CROP and 220 dp.
            boolean kolorowanki = wpis.optString("klucz").equals("kolorowanki");
            List<View> kafelki = new ArrayList<>();
            for (int i = 0; i < pozycje.length(); i++) {
                JSONObject p = pozycje.optJSONObject(i);
                final String tytul = p.optString("tytul");
                // Dispatches on the type: "razem" sends a game invite, "bajki" opens a story by
                // id, and "tapety" opens the wallpaper screen with the whole item. Any other type
                // opens the item's path as a game.
                final Runnable akcja = () -> {
                    if (typ.equals("razem")) t.zaprosDoGry(p.optString("gra"), tytul);
                    else if (typ.equals("bajki")) t.otworz(() -> Dzialy.bajka(t, p.optInt("id")), false);
                    else if (typ.equals("tapety")) t.otworz(() -> Dzialy.tapeta(t, p), false);
                    else Gra.otworz(t, p.optString("sciezka"), tytul);
                };
                kafelki.add(Ui.kafel(t, p.optString("obraz"), tytul, p.optString("opis"),
                        kolorowanki ? 1f : 0.5625f,
                        kolorowanki ? android.widget.ImageView.ScaleType.FIT_CENTER
                                : android.widget.ImageView.ScaleType.CENTER_CROP, akcja));
            }
            ekran.addView(Ui.siatka(t, kafelki, t.kolumny(kolorowanki ? 180 : 220)));
        }, komunikat -> ladowanie.setText(komunikat), "akcja", "dzial", "dzial", wpis.optString("klucz"));
    }

    /**
     * Stops and releases the engine and clears the field, so a new screen or a new reading starts
     * without one. Calling it with no engine does nothing.
     */
    static void cisza() {
        if (glos != null) {
            glos.stop();
            glos.shutdown();
            glos = null;
        }
    }

    /* bajka do czytania i słuchania */
    static void bajka(Glowna t, int id) {
        // Requests akcja=bajka with the id. A reply without "html" shows its "blad" text, which is
        // empty when that key is also missing.
        cisza();
        LinearLayout ekran = t.przewijany("Bajka");
        TextView ladowanie = t.napis(ekran, "Wczytuję…", 18, Ui.SZARY, false, 16);
        Api.wyslij(t, dane -> {
            if (!ekran.isAttachedToWindow()) return;
            ekran.removeAllViews();
            if (!dane.has("html")) {
                t.napis(ekran, dane.optString("blad"), 18, Ui.SZARY, false, 16);
                return;
            }
            android.widget.ImageView obraz = new android.widget.ImageView(t);
            obraz.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            Api.obraz(obraz, dane.optString("obraz"), 1000);
            ekran.addView(Ui.proporcje(t, obraz, 0.667f), Ui.wym(t, Ui.CALA, Ui.TYLE, 0));
            t.napis(ekran, dane.optString("tytul"), 26, Ui.TUSZ, true, 14);
            CharSequence tekst = android.text.Html.fromHtml(dane.optString("html"),
                    android.text.Html.FROM_HTML_MODE_COMPACT);
            // Title and body are joined into one plain string, so the spoken text carries no
            // formatting.
            TextView czytaj = Ui.przycisk(t, "Czytaj na głos", Ui.NIEBIESKI, Color.WHITE,
                    () -> Dzialy.czytaj(t, dane.optString("tytul") + ". " + tekst));
            TextView stop = Ui.przycisk(t, "Zatrzymaj", Ui.LINIA, Ui.TUSZ, Dzialy::cisza);
            LinearLayout rzad = Ui.rzad(t);
            rzad.addView(czytaj);
            LinearLayout.LayoutParams margines = new LinearLayout.LayoutParams(Ui.TYLE, Ui.TYLE);
            margines.leftMargin = t.dp(8);
            rzad.addView(stop, margines);
            ekran.addView(rzad, Ui.wym(t, Ui.CALA, Ui.TYLE, 8));
            TextView ciało = t.napis(ekran, "", 20, Ui.TUSZ, false, 14);
            ciało.setText(tekst);
            ciało.setLineSpacing(0, 1.3f);
        }, komunikat -> ladowanie.setText(komunikat), "akcja", "bajka", "id", String.valueOf(id));
    }

    /**
     * Any previous engine is shut down first, so only one reading plays at a time. Setup is
     * asynchronous, and speaking starts in the init callback.
     */
    private static void czytaj(Glowna t, String tekst) {
        cisza();
        glos = new TextToSpeech(t.getApplicationContext(), status -> {
            // glos can already be null if cisza ran before setup finished; that case, and an
            // engine without Polish voice data, show the same message as a failed setup.
            if (status != TextToSpeech.SUCCESS || glos == null
                    || glos.setLanguage(new Locale("pl", "PL")) < TextToSpeech.LANG_AVAILABLE) {
                Api.EKRAN.post(() -> t.komunikat("To urządzenie nie ma polskiego głosu do czytania."));
                return;
            }
            glos.setSpeechRate(0.95f);
            // The text is split on runs of newlines and blank paragraphs are skipped. Each
            // paragraph is queued in order with QUEUE_ADD and cut to 3900 characters, which keeps
            // every utterance below TextToSpeech's maximum input length.
            for (String akapit : tekst.split("\n+")) {
                if (akapit.trim().isEmpty()) continue;
                glos.speak(akapit.substring(0, Math.min(3900, akapit.length())),
                        TextToSpeech.QUEUE_ADD, null, "b" + akapit.hashCode());
            }
        });
    }

    /* tapeta do ustawienia lub zapisania */
    static void tapeta(Glowna t, JSONObject wpis) {
        LinearLayout ekran = t.przewijany(wpis.optString("tytul"));
        android.widget.ImageView obraz = new android.widget.ImageView(t);
        obraz.setAdjustViewBounds(true);
        // The preview keeps its aspect ratio but is at most 55% of the screen height, for example
        // 1100 px on a 2000 px screen.
        obraz.setMaxHeight(t.getResources().getDisplayMetrics().heightPixels * 55 / 100);
        Api.obraz(obraz, wpis.optString("obraz"), 900);
        ekran.addView(obraz, Ui.wym(t, Ui.CALA, Ui.TYLE, 0));
        final String plik = wpis.optString("plik");
        final String tytul = wpis.optString("tytul");
        ekran.addView(Ui.przycisk(t, "Ustaw jako tapetę", Ui.NIEBIESKI, Color.WHITE,
                () -> new android.app.AlertDialog.Builder(t).setTitle("Gdzie ustawić?")
                        .setItems(new String[]{"Ekran główny", "Ekran blokady", "Oba"},
                                (dialog, co) -> wTle(t, plik, bitmapa -> {
                                    // Dialog index 0 maps to the home screen, 1 to the lock
                                    // screen, and 2 to both flags together.
                                    int cel = co == 0 ? android.app.WallpaperManager.FLAG_SYSTEM
                                            : co == 1 ? android.app.WallpaperManager.FLAG_LOCK
                                            : android.app.WallpaperManager.FLAG_SYSTEM
                                            | android.app.WallpaperManager.FLAG_LOCK;
                                    android.app.WallpaperManager.getInstance(t)
                                            .setBitmap(bitmapa, null, true, cel);
                                    return "Tapeta ustawiona!";
                                })).show()), Ui.wym(t, Ui.CALA, Ui.TYLE, 14));
        ekran.addView(Ui.przycisk(t, "Zapisz na urządzeniu", Color.WHITE, Ui.TUSZ, () -> {
            // Below API 29, saving to shared storage needs the write permission. If it is missing,
            // this tap only asks for it and saves nothing.
            if (Build.VERSION.SDK_INT < 29 && t.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                t.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
            // The file name keeps only letters, digits, spaces, '_' and '-' from the title and
            // adds the current Unix time in seconds. For example, "Kot: zima!" becomes "Kot zima".
            wTle(t, plik, bitmapa -> zapisz(t, bitmapa,
                    "Torroto " + tytul.replaceAll("[^\\p{L}\\p{N} _-]", "") + " "
                            + (System.currentTimeMillis() / 1000) + ".jpg"));
        }), Ui.wym(t, Ui.CALA, Ui.TYLE, 8));
    }

    /**
     * A background job on the downloaded bitmap; the string it returns is the message shown to the
     * user.
     */
    private interface Praca { String wykonaj(Bitmap bitmapa) throws Exception; }

    /**
     * Shows a wait message, then on a new thread loads the image at up to 1440 px through
     * Api.bitmapa and runs the job. Any exception or OutOfMemoryError leaves the default failure
     * text, and the result is always posted back to the main thread.
     */
    private static void wTle(Glowna t, String ścieżka, Praca praca) {
        t.komunikat("Chwileczkę…");
        new Thread(() -> {
            String wynik = "Nie udało się. Spróbuj jeszcze raz.";
            try { wynik = praca.wykonaj(Api.bitmapa(t, ścieżka, 1440)); }
            catch (Exception | OutOfMemoryError blad) { /* komunikat domyślny */ }
            String komunikat = wynik;
            Api.EKRAN.post(() -> t.komunikat(komunikat));
        }).start();
    }

    private static String zapisz(Glowna t, Bitmap bitmapa, String nazwa) throws Exception {
        // From API 29 the image is inserted through MediaStore under a relative path in Pictures.
        // Older versions write the file directly into the public Pictures directory.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues dane = new ContentValues();
            dane.put(MediaStore.Images.Media.DISPLAY_NAME, nazwa);
            dane.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            dane.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Torroto");
            Uri wpis = t.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dane);
            try (OutputStream wy = t.getContentResolver().openOutputStream(wpis)) {
                bitmapa.compress(Bitmap.CompressFormat.JPEG, 95, wy);
            }
        } else {
            File katalog = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Torroto");
            katalog.mkdirs();
            File plik = new File(katalog, nazwa);
            try (FileOutputStream wy = new FileOutputStream(plik)) {
                bitmapa.compress(Bitmap.CompressFormat.JPEG, 95, wy);
            }
            // The media scan makes a directly written file visible to gallery apps. The MediaStore
            // branch registers the image by inserting it.
            android.media.MediaScannerConnection.scanFile(t, new String[]{plik.getPath()}, null, null);
        }
        return "Zapisano w zdjęciach, folder Torroto.";
    }

    /* szafa na gwiazdkowe nagrody: kupowanie i zakładanie pluszaka */
    static void szafa(Glowna t) {
        // The mascot view is centred at 260×286 dp inside a 300 dp tall tinted frame.
        LinearLayout ekran = t.przewijany("Mój pluszak");
        FrameLayout podium = new FrameLayout(t);
        podium.setBackground(Ui.tlo(t, 0xFFBFE6FF, 24));
        podium.addView(t.pluszak(), new FrameLayout.LayoutParams(
                t.dp(260), t.dp(286), Gravity.CENTER));
        ekran.addView(podium, Ui.wym(t, Ui.CALA, 300, 0));
        // Items and the child's star count come from the start data already loaded by the
        // activity, not from a new request.
        JSONArray szafa = t.start.optJSONArray("szafa");
        int gwiazdki = t.start.optJSONObject("dziecko").optInt("gwiazdki");
        String[][] kategorie = {{"zwierzak", "Zwierzaki"}, {"ubranie", "Garderoba"},
                {"naklejka", "Naklejki"}};
        // The three categories appear in this fixed order. Each one scans the whole item list, and
        // a category with no items gets neither heading nor grid.
        for (String[] kategoria : kategorie) {
            List<View> kafelki = new ArrayList<>();
            for (int i = 0; i < szafa.length(); i++) {
                JSONObject s = szafa.optJSONObject(i);
                if (!s.optString("rodzaj").equals(kategoria[0])) continue;
                boolean mam = s.optBoolean("mam");
                boolean zalozone = s.optBoolean("zalozone");
                int koszt = s.optInt("koszt");
                // Unowned items show their star price. Owned stickers show "Masz", owned animals
                // show selected or choose, and owned clothes show take off or put on, depending on
                // whether they are worn.
                String adnotacja = !mam ? "★ " + koszt
                        : kategoria[0].equals("naklejka") ? "Masz"
                        : kategoria[0].equals("zwierzak") ? (zalozone ? "Wybrany" : "Wybierz")
                        : (zalozone ? "Zdejmij" : "Załóż");
                final String id = String.valueOf(s.optInt("id"));
                kafelki.add(Ui.kafel(t, s.optString("obraz"), s.optString("tytul"), adnotacja,
                        1f, android.widget.ImageView.ScaleType.FIT_CENTER, () -> {
                            // Tapping an owned sticker does nothing, and other owned items send
                            // co=zaloz. Otherwise a short balance shows what is missing, for
                            // example a cost of 50 with 30 stars gives 20. An affordable item asks
                            // for confirmation before sending co=kup.
                            if (mam) {
                                if (!kategoria[0].equals("naklejka")) t.pytaj(
                                        "akcja", "nagroda", "id", id, "co", "zaloz");
                            } else if (gwiazdki < koszt) {
                                t.komunikat("Do tej nagrody brakuje Ci jeszcze: "
                                        + (koszt - gwiazdki) + ".");
                            } else {
                                new android.app.AlertDialog.Builder(t)
                                        .setMessage(s.optString("tytul")
                                                + ": wymienić gwiazdki (" + koszt + ")?")
                                        .setPositiveButton("Tak", (dialog, co) -> t.pytaj(
                                                "akcja", "nagroda", "id", id, "co", "kup"))
                                        .setNegativeButton("Nie", null).show();
                            }
                        }));
                // Worn items get a highlighted background. Unowned items have the tile's first
                // child dimmed to 45% opacity.
                if (zalozone) kafelki.get(kafelki.size() - 1)
                        .setBackground(Ui.tlo(t, 0xFFD6E4FF, 18));
                if (!mam) ((LinearLayout) kafelki.get(kafelki.size() - 1)).getChildAt(0).setAlpha(0.45f);
            }
            if (kafelki.isEmpty()) continue;
            t.napis(ekran, kategoria[1], 22, Ui.TUSZ, true, 16);
            // Columns are the screen width in dp divided by 130, but never fewer than 3. For
            // example, 360 dp gives 2, which is raised to 3, and 800 dp gives 6.
            ekran.addView(Ui.siatka(t, kafelki, Math.max(3, Ui.szerokoscDp(t) / 130)));
        }
    }
}
