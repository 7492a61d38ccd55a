/*
 * Rasterises SVG bytes into a bitmap of a given width. rysuj walks the XML with a pull parser, and
 * the first start tag creates the bitmap and canvas from its viewBox. From then on every start tag
 * pushes its merged attributes onto a stack and saves the canvas, while every end tag pops and
 * restores, so inherited style and transforms end with their element. Shapes become a Path that
 * maluj paints, fill before stroke, while liczba and liczby pull numbers from text,
 * przeksztalcenie builds a Matrix and sciezka follows path data.
 */
package pl.torroto.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

// Prosty rasteryzator podzbioru SVG: ścieżki, podstawowe kształty, grupy
// i przekształcenia.
final class Svg {
    /**
     * An optional minus, then digits with or without a fraction, or a bare fraction, plus an
     * optional exponent; there is no plus sign. Numbers written together still split: "10-3" gives
     * 10 and -3, and "1.5.5" gives 1.5 and .5.
     */
    private static final Pattern LICZBA =
        Pattern.compile("-?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE]-?\\d+)?");
    /**
     * Matches a function name and everything up to the next closing parenthesis, so
     * "translate(10,20) scale(2)" yields two matches.
     */
    private static final Pattern FUNKCJA = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    /**
     * Path data splits into command letters and numbers. Commas and spaces fall between matches
     * and are dropped.
     */
    private static final Pattern CZESC = Pattern.compile(
        "[MmLlHhVvCcSsQqTtAaZz]|" + LICZBA.pattern());

    // szerokość bitmapy jest zadana, wysokość wynika z proporcji viewBox
    static Bitmap rysuj(byte[] svg, int szerokosc) throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new ByteArrayInputStream(svg), null);
        var grupy = new ArrayDeque<Map<String, String>>();
        Bitmap bitmapa = null;
        Canvas rysownica = null;
        int zdarzenie = xml.next();
        while (zdarzenie != XmlPullParser.END_DOCUMENT) {
            if (zdarzenie == XmlPullParser.END_TAG) {
                if (rysownica != null && !grupy.isEmpty()) {
                    grupy.pop();
                    rysownica.restore();
                }
                zdarzenie = xml.next();
                continue;
            }
            if (zdarzenie != XmlPullParser.START_TAG) {
                zdarzenie = xml.next();
                continue;
            }
            // Atrybuty dziedziczymy z elementu nadrzędnego, poza transform
            // (zostaje już na płótnie) i opacity, które dotyczy tylko elementu;
            // opacity grupy nakłada warstwa na płótnie, zdjęta na końcu grupy.
            var poziom = new HashMap<String, String>(grupy.isEmpty() ? new HashMap<String, String>() : grupy.peek());
            poziom.remove("transform");
            poziom.remove("opacity");
            for (int i = 0; i < xml.getAttributeCount(); i++) {
                poziom.put(xml.getAttributeName(i), xml.getAttributeValue(i));
            }
            // Example: viewBox "0 0 24 12" with szerokosc 96 gives skala 4 and a 96x48 bitmap, and
            // translating by -minX, -minY after scaling puts the viewBox corner at pixel 0.
            // Without a viewBox, width and height are used (default 400), and "100px" reads as
            // 100.
            if (rysownica == null) { // pierwszy element tworzy płótno
                // Rozmiar bierzemy z viewBox; koordynaty na płótnie ustawiamy od razu.
                var vb = liczby(poziom.getOrDefault("viewBox",
                    "0 0 " + poziom.getOrDefault("width", "400")
                    + " " + poziom.getOrDefault("height", "400")));
                float skala = szerokosc / vb[2];
                bitmapa = Bitmap.createBitmap(szerokosc,
                    Math.max(1, Math.round(vb[3] * skala)), Bitmap.Config.ARGB_8888);
                rysownica = new Canvas(bitmapa);
                rysownica.scale(skala, skala);
                rysownica.translate(-vb[0], -vb[1]);
            }
            if (xml.getName().equals("g") && poziom.containsKey("opacity")) {
                // Opacity is clamped to 0..1 and scaled to 0..255, so 0.5 gives 128. Both branches
                // save once, so the restore at the end tag matches either one.
                rysownica.saveLayerAlpha(null, Math.round(255 * Math.max(0, Math.min(1, liczba(poziom.get("opacity"), 1)))));
            } else {
                rysownica.save();
            }
            grupy.push(poziom);
            if (poziom.containsKey("transform")) {
                rysownica.concat(przeksztalcenie(poziom.get("transform")));
            }
            var kształt = new Path();
            switch (xml.getName()) {
                case "path" -> sciezka(kształt, poziom.getOrDefault("d", ""));
                case "rect" -> {
                    // rx wins over ry, and the same radius is used on both axes. With neither it
                    // is 0, which gives a plain rectangle, and missing coordinates read as 0.
                    float promien = poziom.containsKey("rx")
                        ? liczba(poziom.get("rx")) : liczba(poziom.get("ry"));
                    kształt.addRoundRect(new RectF(liczba(poziom.get("x")),
                        liczba(poziom.get("y")),
                        liczba(poziom.get("x")) + liczba(poziom.get("width")),
                        liczba(poziom.get("y")) + liczba(poziom.get("height"))),
                        promien, promien, Path.Direction.CW);
                }
                case "circle" -> kształt.addCircle(liczba(poziom.get("cx")),
                    liczba(poziom.get("cy")), liczba(poziom.get("r")), Path.Direction.CW);
                case "ellipse" -> kształt.addOval(new RectF(
                    liczba(poziom.get("cx")) - liczba(poziom.get("rx")),
                    liczba(poziom.get("cy")) - liczba(poziom.get("ry")),
                    liczba(poziom.get("cx")) + liczba(poziom.get("rx")),
                    liczba(poziom.get("cy")) + liczba(poziom.get("ry"))), Path.Direction.CW);
                case "polygon", "polyline" -> {
                    var punkty = liczby(poziom.getOrDefault("points", ""));
                    // Points go in pairs and an odd last number is dropped: "0,0 10,0 10" gives
                    // moveTo(0,0) and lineTo(10,0).
                    for (int i=0; i+1 < punkty.length; i+= 2) {
                        if (i==0) { kształt.moveTo(punkty[0], punkty[1]); continue; }
                        kształt.lineTo(punkty[i], punkty[i+1]);
                    }
                    if (xml.getName().equals("polygon")) kształt.close();
                }
                case "line" -> {
                    kształt.moveTo(liczba(poziom.get("x1")), liczba(poziom.get("y1")));
                    kształt.lineTo(liczba(poziom.get("x2")), liczba(poziom.get("y2")));
                }
                // Other elements, such as svg or g, draw nothing but stay on the stack so that
                // their children inherit from them.
                default -> { zdarzenie = xml.next(); continue; }
            }
            // Fill defaults to black and stroke to none. The stroke is drawn second so it lies on
            // top of the fill.
            maluj(rysownica, kształt, poziom, "fill", "#000000", Paint.Style.FILL);
            maluj(rysownica, kształt, poziom, "stroke", "none", Paint.Style.STROKE);
            zdarzenie = xml.next();
        }
        return bitmapa;
    }

    private static void maluj(Canvas rysownica, Path kształt, Map<String, String> poziom,
                              String nazwa, String domyslne, Paint.Style styl) {
        var wart = poziom.getOrDefault(nazwa, domyslne).trim();
        if (wart.equals("none")) return;
        var pedzelek = new Paint(Paint.ANTI_ALIAS_FLAG);
        pedzelek.setStyle(styl);
        try {
            // "#abc" becomes "#aabbcc", because Color.parseColor does not take the three-digit
            // form.
            if (wart.length() == 4 && wart.charAt(0) == '#')
                wart = "#" + wart.charAt(1) + wart.charAt(1) + wart.charAt(2) + wart.charAt(2)
                    + wart.charAt(3) + wart.charAt(3);
            pedzelek.setColor(Color.parseColor(wart));
        } catch (IllegalArgumentException e) {
            pedzelek.setColor(0xFF888888); // nieznany kolor, np. url(...), rysujemy na szaro
        }
        // opacity elementu i krycie wypełnienia lub obrysu mnożą kanał alfa
        float krycie = liczba(poziom.get("opacity"), 1) * liczba(poziom.get(nazwa + "-opacity"), 1);
        pedzelek.setAlpha(Math.round(pedzelek.getAlpha() * Math.max(0, Math.min(1, krycie))));
        if (styl == Paint.Style.STROKE) {
            pedzelek.setStrokeWidth(liczba(poziom.get("stroke-width"), 1));
            String zakonczenie = poziom.getOrDefault("stroke-linecap", "butt");
            String polaczenie = poziom.getOrDefault("stroke-linejoin", "miter");
            pedzelek.setStrokeCap(zakonczenie.equals("round") ? Paint.Cap.ROUND
                : zakonczenie.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            pedzelek.setStrokeJoin(polaczenie.equals("round") ? Paint.Join.ROUND
                : polaczenie.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER);
        }
        rysownica.drawPath(kształt, pedzelek);
    }

    private static float liczba(String tekst) { return liczba(tekst, 0); }
    /**
     * Takes the first number found, so "12px" gives 12. Null, or text without a number, gives the
     * default.
     */
    private static float liczba(String tekst, float domyslne) {
        var w = tekst == null ? new float[0] : liczby(tekst);
        return w.length > 0 ? w[0] : domyslne;
    }

    /**
     * The buffer starts at 16 and doubles when full. The result is trimmed to the count found.
     */
    private static float[] liczby(String tekst) {
        var zbiorca = LICZBA.matcher(tekst);
        float[] w = new float[16];
        int ile = 0;
        while (zbiorca.find()) {
            if (ile == w.length) w = Arrays.copyOf(w, ile * 2);
            w[ile++] = Float.parseFloat(zbiorca.group());
        }
        return Arrays.copyOf(w, ile);
    }

    private static Matrix przeksztalcenie(String tekst) {
        var lacznie = new Matrix();
        var zbiorca = FUNKCJA.matcher(tekst);
        while (zbiorca.find()) {
            var a = liczby(zbiorca.group(2));
            // Functions without numbers are skipped, and unknown names such as skewX leave krok as
            // the identity.
            if (a.length == 0) continue;
            var krok = new Matrix();
            switch (zbiorca.group(1)) {
                case "translate" -> krok.setTranslate(a[0], a.length > 1 ? a[1] : 0);
                case "scale" -> krok.setScale(a[0], a.length > 1 ? a[1] : a[0]);
                // oba układy mają oś y w dół, więc kąt przechodzi bez zmiany
                case "rotate" -> krok.setRotate(a[0], a.length > 2 ? a[1] : 0, a.length > 2 ? a[2] : 0);
                case "matrix" -> {
                    // SVG lists matrix(a,b,c,d,e,f) by columns, while setValues takes the rows of
                    // [a c e; b d f; 0 0 1]. With any other count of numbers, krok stays the
                    // identity.
                    if (a.length == 6) krok.setValues(new float[] { a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1 });
                }
                default -> { }
            }
            // funkcje składamy od lewej do prawej, jak w atrybucie transform
            lacznie.preConcat(krok);
        }
        return lacznie;
    }

    // Polecenia ścieżki SVG; łuk A przybliżamy odcinkiem do punktu końcowego.
    private static void sciezka(Path kształt, String d) {
        var z = CZESC.matcher(d);
        var zetony = new ArrayList<String>();
        while (z.find()) zetony.add(z.group());
        // x, y is the current point; startX, startY is the start of the subpath that Z returns to;
        // xw, yw is the last control point, which S and T reflect.
        float x=0, y=0, xw=0, startX=0, startY=0, yw=0;
        // poprz is the previous command in upper case, used by S and T. powtarzane is the command
        // applied to numbers that have no letter.
        char poprz = ' ', powtarzane = 'M';
        for (int i = 0; i < zetony.size();) {
            // bez litery powtarzamy poprzednie polecenie
            char cmd = powtarzane;
            if (Character.isLetter(zetony.get(i).charAt(0))) { cmd = zetony.get(i).charAt(0); i++; }
            char C = Character.toUpperCase(cmd);
            if (C == 'Z') { kształt.close();
                // po Z dozwolone jest tylko kolejne polecenie lub koniec
                if (i < zetony.size() && !Character.isLetter(zetony.get(i).charAt(0))) break;
                x = startX; y = startY; poprz = 'Z';
                powtarzane = cmd; continue; }
            int n = switch (C) { case 'H', 'V' -> 1; case 'C' -> 6; case 'S', 'Q' -> 4;
                                 case 'A' -> 7; default -> 2; };
            // Too few tokens left ends parsing, and the path built so far is still drawn.
            if (i + n > zetony.size()) break;
            float[] a = new float[n];
            for (int k = 0; k < n; k++) {
                if (Character.isLetter(zetony.get(i).charAt(0))) return;
                a[k] = Float.parseFloat(zetony.get(i++)); }
            boolean wzgl = Character.isLowerCase(cmd);
            float bazaX = wzgl ? x : 0, bazaY = wzgl ? y : 0;
            powtarzane = cmd;
            switch (C) {
                case 'M' -> { x = bazaX + a[0]; y = bazaY + a[1]; kształt.moveTo(x, y);
                           // Extra pairs after M are lines, relative or absolute like the M
                           // itself: "m 1 1 2 2" moves to (1,1) and draws to (3,3).
                           startX = x; startY = y; powtarzane = wzgl ? 'l' : 'L'; }
                case 'L' -> { x = bazaX + a[0]; y = bazaY + a[1]; kształt.lineTo(x, y); }
                case 'H' -> { x = bazaX + a[0]; kształt.lineTo(x, y); }
                case 'V' -> { y = bazaY + a[0]; kształt.lineTo(x, y); }
                case 'Q' -> { kształt.quadTo(bazaX + a[0], bazaY + a[1], bazaX + a[2], bazaY + a[3]);
                              xw = bazaX + a[0]; yw = bazaY + a[1]; x = bazaX + a[2]; y = bazaY + a[3]; }
                // The control point is mirrored through the current point only after Q or T;
                // otherwise it is the current point itself. For example, control (5,0) with
                // current point (10,10) gives (15,20).
                case 'T' -> { float X1 = "QT".indexOf(poprz) >= 0 ? 2*x - xw : x;
                              float Y1 = "QT".indexOf(poprz) >= 0 ? 2*y - yw : y;
                              x = bazaX + a[0]; y = bazaY + a[1]; kształt.quadTo(X1, Y1, x, y);
                              xw = X1; yw = Y1; }
                case 'C' -> { kształt.cubicTo(bazaX + a[0], bazaY + a[1],
                                bazaX + a[2], bazaY + a[3], bazaX + a[4], bazaY + a[5]);
                              xw = bazaX + a[2]; yw = bazaY + a[3]; x = bazaX + a[4]; y = bazaY + a[5]; }
                case 'S' -> { float X1 = "CS".indexOf(poprz) >= 0 ? 2*x - xw : x;
                              float Y1 = "CS".indexOf(poprz) >= 0 ? 2*y - yw : y;
                              kształt.cubicTo(X1, Y1, bazaX + a[0], bazaY + a[1], bazaX + a[2], bazaY + a[3]);
                              xw = bazaX + a[0]; yw = bazaY + a[1]; x = bazaX + a[2]; y = bazaY + a[3]; }
                // The radii, rotation and flags in a[0]..a[4] are ignored.
                case 'A' -> { x = bazaX + a[5]; y = bazaY + a[6]; kształt.lineTo(x, y); }
                default -> { return; }
            }
            poprz = C;
        }
    }
}
