package pl.torroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import pl.torroto.urzadzenie.Przegladarka;
import pl.torroto.urzadzenie.Tapeta;

/** One test a job of the app, each as a child would go through it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZadaniaTest {
    static Start zalogowany(String login, String haslo) throws Exception {
        Start ekran = new Start();
        ekran.otworzGlowna();
        ekran.krok("wpisz Login=" + login);
        ekran.krok("wpisz Hasło=" + haslo);
        ekran.krok("klik Zaloguj");
        widac(ekran, "Wyloguj");
        return ekran;
    }

    static void widac(Start ekran, String tekst) throws Exception {
        assertTrue(tekst, ekran.czekaj(() -> ekran.teksty().contains(tekst), 10000));
    }

    static void toast(Start ekran, String tekst) throws Exception {
        assertTrue(tekst, ekran.czekaj(() -> tekst.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void logowanieMenuIWylogowanie() throws Exception {
        Start ekran = new Start();
        ekran.otworzGlowna();
        ekran.krok("klik Zaloguj");
        assertEquals("Wpisz login i hasło.", ShadowToast.getTextOfLatestToast());
        ekran.krok("wpisz Login=ola");
        ekran.krok("wpisz Hasło=zle");
        ekran.krok("klik Zaloguj");
        toast(ekran, "Zły login lub hasło.");
        ekran.krok("wpisz Hasło=kotek1");
        ekran.krok("klik Zaloguj");
        widac(ekran, "Wyloguj");
        String menu = ekran.teksty();
        for (String jest : new String[]{"Ola", "★ 40", "Kolorowanki", "Zagraj z kolegą", "Bajki", "Tapety", "Mój pluszak"}) {
            assertTrue(jest, menu.contains(jest));
        }
        assertFalse(Api.token(ekran.naEkranie).isEmpty());
        ekran.krok("klik Wyloguj");
        widac(ekran, "Zaloguj się");
        assertEquals("", Api.token(ekran.naEkranie));
        assertNull(ekran.naEkranie.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void dzialyIPowrot() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        ekran.krok("klik Bajki");
        widac(ekran, "Chmurka");
        assertTrue(ekran.teksty().contains("Jeżyk i jabłko"));
        ekran.krok("wstecz");
        widac(ekran, "Wyloguj");
        ekran.krok("klik Kolorowanki");
        widac(ekran, "Pokoloruj kota");
        ekran.krok("klik Kot");
        assertTrue(ekran.czekaj(() -> ekran.naEkranie instanceof Gra, 5000));
        assertEquals("/gry/kolorowanka-kot", ekran.naEkranie.getIntent().getStringExtra("sciezka"));
    }

    @Test
    public void bajkaCzytanaNaGlos() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        ekran.krok("klik Bajki");
        widac(ekran, "Chmurka");
        ekran.krok("klik Chmurka");
        widac(ekran, "Chmurka płynęła nad łąką.");
        ekran.krok("klik Czytaj na głos");
        ekran.czekaj(() -> false, 200);
        TextToSpeech glos = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Chmurka. Chmurka płynęła nad łąką.", shadowOf(glos).getSpokenTextList().get(0));
        ekran.krok("klik Zatrzymaj");
        assertTrue(shadowOf(glos).isShutdown());
        // a device without Polish voice data says so and reads nothing
        ShadowTextToSpeech.reset();
        ekran.krok("klik Czytaj na głos");
        glos = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(glos).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("To urządzenie nie ma polskiego głosu do czytania.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(glos).getSpokenTextList().isEmpty());
    }

    @Test
    public void tapetaUstawionaIZapisana() throws Exception {
        Tapeta.USTAWIONE.clear();
        Start ekran = zalogowany("ola", "kotek1");
        ekran.krok("klik Tapety");
        widac(ekran, "Zielony las");
        ekran.krok("klik Zielony las");
        widac(ekran, "Ustaw jako tapetę");
        ekran.krok("klik Ustaw jako tapetę");
        ekran.krok("klik Ekran blokady");
        toast(ekran, "Tapeta ustawiona!");
        assertEquals(1, Tapeta.USTAWIONE.size());
        assertEquals(90, Tapeta.USTAWIONE.get(WallpaperManager.FLAG_LOCK).getWidth());
        ekran.krok("klik Zapisz na urządzeniu");
        toast(ekran, "Zapisano w zdjęciach, folder Torroto.");
    }

    @Test
    public void szafaKupnoIZakladanie() throws Exception {
        Start ekran = zalogowany("tomek", "piesek2");
        ekran.krok("klik Mój pluszak");
        widac(ekran, "Garderoba");
        ekran.krok("klik Szalik");
        assertEquals("Do tej nagrody brakuje Ci jeszcze: 45.", ShadowToast.getTextOfLatestToast());
        ekran.krok("klik Czapka");
        ekran.krok("klik Tak");
        toast(ekran, "Masz nową nagrodę: Czapka!");
        widac(ekran, "Załóż");
        ekran.krok("klik Załóż");
        widac(ekran, "Zdejmij");
        // the mascot: the chosen animal with the cap on top
        assertEquals(2, ((android.view.ViewGroup) ((Glowna) ekran.naEkranie).pluszak()).getChildCount());
        assertEquals(5, ((Glowna) ekran.naEkranie).start.getJSONObject("dziecko").getInt("gwiazdki"));
    }

    @Test
    public void oknoGryZSerwera() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        ekran.krok("klik Kolorowanki");
        widac(ekran, "Kot");
        ekran.krok("klik Kot");
        assertTrue(ekran.czekaj(() -> ekran.naEkranie instanceof Gra, 5000));
        WebView okno = (WebView) ekran.znajdz(widok -> widok instanceof WebView);
        assertEquals(BuildConfig.SERWER + "/API/Android.php", shadowOf(okno).getLastLoadedUrl());
        Przegladarka przegladarka = Shadow.extract(okno);
        assertTrue(ekran.czekaj(() -> przegladarka.strona().contains("<h1>Kolorowanka: kot</h1>"), 10000));
    }

    @Test
    public void wspolnaGra() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        ekran.krok("klik Zagraj z kolegą");
        widac(ekran, "Kółko i krzyżyk");
        ekran.krok("klik Kółko i krzyżyk");
        ekran.krok("klik Tomek");
        assertTrue(ekran.czekaj(() -> ekran.naEkranie instanceof Gra, 10000));
        String pokoj = ekran.naEkranie.getIntent().getStringExtra("sciezka");
        assertTrue(pokoj, pokoj.startsWith("/gry/kolko?pokoj="));
        // Tomek's phone: logged in, in a game window that checks for invitations
        Api.ustawienia(ekran.naEkranie).edit().putString("token",
                Api.pytaj(ekran.naEkranie, "akcja", "logowanie", "login", "tomek", "haslo", "piesek2")
                        .getString("token")).commit();
        Gra tomka = Robolectric.buildActivity(Gra.class, new Intent().putExtra("sciezka", "/gry/kolorowanka-kot"))
                .setup().get();
        ekran.naEkranie = tomka;
        widac(ekran, "Czy chcesz zagrać ze mną w grę „Kółko i krzyżyk”?");
        ekran.krok("klik Potwierdź");
        assertTrue(ekran.czekaj(() -> pokoj.equals(ekran.naEkranie.getIntent().getStringExtra("sciezka")), 10000));
        assertTrue(tomka.isFinishing());
    }

    @Test
    public void powiadomieniaWTle() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        JobScheduler plan = ekran.naEkranie.getSystemService(JobScheduler.class);
        assertEquals(15 * 60_000L, plan.getPendingJob(1).getIntervalMillis());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(ekran.naEkranie).getLastRequestedPermission()
                .requestedPermissions[0]);
        ekran.krok("zadanie");
        NotificationManager powiadomienia = ekran.naEkranie.getSystemService(NotificationManager.class);
        Notification n = shadowOf(powiadomienia).getAllNotifications().get(0);
        assertEquals("znajomi", n.getChannelId());
        assertEquals("Tomek", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mam nową czapkę.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Glowna.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, Api.ustawienia(ekran.naEkranie).getInt("ostatnia", 0));
    }

    @Test
    public void obrazekSvgZSerweraIZDysku() throws Exception {
        Start ekran = zalogowany("ola", "kotek1");
        ImageView obraz = new ImageView(ekran.naEkranie);
        Api.obraz(obraz, "/pliki/mis.svg", 100);
        assertTrue(ekran.czekaj(() -> ((BitmapDrawable) obraz.getDrawable()).getBitmap() != null, 10000));
        Bitmap mis = ((BitmapDrawable) obraz.getDrawable()).getBitmap();
        assertEquals(100, mis.getWidth());
        assertEquals(0xFF8B5A2B, mis.getPixel(50, 60));
        assertEquals(0, mis.getPixel(2, 2));
        File[] naDysku = ekran.naEkranie.getCacheDir().listFiles(plik -> plik.getName().length() == 64);
        assertEquals(1, naDysku.length);
        // a bitmap is decoded down-sampled: 90 px wide asked for 40 gives half
        assertEquals(45, Api.bitmapa(ekran.naEkranie, "/pliki/las.png", 40).getWidth());
    }
}
