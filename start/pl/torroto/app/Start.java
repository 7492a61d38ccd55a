/*
 * The start: Robolectric does the host's part of Android. It starts the server stand-in from
 * stubs/ (unless torroto.serwer already points at a server), opens the launcher Glowna and carries
 * out the steps of -Dkroki, separated by ';': "wpisz HINT=TEXT", "klik TEXT" (a view, a dialog's
 * item or button), "wstecz", "czekaj SECONDS" (lets time pass, e.g. for the game window's pulse) and
 * "zadanie" (runs the scheduled notification job as the system would). After each step it prints
 * what the screen shows and saves an image of it as target/ekran-N.png. The tests use its helpers.
 */
package pl.torroto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import pl.torroto.serwer.Serwer;
import pl.torroto.urzadzenie.Przegladarka;
import pl.torroto.urzadzenie.Tapeta;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The activity on the screen: Glowna, or a Gra that it started. */
    Activity naEkranie;
    private Activity glowna;
    /** The speech engine whose set-up the host has finished. */
    private TextToSpeech gotowyGlos;

    public static void main(String[] argumenty) {
        Result wynik = JUnitCore.runClasses(Start.class);
        for (Failure blad : wynik.getFailures()) System.out.println(blad.getTrace());
        System.exit(wynik.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void uruchom() throws Exception {
        otworzGlowna();
        czekaj(() -> false, 1500);
        int numer = 0;
        pokaz(numer++, "start");
        for (String krok : System.getProperty("kroki", "").split(";")) {
            if (krok.isBlank()) continue;
            krok(krok.trim());
            czekaj(() -> false, 1500);
            pokaz(numer++, krok.trim());
        }
    }

    /** Starts the stand-in once in this JVM, unless torroto.serwer is set, then opens Glowna. */
    void otworzGlowna() throws Exception {
        if (System.getProperty("torroto.serwer", "").isEmpty()) {
            System.setProperty("torroto.serwer", new Serwer(0, new File("stubs")).adres());
        }
        glowna = naEkranie = Robolectric.buildActivity(Glowna.class).setup().get();
    }

    void krok(String krok) throws Exception {
        String reszta = krok.contains(" ") ? krok.substring(krok.indexOf(' ') + 1) : "";
        switch (krok.split(" ")[0]) {
            case "wpisz" -> {
                String[] hintTekst = reszta.split("=", 2);
                EditText pole = (EditText) znajdz(widok -> widok instanceof EditText
                        && hintTekst[0].equals(String.valueOf(((EditText) widok).getHint())));
                pole.setText(hintTekst[1]);
            }
            case "klik" -> klik(reszta);
            case "wstecz" -> naEkranie.onBackPressed();
            case "czekaj" -> shadowOf(Looper.getMainLooper())
                    .idleFor(Duration.ofSeconds(Long.parseLong(reszta)));
            case "zadanie" -> {
                if (naEkranie.getSystemService(JobScheduler.class).getPendingJob(1) == null) {
                    System.out.println("(no job is scheduled)");
                    return;
                }
                Powiadomienia zadanie = Robolectric.setupService(Powiadomienia.class);
                zadanie.onStartJob(null);
                czekaj(() -> shadowOf(zadanie).getIsJobFinished(), 10000);
            }
            default -> throw new IllegalArgumentException("unknown step: " + krok);
        }
    }

    /** Taps the dialog's item or button, or the view with that text (its clickable parent). */
    void klik(String tekst) {
        AlertDialog okno = otwartyDialog();
        if (okno != null) {
            CharSequence[] pozycje = pozycje(okno);
            for (int i = 0; pozycje != null && i < pozycje.length; i++) {
                if (tekst.equals(pozycje[i].toString())) {
                    shadowOf(okno).clickOnItem(i);
                    return;
                }
            }
            for (int przycisk : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (okno.getButton(przycisk) != null && tekst.equals(okno.getButton(przycisk).getText().toString())) {
                    okno.getButton(przycisk).performClick();
                    return;
                }
            }
        }
        View widok = znajdz(v -> v instanceof TextView && tekst.equals(((TextView) v).getText().toString()));
        while (!widok.isClickable()) widok = (View) widok.getParent();
        widok.performClick();
    }

    /** The alert dialog on the screen, or null. */
    private static AlertDialog otwartyDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog okno && okno.isShowing() ? okno : null;
    }

    /** A dialog's list items; null for a dialog with a message and buttons only. */
    private static CharSequence[] pozycje(AlertDialog okno) {
        return okno.getListView() == null ? null : shadowOf(okno).getItems();
    }

    interface Warunek { boolean spelnia(View widok); }

    /** The first view on the screen that meets the condition. */
    View znajdz(Warunek warunek) {
        List<View> widoki = new ArrayList<>();
        zbierz(naEkranie.getWindow().getDecorView(), widoki);
        for (View widok : widoki) if (warunek.spelnia(widok)) return widok;
        throw new AssertionError("not on the screen: " + teksty());
    }

    private static void zbierz(View widok, List<View> widoki) {
        widoki.add(widok);
        if (widok instanceof ViewGroup grupa) {
            for (int i = 0; i < grupa.getChildCount(); i++) zbierz(grupa.getChildAt(i), widoki);
        }
    }

    /** Runs the main thread's tasks until the condition holds or the time (ms) is up. */
    boolean czekaj(BooleanSupplier warunek, long ms) throws InterruptedException {
        for (long koniec = System.currentTimeMillis() + ms; System.currentTimeMillis() < koniec; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent nowa = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (nowa != null && nowa.getComponent() != null && nowa.getComponent().getClassName().equals(Gra.class.getName())) {
                naEkranie = Robolectric.buildActivity(Gra.class, nowa).setup().get();
            }
            if (naEkranie != glowna && naEkranie.isFinishing()) naEkranie = glowna;
            TextToSpeech glos = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (glos != null && glos != gotowyGlos) {
                gotowyGlos = glos;
                ShadowTextToSpeech.addLanguageAvailability(new Locale("pl", "PL"));
                shadowOf(glos).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            if (warunek.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** What the screen shows, a line a view: texts, fields, images, the game window and a dialog. */
    String teksty() {
        StringBuilder s = new StringBuilder();
        List<View> widoki = new ArrayList<>();
        zbierz(naEkranie.getWindow().getDecorView(), widoki);
        for (View widok : widoki) {
            if (widok instanceof EditText pole) s.append("[").append(pole.getHint()).append(": ")
                    .append(pole.getText()).append("]\n");
            else if (widok instanceof TextView napis && napis.getText().length() > 0) {
                s.append(napis.getText()).append('\n');
            } else if (widok instanceof ImageView obraz && obraz.getDrawable() != null) s.append("[obraz]\n");
            else if (widok instanceof WebView okno) {
                s.append("[gra: ").append(shadowOf(okno).getLastLoadedUrl()).append("] ")
                        .append(((Przegladarka) Shadow.extract(okno)).strona()).append('\n');
            }
        }
        AlertDialog okno = otwartyDialog();
        if (okno != null) {
            s.append("--- ").append(shadowOf(okno).getTitle()).append(" ").append(shadowOf(okno).getMessage())
                    .append('\n');
            CharSequence[] pozycje = pozycje(okno);
            for (int i = 0; pozycje != null && i < pozycje.length; i++) s.append("  ").append(pozycje[i]).append('\n');
            for (int przycisk : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (okno.getButton(przycisk) != null && okno.getButton(przycisk).getText().length() > 0) s.append("  [").append(okno.getButton(przycisk).getText()).append("]\n");
            }
        }
        return s.toString();
    }

    private void pokaz(int numer, String krok) throws Exception {
        System.out.println("=== " + numer + ": " + krok + " (" + naEkranie.getClass().getSimpleName() + ")");
        System.out.print(teksty());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        if (gotowyGlos != null && !shadowOf(gotowyGlos).getSpokenTextList().isEmpty()) {
            System.out.println("(speech) " + shadowOf(gotowyGlos).getSpokenTextList()
                    + (shadowOf(gotowyGlos).isStopped() ? " (stopped)" : ""));
        }
        for (Notification n : shadowOf(naEkranie.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("(notification) " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (!Tapeta.USTAWIONE.isEmpty()) System.out.println("(wallpaper set on screens) " + Tapeta.USTAWIONE.keySet());
        View ekran = naEkranie.getWindow().getDecorView();
        Bitmap obraz = Bitmap.createBitmap(ekran.getWidth(), ekran.getHeight(), Bitmap.Config.ARGB_8888);
        ekran.draw(new Canvas(obraz));
        try (FileOutputStream wy = new FileOutputStream("target/ekran-" + numer + ".png")) {
            obraz.compress(Bitmap.CompressFormat.PNG, 100, wy);
        }
    }
}
