/*
 * Groups static helpers for media file handling: file-extension constants, a modal error dialog,
 * fixed-digit number formatting, extension lookup, a probe of an AVI stream header and
 * maximum-quality JPEG output. The one stateful part is the memory monitor. startMemoryCheck
 * creates a single Utils instance on its first call and schedules that instance's inner
 * MemoryCheckTask on a daemon timer. Each task run works on the instance fields dummyBuffers and
 * dummyMemorySize, which keep growing across runs. The other helpers keep no state between calls.
 */
package util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import lorvovik.Environment;

public class Utils {

    // ------ Begin Object Constants ------

    public static final String jpeg = "jpeg";
    public static final String jpg = "jpg";
    public static final String gif = "gif";
    public static final String avi = "avi";
    public static final String mov = "mov";
    public static final String mpeg = "mpeg";
    public static final String mpg = "mpg";
    public static final String png = "png";
    public static final String bmp = "bmp";
    public static final String trj = "trj";
    public static final String bvh = "bvh";
    public static final String TRJ = "TRJ";
    public static final String BVH = "BVH";
    public static final String lws = "lws";
    public static final String poly = "poly";
    public static final String POLY = "POLY";
    public static final String exe = "exe";
    public static final String EXE = "EXE";
    public static final String ma = "ma";

    public static final String kvh = "kvh";
    public static final String KVH = "KVH";
    public static final String ik = "ik";
    public static final String dat = "dat";
    public static final String mof = "mof";
    public static final String keys = "keys";
    public static final String KEYS = "KEYS";

    public static final String dxf = "dxf";

    // ------ End Object Constants ------

    public static void kassert(boolean mustTrue) {
    }

    /**
     * The parent is null, so the dialog is centred on the screen and blocks the calling thread
     * until it is dismissed.
     */
    public static void showMoreThan2frameDialog() {
        JOptionPane.showMessageDialog(null,
                Resources.t.getString("err_more_than_two_frames"),
                Resources.t.getString("error"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * 小数点以下の桁数を固定し、Stringとして数値を出力します。
     */
	public static String doubleToString(double d, int num) {
		// The format follows the default locale, so grouping and the decimal mark vary; in a US
		// locale, d=1234.5 and num=2 give "1,234.50". Setting both minimum and maximum to num pads
		// short fractions with zeros and rounds long ones.
		NumberFormat nf = NumberFormat.getInstance();		
		nf.setMaximumFractionDigits(num);
		nf.setMinimumFractionDigits(num);
		return nf.format(d);
	}


    /**
     * Get the extension of a file.
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        // Only the last dot counts, so "clip.take2.MOV" yields "mov".
        int i = s.lastIndexOf('.');

        // A leading dot (".profile") or a trailing dot ("a.") gives no extension, and the method
        // returns null rather than an empty string.
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * AVIファイルの先頭200バイト以内にある "strh" ヘッダを探し、
     * そこから読み取った4文字を返します。見つからなければ "null" を返します。
     * 
     * @param f
     *            AVIファイル
     */
    public static String checkAviFormat(File f) {
        // On failure this returns the four-character text "null", not a null reference, so callers
        // must compare strings.
        String format = "null";
        int count = 0;

        FileInputStream fr = null;
        try {
            fr = new FileInputStream(f);

            int i;
            char c;
            char c1, c2, c3;

            // Only bytes read by this outer loop count toward the 200 limit; bytes consumed by the
            // inner reads after an 's' do not.
            while ((i = fr.read()) != -1) {
                c = (char) i;
                count++;
                if (count > 200) {
                    break;
                }
                // The three bytes after an 's' are consumed even when they do not spell "trh", so
                // an 's' among them is never itself tested.
                if (c == 's') {
                    c1 = (char) fr.read();
                    c2 = (char) fr.read();
                    c3 = (char) fr.read();
                    if (c1 == 't' && c2 == 'r' && c3 == 'h') {
                        // In the AVI format the stream header chunk id is followed by a 4-byte
                        // size and a 4-byte stream type, so skipping eight bytes lands on the
                        // four-character handler code that is returned.
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c = (char) fr.read();
                        c1 = (char) fr.read();
                        c2 = (char) fr.read();
                        c3 = (char) fr.read();
                        c = (char) fr.read();
                        format = c1 + "" + c2 + c3 + c;
                        break;
                    }
                }
            }
            fr.close();
        } catch (IOException ioe) {
            // After an I/O error the method still returns, giving whatever format held, normally
            // "null".
            ioe.printStackTrace();
        } finally {
            try { if (fr != null) fr.close(); } catch (IOException e) {}
        }
        return format;
    }

    // -----------------------------

    private static Utils self = null;

    /**
     * Only the first call does anything. Timer(true) runs on a daemon thread, so it does not keep
     * the JVM alive. The first run starts at once and the next ones follow every 30000 ms.
     */
    public static void startMemoryCheck() {
        if (Utils.self == null) {
            // new します。
            Utils.self = new Utils();
            Timer timer = new Timer(true);
            timer.schedule(self.new MemoryCheckTask(), 0, 30000);
        }
    }

    /**
     * Running total in bytes of all arrays held in dummyBuffers; it only grows.
     */
    private int dummyMemorySize;

    /**
     * 定期的にメモリ確保を試し、LORVOVIK_HOME の memory.test があれば
     * その指定に従ってダミーのメモリを確保・表示します。
     */
    class MemoryCheckTask extends TimerTask {
        /**
         * The first block tries to allocate a 4 MiB (4194304-byte) array. If that fails, it shows
         * the out-of-memory dialog from the timer thread, so the next run waits until the dialog
         * is closed.
         */
        public void run() {
            TEST:
            {
                try {
                    int TEST_MEMORY_SIZE = 1024 * 1024 * 4;
                    byte buff[] = new byte[TEST_MEMORY_SIZE];
                    buff = null;
                    System.gc();
                } catch (OutOfMemoryError OOME) {
                    Logger.log("showing error dialog" + OOME.toString());
                    JOptionPane.showMessageDialog(
                            null,
                            Resources.t.getString("err_out_of_memory"),
                            Resources.t.getString("error"),
                            JOptionPane.ERROR_MESSAGE);
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.err.println("this is util/Utils: unknown error happend! must resolve.");
                }
            }
            // The second block reads the first line of memory.test, which needs two
            // whitespace-separated integers: a byte count and a print flag. For example, "1048576
            // 1" adds a 1 MiB array on every run, so after three runs the total is 3145728. The
            // path joins LORVOVIK_HOME and the file name with no separator added.
            SUPERCONF:
            {
                //your_LORVOVIK/inifile
                // ファイルがあることが条件でメモリを確保
                try {
                    String fileName = Environment.LORVOVIK_HOME + "memory.test";
                    BufferedReader reader = new BufferedReader(new FileReader(fileName));

                    String data = reader.readLine();
                    reader.close();
                    StringTokenizer st = new StringTokenizer(data);
                    final String MEMORY = st.nextToken();
                    //byteなんぴでtestするか指定
                    int newSize = Integer.parseInt(MEMORY);
                    //なにも指定がなければ 0
                    if (newSize <= 0) {
                        newSize = 0;
                    } else {
                        //どんどん追加
                        byte dummyBuff[] = new byte[newSize];
                        dummyBuffers.add(dummyBuff);
                        dummyMemorySize += newSize;
                    }
                    // If the second token is missing, NoSuchElementException is swallowed
                    // silently, but the buffer from the first token has already been kept.
                    final String PRINT = st.nextToken();
                    int isPrint = Integer.parseInt(PRINT);
                    if (isPrint != 0) {
                        System.err.println("get memory:" + newSize + "total:" + dummyMemorySize);
                        //メモリ使用量を表示します。
                        Runtime rt = Runtime.getRuntime();
                        System.out.println("hello memory" +
                                " free:" + rt.freeMemory() +
                                " max:" + rt.maxMemory() +
                                " total:" + rt.totalMemory());
                    }
                } catch (FileNotFoundException fnfe) {
                    // 何もしない
                } catch (NoSuchElementException nsee) {
                    // 何もしない
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.err.println("this is util/Utils: unknown error happend! must resolve.");
                }
            }
        }
    }

    /**
     * Writes img to filename through the com.sun JPEG codec. Any exception is only printed, so the
     * caller gets no signal of failure.
     */
    public static void outputJPEG(String filename, BufferedImage img) {
        /* Step.1 */
        /* ファイル出力用構図の作成 */
        File f = new File(filename);
        try {
            /* Step.2 */
            /* ファイルを出力するためのストリームを作成 */
            FileOutputStream ff = new FileOutputStream(f);

            /* Step.3 */
            /* BufferedImageをJPEGに変換するための変換器を作成 */
            JPEGImageEncoder enc = JPEGCodec.createJPEGEncoder(ff);

            /* Step.4 */
            /* 変換時の様々な設定を行うための変換設定用インスタンスを作成 */
            JPEGEncodeParam par =
                enc.getDefaultJPEGEncodeParam(img);

            /* Step.5 */
            /* 画質の設定
                            第1引数には 0.0f 〜 1.0f の範囲で指定する。 */
            par.setQuality(1.0f, false);

            /* Step.6 */
            /* 上記の設定に則ってエンコード */
            enc.encode(img, par);

            /* Step.7 */
            /* ファイルを閉じる */
            ff.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // -----------------------------

    private Vector dummyBuffers = new Vector();

}
