package pl.torroto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.torroto.app.ZadaniaTest.toast;
import static pl.torroto.app.ZadaniaTest.widac;
import static pl.torroto.app.ZadaniaTest.zalogowany;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the jobs rest on: the form, the caches, SVG drawing, filters and refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegulyTest {
    @Test
    public void formularzKodujeWartosciIPomijaKluczBezWartosci() {
        assertEquals("akcja=dzial&dzial=a+b%26%C5%BC%3D", Api.formularz("akcja", "dzial", "dzial", "a b&ż=", "y"));
    }

    @Test
    public void plikZDyskuBezSerwera() throws Exception {
        var kontekst = RuntimeEnvironment.getApplication();
        StringBuilder nazwa = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("/nie/ma.txt".getBytes(StandardCharsets.UTF_8))) {
            nazwa.append(String.format("%02x", b));
        }
        Files.write(new File(kontekst.getCacheDir(), nazwa.toString()).toPath(), new byte[]{7, 8});
        assertArrayEquals(new byte[]{7, 8}, Api.plik(kontekst, "/nie/ma.txt"));
    }

    @Test
    public void svgRysujePrzeksztalconyKsztaltWeWlasciwymMiejscu() throws Exception {
        Bitmap obraz = Svg.rysuj(("<svg viewBox=\"0 0 10 5\"><g transform=\"translate(5,0)\" fill=\"#f00\">"
                + "<rect width=\"5\" height=\"5\"/><path d=\"M0 0h2v2z\" fill=\"#00f\" opacity=\"0.5\"/></g>"
                + "<g opacity=\"0.5\"><rect y=\"3\" width=\"2\" height=\"2\" fill=\"#0f0\"/></g></svg>")
                .getBytes(StandardCharsets.UTF_8), 20);
        assertEquals(10, obraz.getHeight());
        assertEquals(0, obraz.getPixel(5, 5));
        assertEquals(0xFFFF0000, obraz.getPixel(15, 8));
        // half-transparent blue over the red
        int piksel = obraz.getPixel(13, 1);
        assertTrue(Integer.toHexString(piksel), Color.red(piksel) > 100 && Color.red(piksel) < 160 && Color.blue(piksel) > 100);
        // a group's opacity reaches its shapes
        assertEquals(128, Color.alpha(obraz.getPixel(2, 8)), 2);
    }

    @Test
    public void powiadomieniaTylkoNowszeNizOstatnia() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        Api.ustawienia(ekran.naEkranie).edit().putInt("ostatnia", 2).commit();
        ekran.krok("zadanie");
        assertTrue(shadowOf(ekran.naEkranie.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(2, Api.ustawienia(ekran.naEkranie).getInt("ostatnia", 0));
    }

    @Test
    public void odmowySerweraWidac() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        Glowna glowna = (Glowna) ekran.naEkranie;
        glowna.pytaj("akcja", "nagroda", "id", "4", "co", "kup");
        toast(ekran, "Masz za mało gwiazdek.");
        Dzialy.lista(glowna, new JSONObject().put("klucz", "zagadki").put("typ", "gry"));
        widac(ekran, "Tu jeszcze nic nie ma.");
        Dzialy.lista(glowna, new JSONObject().put("klucz", "brak").put("typ", "gry"));
        widac(ekran, "Nie ma takiego działu.");
    }

    @Test
    public void zlyTokenWracaDoLogowania() throws Exception {
        Api.ustawienia(RuntimeEnvironment.getApplication()).edit().putString("token", "zly").commit();
        Start ekran = new Start();
        ekran.otworzGlowna();
        widac(ekran, "Zaloguj się");
        toast(ekran, "Zaloguj się jeszcze raz.");
    }
}
