/*
 * Build step: writes the pinyin table that PYDB reads (/py.txt.res, GBK, one line a character of
 * 0x4E00-0x9FA5: the character then its first pinyin reading, toneless, "v" for u-umlaut) from the
 * data of the pinyin4j package. Run by the pom: java -cp pinyin4j.jar PinyinTable.java OUT
 */
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.io.File;
import java.io.PrintWriter;

public class PinyinTable {
    public static void main(String[] args) throws Exception {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        File out = new File(args[0]);
        out.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(out, "GBK")) {
            for (char c = 0x4e00; c <= 0x9fa5; c++) {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (readings != null && readings.length > 0 && readings[0].matches("[a-z]+")
                        && !readings[0].equals("none")) {
                    writer.print(c + readings[0] + "\n");
                }
            }
        }
    }
}
