package util.speecys;

import java.util.Locale;

/**
 * C言語のprintf形式で数値を文字列にする．
 * 例: new PrintfFormat("%04d").sprintf(12) は "0012"，new PrintfFormat("%05.1f").sprintf(12.34) は "012.3"．
 */
public class PrintfFormat {

    private String format;

    /**
     * @param fmt printf形式の書式 (%04d, %05.1f など)
     */
    public PrintfFormat(String fmt) {
        format = fmt;
    }

    /**
     * 整数を書式に従って文字列にする．
     */
    public String sprintf(int x) {
        return String.format(Locale.US, format, new Object[] {new Integer(x)});
    }

    /**
     * 実数を書式に従って文字列にする．
     */
    public String sprintf(double x) {
        return String.format(Locale.US, format, new Object[] {new Double(x)});
    }
}
