/*
 * Unit tests for a skeleton of segment points: a joint chain built from 2D keyframe points, turned
 * into 3D positions and rotations, given IK settings from text lines, read from trj, kvh and bvh
 * files through generated readers, and saved and reloaded through FileTrj. setUp builds a fresh
 * fixture for each test: a lone ball plus the chain tailTop, tailMid, tailEnd, each child offset
 * 100 in y from its parent, with IK for the two upper joints. Tests that read positions or
 * rotations first call calc3d on the top joint only, then calcRotation. The list of top segments
 * is static and outlives a single test, so testNewBall clears it when done.
 */
package core;

import _generated.javacc_def.BvhReader;
import _generated.javacc_def.KvhReader;
import _generated.javacc_def.ParseException;
import _generated.javacc_def.TrjVer1Reader;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLDecoder;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import junit.framework.TestCase;

import util.LorvovikPoint;

public class Test_core extends TestCase {

    /**
     * A tolerance of zero makes every assertion that uses it demand exact equality of doubles.
     */
    static final double d = 0.0d; // 小数以下の桁数テスト用

    public Test_core(String name) {
        super(name);
    }

    SegmentPointTop ball;
    SegmentPointTop tailTop;
    SegmentPointBranch tailMid;
    SegmentPointEnd tailEnd;
    /**
     * Each IK line holds the joint name, the IK class name, a Y field and three joint names, and
     * ends in a newline; testFileWrite expects these strings back unchanged.
     */
    final String IkStringTailTop = "tailTop core.Ik3Points Y tailTop tailMid tailEnd\n";
    final String IkStringTailMid = "tailMid core.Ik3Points Y tailMid tailEnd tailTop\n";
    final String IkStringTailEnd = "tailEnd core.IkNull Y tailMid tailEnd tailTop\n";

    protected void setUp() throws Exception {
        super.setUp();
        ball = new SegmentPointTop("ball", "ball", new Vector3d());
        tailTop = new SegmentPointTop("tail1", "tailTop", new Vector3d());
        // The only links between the tail joints are these constructor parent arguments;
        // testNewTail expects them to fill each parent's child list.
        tailMid = new SegmentPointBranch("tailMid", new Vector3d(0, 100.0, 0), tailTop, tailTop);
        tailEnd = new SegmentPointEnd("tailEnd", new Vector3d(0, 100.0, 0), tailMid, tailTop);

        // Only the tailTop and tailMid lines are given, so testFileWrite expects just those two
        // lines back from the chain.
        tailTop
                .createIk(new StringBuffer(IkStringTailTop).append(IkStringTailMid));
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    // テストデータ (src/test/resources/core/)
    static File data(String name) {
        try {
            // getResource gives a percent-encoded URL path, so it is decoded to make folders with
            // spaces or non-ASCII names usable as a File; a missing resource makes getResource
            // return null and the test fails with a NullPointerException.
            return new File(URLDecoder.decode(Test_core.class.getResource(name).getPath(), "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch only wraps the checked
            // exception.
            throw new Error(e);
        }
    }

    // 書き出し先の一時ディレクトリ (最後に「/」付き)
    static String tmpDir() {
        try {
            // createTempFile reserves a unique name; deleting the file and making a directory with
            // that name gives each test its own output folder.
            File dir = File.createTempFile("test_core", "");
            dir.delete();
            dir.mkdir();
            dir.deleteOnExit();
            // The trailing separator lets callers append file names straight onto the path.
            return dir.getPath() + "/";
        } catch (java.io.IOException e) {
            throw new Error(e);
        }
    }

    public void testNewBall() {

        assertNotNull(tailTop.getIk());
        assertNotNull("IkMode = null : not correctly created.", tailMid.getIk());

        assertEquals(ball.getName(), "ball");
        // Top segments come back in the order they were added: ball first, then tailTop.
        SegmentPoint.addTopSegment(ball);
        SegmentPoint.addTopSegment(tailTop);
        SegmentPointTop[] tops = SegmentPoint.getTopSegments();
        assertEquals(2, tops.length);
        assertEquals("ball", tops[0].getName());
        assertEquals("tailTop", tops[1].getName());

        // Clearing the static list keeps these two registrations from leaking into other tests.
        SegmentPoint.clearTopSegments();
        assertEquals(0, SegmentPoint.getTopSegments().length);

    }

    // スケールのテスト
    public void testScale() {
        // スケールを書き込む

        // 2個書き込んで求めて一致すれば正確でそう
        ball.putScale(0.5, 1.0);
        // With these two scale keys the test expects 1.0 at every queried time: before the first
        // key (0.0, 0.49), at and between the keys, and after the last (1.01).
        ball.putScale(1.0, 0.5);

        assertEquals(1.0, ball.getScaleForCalc(0.5), d);
        assertEquals(1.0, ball.getScaleForCalc(0.51), d);
        assertEquals(1.0, ball.getScaleForCalc(0.99), d);
        assertEquals(1.0, ball.getScaleForCalc(1.0), d);
        assertEquals(1.0, ball.getScaleForCalc(1.01), d);
        assertEquals(1.0, ball.getScaleForCalc(0.0), d);
        assertEquals(1.0, ball.getScaleForCalc(0.49), d);

    }

    // 2の点から3の各座標を計算する
    public void testBall2Dto3D() {

        ball.putScale(0.0, 1.0);
        ball.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 200.0, true));
        // The expected translation copies the 2D x and y with z = 0; the same is expected again
        // for the second key at time 1.5.
        ball.calc3d(0.0);
        Vector3d trans = ball.getTranslation(0.0);
        assertEquals(100.0, trans.x, d);
        assertEquals(200.0, trans.y, d);
        assertEquals(0.0, trans.z, d);

        ball.putScale(1.5, 0.5);
        ball.put2DKeyframePoint(1.5, new LorvovikPoint(100.0, 200.0, true));
        ball.calc3d(1.5);
        trans = ball.getTranslation(1.5);
        assertEquals(100.0, trans.x, d);
        assertEquals(200.0, trans.y, d);
        assertEquals(0.0, trans.z, d);

    }

    // 生成
    public void testNewTail() {
        assertEquals(tailMid, tailTop.getChildPoints()[0]);
        assertEquals(tailEnd, tailMid.getChildPoints()[0]);
    }

    // 2からの3Ⅾ座標のテスト
    public void testTail2Dto3DPosition() {

        tailTop.putScale(0.0, 1.0);
        tailTop.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 300.0, true));
        tailMid.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 200.0, true));
        tailEnd.put2DKeyframePoint(0.0, new LorvovikPoint(200.0, 200.0, true));

        // Only the top joint is computed here, yet cached 3D points are then read for tailMid and
        // tailEnd, so the call is expected to reach the whole chain.
        tailTop.calc3d(0.0);
        Point3d point3;

        Vector3d trans = tailTop.getTranslation(0.0);
        assertEquals(100.0, trans.x, d);
        assertEquals(300.0, trans.y, d);
        assertEquals(0.0, trans.z, d);

        point3 = tailTop.getCached3DPoint(0.0);
        assertEquals(100.0, point3.x, d);
        assertEquals(300.0, point3.y, d);
        assertEquals(0.0, point3.z, d);

        point3 = tailMid.getCached3DPoint(0.0);
        assertEquals(100.0, point3.x, d);
        assertEquals(200.0, point3.y, d);
        assertEquals(0.0, point3.z, d);

        point3 = tailEnd.getCached3DPoint(0.0);
        assertEquals(200.0, point3.x, d);
        assertEquals(200.0, point3.y, d);
        assertEquals(0.0, point3.z, d);
    }

    // 回転
    public void testTail2Dto3DRotation() {
        // 回転
        tailTop.putScale(0.0, 1.0);
        tailTop.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 300.0, true));
        tailMid.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 200.0, true));
        tailEnd.put2DKeyframePoint(0.0, new LorvovikPoint(200.0, 200.0, true));

        // Top goes from (100, 300) down to tailMid at (100, 200), and tailMid goes across to
        // tailEnd at (200, 200); the expected Euler angles are (180, 90, 0) for the top and (90,
        // 0, 0) for tailMid.
        tailTop.calc3d(0.0);
        tailTop.calcRotation(0.0); // for child's rotation
        Vector3d eul;
        eul = tailTop.getEulerDeg(0.0);
        assertEquals(180.0, eul.x, d);
        assertEquals(90.0, eul.y, d);
        assertEquals(0.0, eul.z, d);

        eul = tailMid.getEulerDeg(0.0);
        assertEquals(90.0, eul.x, d);
        assertEquals(0.0, eul.y, d);
        assertEquals(0.0, eul.z, d);

    }

    // 座標を取り出す デフォルト回転
    public void testDefault3DRotation() {

        // Without any calc3d or calcRotation every Euler angle is expected to read as zero.
        Vector3d eul = tailTop.getEulerDeg(0.0);
        assertEquals(0.0, eul.x, d);
        assertEquals(0.0, eul.y, d);
        assertEquals(0.0, eul.z, d);

        eul = tailMid.getEulerDeg(0.0);
        assertEquals(0.0, eul.x, d);
        assertEquals(0.0, eul.y, d);
        assertEquals(0.0, eul.z, d);
    }

    // 座標を取り出す デフォルトポジション
    public void testDefaultPosition() {

        Vector3d trans = tailTop.getTranslation(0.0);
        assertEquals(0.0, trans.x, d);
        assertEquals(0.0, trans.y, d);
        assertEquals(0.0, trans.z, d);

        // Default 2D points add up the setUp offsets: tailTop (0, 0), tailMid (0, 100), tailEnd
        // (0, 200).
        LorvovikPoint kp = tailTop.get2DPoint(0.0);
        assertEquals(0.0, kp.x, d);
        assertEquals(0.0, kp.y, d);

        kp = tailMid.get2DPoint(0.0);
        assertEquals(0.0, kp.x, d);
        assertEquals(100.0, kp.y, d);

        kp = tailEnd.get2DPoint(0.0);
        assertEquals(0.0, kp.x, d);
        assertEquals(200.0, kp.y, d);
    }

    // ファイルから作成する
    public void testLoadTrj() throws FileNotFoundException, ParseException {

        TrjVer1Reader trjReader = null;
        SegmentPointTop bodyTop = null;

        // create Segments Trj
        File inFile = data("tutorial1/sidle_away.trj");
        FileInputStream in = new FileInputStream(inFile);
        // create from file
        trjReader = new TrjVer1Reader(in);
        // Gives the reader the directory that holds the .trj file.
        trjReader.setCurrentDir(inFile.getAbsoluteFile().getParentFile());
        bodyTop = trjReader.read();

        assertEquals("Hips", bodyTop.getName());
        assertNotNull(bodyTop.getIk());
        // The expected joint name, IK and count of 23 keyframe times all come from the test
        // resource sidle_away.trj.
        assertEquals(23, bodyTop.get2DKeyframeTimes().length);
    }

    // KVHファイルから作成
    public void testLoadKvh() throws FileNotFoundException, ParseException {

        KvhReader reader = null;
        TrjVer1Reader trjReader = null;
        SegmentPointTop bodyTop = null;

        reader = new KvhReader(new FileInputStream(
                data("tutorial1/sidle_away.kvh")));
        // The loaded skeleton is expected to have the root Hips with three children, the first
        // being Abdomen.
        bodyTop = reader.read("sidle_away");

        assertEquals("Hips", bodyTop.getName());
        assertEquals(3, bodyTop.getChildPoints().length);

        assertEquals("Abdomen", bodyTop.getChildPoints()[0].getName());
    }

    // リセットする
    public void testReset() {
    }

    // 書き出し
    public void testFileWrite() {
        // The IK strings must come back unchanged, trailing newline included.
        assertEquals(tailTop.getIk().getIkString(), IkStringTailTop);
        assertEquals(tailMid.getIk().getIkString(), IkStringTailMid);

        // The chain's IK file text is the lines of the joints from the top downward; tailEnd adds
        // nothing because setUp gave it no line.
        assertEquals(tailTop.getFileContentsIK(), IkStringTailTop + IkStringTailMid);

    }

    // キーのセーブ・ロード
    public void testSaveLoadKeys() throws FileNotFoundException {
        // テスト対象とする分だけ対象を作る
        tailTop.putScale(0.0, 1.0);
        tailTop.putFixedPoint(0.1, tailMid);
        tailTop.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 300.0, true));
        tailMid.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 200.0, true));
        tailEnd.put2DKeyframePoint(0.0, new LorvovikPoint(200.0, 200.0, true));

        tailTop.calc3d(0.0);
        tailTop.calcRotation(0.0); // for child's rotation

        String dirPath = tmpDir();
        FileTrj trj = new FileTrj();
        trj.saveKey(dirPath, tailTop);
        // Loading goes into the same objects that were saved, then checks the scale key at 0.0 and
        // the fixed point at 0.1, which must name tailMid.
        trj.loadKey(dirPath, tailTop);

        assertEquals(1.0, tailTop.getScaleForCalc(0.0), d);
        assertEquals("tailMid", tailTop.getFixedPoint(0.1).getName());
    }

    // Polyセーブ・ロード
    public void testSaveLoadPoly() throws FileNotFoundException {
        tailTop.setPolySet("human(male)");
        tailTop.polyName = "rhand.obj";
        tailMid.polyName = "loins.obj";
        tailTop.scale3d = new Vector3d(0.5, 0.5, 0.7);
        tailMid.scale3d = new Vector3d(1.0, 1.0, 1.0);
        tailTop.polyColor = Color.BLUE;
        tailMid.polyColor = Color.RED;
        tailEnd.polyColor = Color.GREEN;

        String dirPath = tmpDir();
        FileTrj trj = new FileTrj();
        trj.savePoly(dirPath, tailTop);

        // All values are nulled between save and load so that the asserted values can come only
        // from the files just written.
        tailTop.setPolySet(null);
        tailTop.polyName = null;
        tailMid.polyName = null;
        tailTop.scale3d = null;
        tailMid.scale3d = null;
        tailTop.polyColor = null;
        tailMid.polyColor = null;
        tailEnd.polyColor = null;

        trj.loadPoly(dirPath, tailTop.getGroupName(), tailTop);
        assertEquals("human(male)", tailTop.getPolySet());
        assertEquals(tailTop.polyName, "rhand.obj");
    }

    // IKの軸は正規直交の右手系
    static void assertRightHandedFrame(String what, Vector3d[] axis) {
        // For i = 0, 1, 2 the pairs checked are axes 0·1, 1·2 and 2·0, so all three pairs must be
        // orthogonal and each axis of unit length.
        for (int i = 0; i < 3; i++) {
            assertEquals(what + " |axis " + i + "|", 1.0, axis[i].length(), 1e-9);
            assertEquals(what + " axis " + i + "." + (i + 1) % 3, 0.0, axis[i].dot(axis[(i + 1) % 3]), 1e-9);
        }
        Vector3d z = new Vector3d();
        // For orthonormal axes, (axis0 × axis1) · axis2 equals 1 only when axis2 equals the cross
        // product, which is what makes the frame right-handed rather than left-handed.
        z.cross(axis[0], axis[1]);
        assertEquals(what + " right-handed", 1.0, z.dot(axis[2]), 1e-9);
    }

    // Z固定で初期方向がx軸の関節と，高さの違う2点の水平面
    public void testIkFrames() {
        // tailTop at the origin and tailMid at (100, 0, 0) put the joint direction along +x; 'X'
        // keeps axis0 at (1, 0, 0), 'x' turns it to (-1, 0, 0).
        tailTop.putCached3DPoint(0.0, new Point3d(0, 0, 0));
        tailMid.putCached3DPoint(0.0, new Point3d(100, 0, 0));
        Ik3PointsZFix zfix = new Ik3PointsZFix(ball, tailTop, tailMid);
        zfix.initial_direction = 'X';
        zfix.setAxis(0.0);
        assertRightHandedFrame("Z fixed X", zfix.axis);
        assertEquals(new Vector3d(1, 0, 0), zfix.axis[0]); // 大文字は向きのまま(ほかの固定軸と同じ)
        zfix.initial_direction = 'x';
        zfix.setAxis(0.0);
        assertRightHandedFrame("Z fixed x", zfix.axis);
        assertEquals(new Vector3d(-1, 0, 0), zfix.axis[0]);

        // Raising tailMid to y = 50 gives two points of different height; the plane frame is then
        // expected to have axis1 = (0, 1, 0).
        tailMid.putCached3DPoint(0.0, new Point3d(100, 50, 0));
        Ik3PointsPlane plane = new Ik3PointsPlane(ball, ball, tailMid, tailTop);
        plane.setAxis(0.0);
        assertRightHandedFrame("plane", plane.axis);
        assertEquals(new Vector3d(0, 1, 0), plane.axis[1]);
    }

    // IKの設定行はファイルの順によらず，関節の名前で始まる行をとる
    public void testIkLinesInAnyOrder() {
        // The lines are given in reverse order, and each joint must still get the line that begins
        // with its own name.
        tailTop.createIk(new StringBuffer(IkStringTailMid).append(IkStringTailTop));
        assertEquals(IkStringTailTop, tailTop.getIk().getIkString());
        assertEquals(IkStringTailMid, tailMid.getIk().getIkString());
    }

    // キーフレームのリセットはその時刻の3次元位置だけを消す
    public void testResetKeepsOtherImgPos() {
        tailTop.putImgPos(0.0, new Point3d(10, 20, 2));
        tailTop.putImgPos(1.0, new Point3d(30, 40, 3));
        // Only the 3D position at time 0.0 is expected to go; the one at 1.0, (30, 40, 3), must
        // remain.
        tailTop.resetKeyframe(0.0, true);
        assertNull(tailTop.getImgPosAbs(0.0));
        assertEquals(new Point3d(30, 40, 3), tailTop.getImgPosAbs(1.0));
    }

    // 重心
    public void testCoG() {
        tailTop.putScale(0.0, 1.0);
        tailTop.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 300.0, true));
        tailMid.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 200.0, true));
        tailEnd.put2DKeyframePoint(0.0, new LorvovikPoint(100.0, 100.0, true));

        tailTop.calc3d(0.0);
        tailTop.calcRotation(0.0); // for child's rotation
        // All points lie on x = 100 and span y from 300 to 100; with equal weight and length
        // ratios the expected centre of gravity is x = 100, y = 200, the middle of the chain.
        tailTop.weightRatio = 0.5;
        tailMid.weightRatio = 0.5;
        tailMid.lengthRatio = 0.5;
        tailEnd.lengthRatio = 0.5;
        Point3d cog = tailTop.calcCoG(0.0);

        assertEquals(cog.x, 100.0, d);
        assertEquals(cog.y, 200.0, d);
        assertEquals(cog.z, 0.0, 1.0e-9); // 一直線の骨は180度回転で求まり，z には 1e-14 程度の丸め誤差が残る
    }

    // 身長
    public void testHeight() {
        // The expected 200 is the sum of the two 100 offsets that setUp gives tailMid and tailEnd.
        assertEquals(200.0, tailTop.getHeight(), d);
    }

    // オーバー判定 末端だけがオーバーになる
    public void testRelPosOver() {
        // The setUp bones are each 100 long: tailMid sits 50 from tailTop, within reach, while
        // tailEnd sits 250 from tailMid, so only tailEnd is expected to be marked over.
        tailTop.put2DKeyframePoint(0.0, new LorvovikPoint(0.0, 0.0, true));
        tailMid.put2DKeyframePoint(0.0, new LorvovikPoint(0.0, 50.0, true));
        tailEnd.put2DKeyframePoint(0.0, new LorvovikPoint(0.0, 300.0, true));

        tailTop.calc3d(0.0);
        tailTop.calcRotation(0.0); // for child's rotation

        LorvovikPoint kp = tailEnd.get2DKeyframePoint(0.0);
        assertEquals(true, kp.over);
        kp = tailMid.get2DKeyframePoint(0.0);
        assertEquals(false, kp.over);

    }

    // 生成
    public void testLoadBvh() throws FileNotFoundException, ParseException {

        BvhReader reader = null;
        SegmentPointTop bodyTop = null;

        // create Segments Bvh
        reader = new BvhReader(new FileInputStream(data("bvh/A01.bvh")));
        // The BVH resource is expected to give the root Hips with three children.
        bodyTop = reader.read("updown");

        assertEquals("Hips", bodyTop.getName());
        assertEquals(3, bodyTop.getChildPoints().length);
    }

    
    // 身長の設定
    public void testsetHeight() {
        // Reading the height back after setting it must return exactly 180.
        tailTop.setHeight(180.0);
        assertEquals(180.0, tailTop.getHeight(), d);
    }

}
