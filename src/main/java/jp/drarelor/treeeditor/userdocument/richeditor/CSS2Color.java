/*
 * Parses CSS2 color strings into AWT Colors through one shared instance. parse lowercases the
 * input, then tries the named-color table, then the three-digit and six-digit hex forms, then
 * rgb() with integer or percent parts. Anything that matches no form, or fails to parse as a
 * number, gives null. A null argument throws IllegalArgumentException.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * CSS2 の色表現(色名、#rgb、#rrggbb、rgb(r,g,b)、rgb(r%,g%,b%))を解析するクラス.
 */
public class CSS2Color {

    private static final CSS2Color INSTANCE = new CSS2Color();

    /**
     * Filled once in the constructor and only read afterwards, so the shared instance holds no
     * changing state.
     */
    private final Map<String, Color> names = new HashMap<String, Color>();

    private CSS2Color() {
        names.put("black", new Color(0x000000));
        names.put("silver", new Color(0xc0c0c0));
        names.put("gray", new Color(0x808080));
        names.put("white", new Color(0xffffff));
        names.put("maroon", new Color(0x800000));
        names.put("red", new Color(0xff0000));
        names.put("purple", new Color(0x800080));
        names.put("fuchsia", new Color(0xff00ff));
        names.put("green", new Color(0x008000));
        names.put("lime", new Color(0x00ff00));
        names.put("olive", new Color(0x808000));
        names.put("yellow", new Color(0xffff00));
        names.put("navy", new Color(0x000080));
        names.put("blue", new Color(0x0000ff));
        names.put("teal", new Color(0x008080));
        names.put("aqua", new Color(0x00ffff));
        names.put("orange", new Color(0xffa500));
    }

    public static CSS2Color getInstance() {
        return INSTANCE;
    }

    /**
     * 色表現を解析する
     *
     * @param value
     *            色表現
     * @return 色(解析できない場合は null)
     */
    public Color parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        // Locale.ENGLISH keeps case folding independent of the default locale; nothing is trimmed,
        // so leading or trailing spaces make the value fail every form.
        String v = value.toLowerCase(Locale.ENGLISH);
        if (names.containsKey(v)) {
            return names.get(v);
        }
        try {
            if (v.matches("#[0-9a-f]{3}")) {
                int r = Integer.parseInt(v.substring(1, 2), 16);
                int g = Integer.parseInt(v.substring(2, 3), 16);
                int b = Integer.parseInt(v.substring(3, 4), 16);
                // Multiplying by 17 repeats each hex digit, so #f80 gives 255, 136, 0, the same as
                // #ff8800.
                return new Color(r * 17, g * 17, b * 17);
            }
            if (v.matches("#[0-9a-f]{6}")) {
                // The six digits form one 0xRRGGBB int for the single-int Color constructor.
                return new Color(Integer.parseInt(v.substring(1), 16));
            }
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                // split drops trailing empty strings, so "rgb(1,2,)" yields two parts and returns
                // null.
                String[] parts = v.substring(4, v.length() - 1).split(",");
                if (parts.length != 3) {
                    return null;
                }
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    String part = parts[i].trim();
                    double d;
                    if (part.endsWith("%")) {
                        // Percentages are scaled to 0–255; 50% gives 127.5, which rounds to 128.
                        d = Double.parseDouble(part.substring(0, part.length() - 1)) * 255 / 100;
                    } else {
                        // Integer parts accept no decimals, so "1.5" throws NumberFormatException
                        // and the whole value becomes null; out-of-range results are clamped, so
                        // 300 becomes 255 and -10 becomes 0.
                        d = Integer.parseInt(part);
                    }
                    // 範囲外は切り詰める
                    rgb[i] = (int) Math.round(Math.max(0, Math.min(255, d)));
                }
                return new Color(rgb[0], rgb[1], rgb[2]);
            }
        } catch (NumberFormatException e) {
            // 解析できない
        }
        // Reached for unknown names, malformed hex, other syntaxes and caught number errors.
        return null;
    }

}
