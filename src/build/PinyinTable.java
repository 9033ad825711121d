/*
 * Build step: writes the pinyin table that PYDB reads (/py.txt.res, GBK, one line a character of
 * 0x4E00-0x9FA5: the character then its first reading in plain letters a-z, "v" for u-umlaut) from
 * the dictionary of the jpinyin package. Run by the pom: java -cp jpinyin.jar PinyinTable.java OUT
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Map;
import java.util.TreeMap;

public class PinyinTable {
    public static void main(String[] args) throws Exception {
        Map<Character, String> readings = new TreeMap<Character, String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ClassLoader.getSystemResourceAsStream("data/pinyin.dict"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int equals = line.indexOf('=');
                if (equals == 1 && line.charAt(0) >= 0x4e00 && line.charAt(0) <= 0x9fa5) {
                    String first = line.substring(2).split(",")[0].replace('ü', 'v').replace('Ü', 'v');
                    String plain = Normalizer.normalize(first, Normalizer.Form.NFD).replaceAll("[^a-zA-Z]", "")
                            .toLowerCase();
                    if (plain.length() > 0) {
                        readings.put(line.charAt(0), plain);
                    }
                }
            }
        }
        File out = new File(args[0]);
        out.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(out, "GBK")) {
            for (Map.Entry<Character, String> reading : readings.entrySet()) {
                writer.print(reading.getKey() + reading.getValue() + "\n");
            }
        }
    }
}
