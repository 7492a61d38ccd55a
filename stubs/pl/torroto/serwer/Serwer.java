/*
 * Stand-in for the app's server (the real one is not available here). It answers the form POSTs of
 * /API/Android.php from its own state, loaded from stubs/dane.json: log-in tokens, stars, what each
 * child owns and wears, game invitations and messages. Other GET paths serve files of stubs/.
 * Start: java -cp ... pl.torroto.serwer.Serwer PORT (0 takes a free one); it listens on 127.0.0.1.
 */
package pl.torroto.serwer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Serwer {
    private final File katalog;
    private final JSONObject dane;
    private final Map<String, JSONObject> tokeny = new HashMap<>();
    private final JSONArray zaproszenia = new JSONArray();
    private final HttpServer http;

    public Serwer(int port, File katalog) throws Exception {
        this.katalog = katalog;
        dane = new JSONObject(new String(Files.readAllBytes(new File(katalog, "dane.json").toPath()),
                StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::obsluz);
        http.start();
    }

    /** Address for torroto.serwer, e.g. http://127.0.0.1:8080. */
    public String adres() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] argumenty) throws Exception {
        Serwer serwer = new Serwer(Integer.parseInt(argumenty[0]), new File("stubs"));
        System.out.println("Serwer zastępczy: " + serwer.adres());
    }

    private void obsluz(HttpExchange wymiana) throws IOException {
        String sciezka = wymiana.getRequestURI().getPath();
        byte[] tresc;
        String typ = "application/json; charset=utf-8";
        int kod = 200;
        if (sciezka.equals("/API/Android.php") && wymiana.getRequestMethod().equals("POST")) {
            Map<String, String> pola = new HashMap<>();
            for (String para : new String(wymiana.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8).split("&")) {
                String[] kv = para.split("=", 2);
                if (kv.length == 2) pola.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            Object odpowiedz;
            synchronized (this) {
                try {
                    odpowiedz = api(pola);
                } catch (Exception e) {
                    odpowiedz = blad("Błąd serwera: " + e.getMessage());
                }
            }
            if (odpowiedz instanceof String) typ = "text/html; charset=utf-8";
            tresc = odpowiedz.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File plik = new File(katalog, sciezka);
            boolean jest = !sciezka.contains("..") && plik.isFile();
            kod = jest ? 200 : 404;
            tresc = jest ? Files.readAllBytes(plik.toPath()) : new byte[0];
            typ = sciezka.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
        }
        wymiana.getResponseHeaders().set("Content-Type", typ);
        wymiana.sendResponseHeaders(kod, tresc.length == 0 ? -1 : tresc.length);
        try (OutputStream wy = wymiana.getResponseBody()) { wy.write(tresc); }
    }

    private static JSONObject blad(String tekst) {
        return new JSONObject(Map.of("blad", tekst));
    }

    /** One request: a JSONObject reply, or a String holding an HTML page. */
    private Object api(Map<String, String> pola) throws Exception {
        String akcja = pola.getOrDefault("akcja", "");
        if (akcja.equals("logowanie")) {
            for (JSONObject d : iteruj(dane.getJSONArray("dzieci"))) {
                if (d.getString("login").equals(pola.get("login"))
                        && d.getString("haslo").equals(pola.get("haslo"))) {
                    String token = UUID.randomUUID().toString();
                    tokeny.put(token, d);
                    return new JSONObject().put("token", token);
                }
            }
            return blad("Zły login lub hasło.");
        }
        JSONObject ja = tokeny.get(pola.getOrDefault("token", ""));
        if (ja == null) return blad("Zaloguj się jeszcze raz.");
        switch (akcja) {
            case "start": return start(ja);
            case "dzial": {
                JSONArray pozycje = dane.getJSONObject("pozycje").optJSONArray(pola.getOrDefault("dzial", ""));
                return pozycje == null ? blad("Nie ma takiego działu.") : new JSONObject().put("pozycje", pozycje);
            }
            case "bajka": {
                JSONObject bajka = dane.getJSONObject("bajki").optJSONObject(pola.getOrDefault("id", ""));
                return bajka == null ? blad("Nie ma takiej bajki.") : bajka;
            }
            case "nagroda": return nagroda(ja, pola.getOrDefault("id", ""), pola.getOrDefault("co", ""));
            case "zapros": {
                String gra = pola.getOrDefault("gra", "");
                JSONObject znajomy = dziecko(pola.getOrDefault("znajomy", ""));
                if (!dane.getJSONObject("gry").has(gra)) return blad("Nie ma takiej gry.");
                if (znajomy == null || indeks(ja.getJSONArray("znajomi"), znajomy.getInt("id")) < 0) {
                    return blad("To nie jest Twój znajomy.");
                }
                JSONObject zaproszenie = new JSONObject().put("id", zaproszenia.length() + 1)
                        .put("od", ja.getInt("id")).put("do", znajomy.getInt("id")).put("gra", gra);
                zaproszenia.put(zaproszenie);
                return new JSONObject().put("idz", pokoj(zaproszenie));
            }
            case "puls": return new JSONObject().putOpt("zaproszenie", zaproszenieDla(ja));
            case "odpowiedz": {
                for (JSONObject z : iteruj(zaproszenia)) {
                    if (String.valueOf(z.getInt("id")).equals(pola.get("id")) && z.getInt("do") == ja.getInt("id")) {
                        z.put("odpowiedziane", true);
                        return "1".equals(pola.get("zgoda")) ? new JSONObject().put("idz", pokoj(z)) : new JSONObject();
                    }
                }
                return blad("Nie ma takiego zaproszenia.");
            }
            case "powiadomienia": {
                JSONArray nowe = new JSONArray();
                for (JSONObject w : iteruj(dane.getJSONArray("wiadomosci"))) {
                    if (w.getInt("do") != ja.getInt("id")) continue;
                    nowe.put(new JSONObject().put("id", w.getInt("id"))
                            .put("imie", dziecko(String.valueOf(w.getInt("od"))).getString("imie"))
                            .put("tekst", w.getString("tekst")));
                }
                return new JSONObject().put("nowe", nowe).putOpt("zaproszenie", zaproszenieDla(ja));
            }
            case "okno": {
                String nazwa = dane.getJSONObject("gry").optString(pola.getOrDefault("sciezka", "").split("\\?")[0], null);
                return nazwa == null ? blad("Nie ma takiej gry.")
                        : "<!DOCTYPE html><html><body><h1>" + nazwa + "</h1><canvas id=\"gra\"></canvas></body></html>";
            }
            default: return blad("Nieznana akcja.");
        }
    }

    private JSONObject start(JSONObject ja) throws Exception {
        JSONArray szafa = new JSONArray();
        for (JSONObject s : iteruj(dane.getJSONArray("szafa"))) {
            szafa.put(new JSONObject(s.toString())
                    .put("mam", indeks(ja.getJSONArray("mam"), s.getInt("id")) >= 0)
                    .put("zalozone", indeks(ja.getJSONArray("zalozone"), s.getInt("id")) >= 0));
        }
        JSONArray znajomi = new JSONArray();
        for (int i = 0; i < ja.getJSONArray("znajomi").length(); i++) {
            String id = String.valueOf(ja.getJSONArray("znajomi").getInt(i));
            znajomi.put(new JSONObject().put("id", id).put("imie", dziecko(id).getString("imie")));
        }
        return new JSONObject()
                .put("dziecko", new JSONObject().put("imie", ja.getString("imie")).put("gwiazdki", ja.getInt("gwiazdki")))
                .put("dzialy", dane.getJSONArray("dzialy")).put("szafa", szafa).put("znajomi", znajomi);
    }

    /** kup takes the stars; zaloz chooses the one animal, or puts a piece of clothing on or off. */
    private JSONObject nagroda(JSONObject ja, String id, String co) throws Exception {
        JSONObject rzecz = rzecz(id);
        if (rzecz == null) return blad("Nie ma takiej nagrody.");
        JSONArray mam = ja.getJSONArray("mam");
        JSONArray zalozone = ja.getJSONArray("zalozone");
        boolean posiadana = indeks(mam, rzecz.getInt("id")) >= 0;
        String komunikat = null;
        if (co.equals("kup")) {
            if (posiadana) return blad("Już to masz.");
            if (ja.getInt("gwiazdki") < rzecz.getInt("koszt")) return blad("Masz za mało gwiazdek.");
            ja.put("gwiazdki", ja.getInt("gwiazdki") - rzecz.getInt("koszt"));
            mam.put(rzecz.getInt("id"));
            komunikat = "Masz nową nagrodę: " + rzecz.getString("tytul") + "!";
        } else if (co.equals("zaloz")) {
            if (!posiadana) return blad("Najpierw zdobądź tę nagrodę.");
            String rodzaj = rzecz.getString("rodzaj");
            if (rodzaj.equals("naklejka")) return blad("Naklejki się nie zakłada.");
            int miejsce = indeks(zalozone, rzecz.getInt("id"));
            if (rodzaj.equals("zwierzak")) {
                JSONArray inne = new JSONArray();
                for (int i = 0; i < zalozone.length(); i++) {
                    if (!rzecz(String.valueOf(zalozone.getInt(i))).getString("rodzaj").equals("zwierzak")) inne.put(zalozone.getInt(i));
                }
                inne.put(rzecz.getInt("id"));
                ja.put("zalozone", inne);
            } else if (miejsce >= 0) {
                zalozone.remove(miejsce);
            } else {
                zalozone.put(rzecz.getInt("id"));
            }
        } else {
            return blad("Nieznane polecenie.");
        }
        return new JSONObject().put("start", start(ja)).putOpt("komunikat", komunikat);
    }

    private JSONObject rzecz(String id) throws Exception {
        for (JSONObject s : iteruj(dane.getJSONArray("szafa"))) {
            if (String.valueOf(s.getInt("id")).equals(id)) return s;
        }
        return null;
    }

    private JSONObject dziecko(String id) throws Exception {
        for (JSONObject d : iteruj(dane.getJSONArray("dzieci"))) {
            if (String.valueOf(d.getInt("id")).equals(id)) return d;
        }
        return null;
    }

    private JSONObject zaproszenieDla(JSONObject ja) throws Exception {
        for (JSONObject z : iteruj(zaproszenia)) {
            if (z.getInt("do") == ja.getInt("id") && !z.optBoolean("odpowiedziane")) {
                return new JSONObject().put("id", z.getInt("id"))
                        .put("imie", dziecko(String.valueOf(z.getInt("od"))).getString("imie"))
                        .put("nazwa", dane.getJSONObject("gry").getString(z.getString("gra")));
            }
        }
        return null;
    }

    /** The shared game's path: both children land in the same room. */
    private static String pokoj(JSONObject zaproszenie) throws Exception {
        return zaproszenie.getString("gra") + "?pokoj=" + zaproszenie.getInt("id");
    }

    private static int indeks(JSONArray liczby, int szukana) throws Exception {
        for (int i = 0; i < liczby.length(); i++) if (liczby.getInt(i) == szukana) return i;
        return -1;
    }

    private static Iterable<JSONObject> iteruj(JSONArray tablica) {
        java.util.List<JSONObject> lista = new java.util.ArrayList<>();
        for (int i = 0; i < tablica.length(); i++) lista.add(tablica.optJSONObject(i));
        return lista;
    }
}
