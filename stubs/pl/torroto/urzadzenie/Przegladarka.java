/*
 * Stand-in for the WebView engine under Robolectric, which renders no pages: postUrl records the
 * address like Robolectric's loadUrl, sends the form as a real POST and keeps the page it gets.
 */
package pl.torroto.urzadzenie;

import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Przegladarka extends ShadowWebView {
    private volatile String strona = "";

    @Implementation
    protected void postUrl(String adres, byte[] formularz) {
        super.loadUrl(adres);
        new Thread(() -> {
            try {
                HttpURLConnection polaczenie = (HttpURLConnection) new URL(adres).openConnection();
                polaczenie.setDoOutput(true);
                try (OutputStream wy = polaczenie.getOutputStream()) { wy.write(formularz); }
                try (InputStream we = polaczenie.getInputStream()) {
                    strona = new String(we.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                strona = "(" + e + ")";
            }
        }).start();
    }

    /** The page that the last post brought, as HTML. */
    public String strona() {
        return strona;
    }
}
