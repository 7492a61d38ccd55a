/*
 * Shows one game page in a WebView, loaded by a POST of the token and the game path from the
 * starting intent, under a bar with a back button and the game title. While the screen is resumed,
 * the puls runnable asks the service for invitations every 6 seconds. An invitation raises a
 * dialog, and an accepted one whose answer carries "idz" replaces this screen with a new one on
 * that path.
 */
package pl.torroto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Okno gry wyświetlanej w WebView. W tle co kilka sekund pytamy usługę
// o zaproszenia do gry od znajomych.
public class Gra extends Activity {
    private WebView okno;
    // id ostatnio pokazanego zaproszenia, żeby nie pytać o nie drugi raz
    private int zapytano;
    /**
     * The dialog shown last. zaproszenie checks it so that a second invitation never stacks on a
     * visible one, and onDestroy dismisses it.
     */
    private AlertDialog pytanie;
    /**
     * Each run posts itself again, so once posted in onResume it keeps firing until onPause
     * removes it. Every reply is handed to zaproszenie.
     */
    private final Runnable puls = new Runnable() { @Override public void run() {
        Api.wyslij(Gra.this, Gra.this::zaproszenie, null, "akcja", "puls");
        // kolejne pytanie za 6 sekund
        Api.EKRAN.postDelayed(this, 6000);
    }};

    static void otworz(Activity skad, String sciezka, String nazwa) {
        skad.startActivity(new Intent(skad, Gra.class)
            .putExtra("sciezka", sciezka).putExtra("tytul", nazwa));
    }

    @Override
    protected void onCreate(Bundle dane) {
        super.onCreate(dane);
        LinearLayout glowa = Ui.pion(this);
        glowa.setFitsSystemWindows(true);
        glowa.setBackgroundColor(Ui.TUSZ);
        // własny pasek z przyciskiem powrotu i tytułem gry
        LinearLayout pasek = Ui.rzad(this);
        pasek.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        pasek.addView(Ui.przycisk(this, "‹ Wróć", Ui.ZOLTY, Ui.TUSZ, this::finish), Ui.wym(this, Ui.TYLE, Ui.TYLE, 0));
        var nagl = new LinearLayout.LayoutParams(0, Ui.TYLE, 1);
        nagl.leftMargin = Ui.dp(this, 12);
        pasek.addView(Ui.tekst(this, getIntent().getStringExtra("tytul"), 18f, Ui.BIALY, true), nagl);
        glowa.addView(pasek);
        okno = new WebView(this);
        okno.getSettings().setJavaScriptEnabled(true);
        okno.getSettings().setDomStorageEnabled(true);
        // gra nie dostaje dostępu do plików urządzenia
        okno.getSettings().setAllowFileAccess(false);
        okno.getSettings().setAllowContentAccess(false);
        // The host is read once and compared by exact string equality, so another subdomain of the
        // service also counts as a foreign address.
        String domena = Uri.parse(BuildConfig.SERWER).getHost();
        okno.setWebViewClient(new WebViewClient() {
            // w oknie zostają tylko strony usługi, inne adresy są blokowane
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest dokad) {
                return !domena.equals(dokad.getUrl().getHost());
            }
        });
        okno.setWebChromeClient(new WebChromeClient());
        glowa.addView(okno, new LinearLayout.LayoutParams(Ui.CALA, 0, 1));
        setContentView(glowa);
        // token i ścieżkę gry wysyłamy formularzem POST
        okno.postUrl(BuildConfig.SERWER + "/API/Android.php", Api.formularz("akcja", "okno",
            "token", Api.token(this), "sciezka", getIntent().getStringExtra("sciezka")).getBytes(StandardCharsets.UTF_8));
    }

    // puls przynosi zaproszenie do gry; po zgodzie przechodzimy do wskazanej gry
    private void zaproszenie(JSONObject z) { var zap = z.optJSONObject("zaproszenie");
        // optInt gives 0 for a missing id and zapytano starts at 0, so an invitation without an id
        // is never shown. An id that was already asked about is skipped on each later pulse.
        if (zap == null || isFinishing() || zapytano == zap.optInt("id") || pytanie != null && pytanie.isShowing()) return;
        // The id is stored before the dialog opens, so pulses that arrive while the user decides
        // do not ask again.
        zapytano = zap.optInt("id");
        pytanie = new AlertDialog.Builder(this).setTitle(zap.optString("imie"))
            .setMessage("Czy chcesz zagrać ze mną w grę „" + zap.optString("nazwa") + "”?")
            .setCancelable(false)
            .setPositiveButton("Potwierdź", (x, y) -> Api.wyslij(this, a -> {
                if (!a.has("idz")) return;
                finish();
                otworz(this, a.optString("idz"), zap.optString("nazwa"));
            }, null, "akcja", "odpowiedz", "id",
                String.valueOf(zap.optInt("id")), "zgoda", "1"))
            .setNegativeButton("Nie teraz", (x, y) -> Api.wyslij(this, a -> { },
                null, "akcja", "odpowiedz", "id", String.valueOf(zap.optInt("id")),
                "zgoda", "0"))
            .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        okno.onResume();
        // post rather than postDelayed, so the first pulse runs at once on each resume.
        Api.EKRAN.post(puls);
    }

    @Override
    protected void onPause() {
        // Without this, the self-reposting pulse would keep running while the screen is hidden.
        Api.EKRAN.removeCallbacks(puls);
        okno.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (pytanie != null) pytanie.dismiss();
        okno.destroy();
        super.onDestroy();
    }
}
