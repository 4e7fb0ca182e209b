/*
 * Loads a legacy trajectory project copied from test resources, saves it as a TRJ_VER 2.00 project
 * and reads it back, refits a skeleton from a KVH file, and checks that malformed input or
 * unwritable paths raise exceptions. SegmentPoint's static top-segment list and the object from
 * FileTrj.getInstance() are reused from test to test, so setUp and tearDown clear both. Each test
 * therefore starts with no characters loaded. Every test works in its own fresh temporary folder,
 * and the helpers copy classpath resources or write literal text into it. A load fills the
 * top-segment list, and the assertions read the loaded character from there.
 */
package core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import _generated.javacc_def.BvhReader;
import _generated.javacc_def.KvhReader;
import _generated.javacc_def.ParseException;
import _generated.javacc_def.TrjVer1Reader;

import util.LorvovikPoint;

/**
 * Projects: legacy (version 1) import, save and load of a TRJ_VER 2.00 project, KVH refit, parser errors, failed saves and loads.
 * Data: src/test/resources/core/tutorial1 (sidle_away.kvh/.ik/.poly written by FileTrj.save).
 */
public class FileTrjTest {

    /**
     * Working folder for one test: created in setUp and removed with all its contents in tearDown.
     */
    File dir;

    @Before
    public void setUp() throws IOException {
        // Clears characters left by an earlier test, including one that failed halfway, so counts
        // such as getTopSegments().length start at zero.
        SegmentPoint.clearTopSegments();
        FileTrj.getInstance().resetAll();
        // createTempFile reserves a unique name. Deleting that file and making a directory under
        // the same name gives an empty folder.
        dir = File.createTempFile("filetrj", "");
        dir.delete();
        dir.mkdir();
    }

    @After
    public void tearDown() {
        SegmentPoint.clearTopSegments();
        FileTrj.getInstance().resetAll();
        delete(dir);
    }

    static void delete(File f) {
        // listFiles returns null for a plain file, so the guard lets one method handle files and
        // folders. Children are deleted first because File.delete fails on a folder that is not
        // empty.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        f.delete();
    }

    static File copyResource(String name, File toDir) throws IOException {
        // Keeps only the last path segment, so "tutorial1/sidle_away.kvh" becomes
        // dir/sidle_away.kvh. The resource name is resolved relative to this class's package,
        // core.
        File to = new File(toDir, name.substring(name.lastIndexOf('/') + 1));
        InputStream in = FileTrjTest.class.getResourceAsStream(name);
        OutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        out.close();
        return to;
    }

    /** the legacy project sidle_away.trj and the character files beside it, copied to dir */
    File legacyProject() throws IOException {
        // The .kvh, .ik and .poly copies sit beside the .trj. The returned File is the copied
        // .trj.
        String[] ext = {"kvh", "ik", "poly"};
        for (int i = 0; i < ext.length; i++) copyResource("tutorial1/sidle_away." + ext[i], dir);
        return copyResource("tutorial1/sidle_away.trj", dir);
    }

    static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void legacyTrjImportsCharacterKeysAndMovie() throws Exception {
        FileTrj.getInstance().load(legacyProject());

        assertEquals(1, SegmentPoint.getTopSegments().length);
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        assertEquals("sidle_away", top.getGroupName());
        assertEquals("Hips", top.getName());
        assertEquals(23, top.get2DKeyframeTimes().length);
        // The movie path points into the temporary folder beside the copied .trj, not into the
        // resources.
        assertEquals(new File(dir, "sidle_away.avi").getPath(), FileTrj.getInstance().getMovieFilePath());
        assertTrue(top.findSegmentJoint("LeftLowLeg").getIk() instanceof Ik3PointsXFix);
        assertEquals("null", top.getPolySet());
        // Expected scale at time 1.0.
        assertEquals(0.5, top.getScale(1.0), 0.0);
        // the IK turns the 2D keys back into the rotations they were drawn from (knee: 5 + 30 * max(0, sin))
        for (int k = 0; k < 23; k++) {
            // Worked values: k = 0 gives 5. k = 3 gives sin(6π/11) ≈ 0.990, so about 34.7. k = 6
            // gives a negative sine, so back to 5. Keys are read at k * 0.25.
            double knee = 5 + 30 * Math.max(0, Math.sin(2 * Math.PI * k / 11.0));
            assertEquals("knee at key " + k, knee, top.findSegmentJoint("LeftLowLeg").getEulerDeg(k * 0.25).x, 1e-3);
        }
    }

    @Test
    public void savedProjectLoadsBackWithSameJointsKeysAndIk() throws Exception {
        FileTrj.getInstance().load(legacyProject());
        SegmentPointTop saved = SegmentPoint.getTopSegments()[0];
        // Snapshot taken before saving: the IK text, the KVH text, every point's 2D key at the
        // eighth key time, and one hip angle. Everything after the reload is compared against it.
        String ik = saved.getFileContentsIK();
        String kvh = saved.getStringKvh();
        double t = saved.get2DKeyframeTimes()[7].doubleValue();
        Vector savedPoints = saved.getAllSegmentPoints();
        LorvovikPoint[] keys = new LorvovikPoint[savedPoints.size()];
        for (int i = 0; i < savedPoints.size(); i++) {
            keys[i] = new LorvovikPoint(((SegmentPoint)savedPoints.get(i)).get2DKeyframePoint(t));
        }
        double hip = saved.findSegmentJoint("RightUpLeg").getEulerDeg(1.75).x;
        File trj = new File(dir, "project.trj");
        // Saving project.trj writes the character files into a folder named after the project
        // without its extension, here dir/project.
        FileTrj.getInstance().save(trj);
        assertTrue(new File(dir, "project/sidle_away.kvh").isFile());

        // Both are cleared so the reload starts with no characters; otherwise the first load's
        // character would remain and the count would be 2.
        SegmentPoint.clearTopSegments();
        FileTrj.getInstance().resetAll();
        FileTrj.getInstance().load(trj);

        assertEquals(1, SegmentPoint.getTopSegments().length);
        SegmentPointTop top = SegmentPoint.getTopSegments()[0];
        assertEquals(ik, top.getFileContentsIK());
        assertEquals(new File(dir, "sidle_away.avi").getPath(), FileTrj.getInstance().getMovieFilePath());
        assertEquals(kvh, top.getStringKvh());
        // Waist keeping TYPE_DEPEND shows that point types survive the round trip.
        assertEquals(SegmentPoint.TYPE_DEPEND, top.findSegmentPoint("Waist").getType());
        assertEquals(23, top.get2DKeyframeTimes().length);
        Vector points = top.getAllSegmentPoints();
        // Keys are matched by index, which relies on getAllSegmentPoints listing the points in the
        // same order after the reload.
        for (int i = 0; i < points.size(); i++) {
            LorvovikPoint kp = ((SegmentPoint)points.get(i)).get2DKeyframePoint(t);
            assertEquals(keys[i].x, kp.x, 1e-4);
            assertEquals(keys[i].y, kp.y, 1e-4);
            assertEquals(keys[i].near, kp.near);
        }
        assertEquals(hip, top.findSegmentJoint("RightUpLeg").getEulerDeg(1.75).x, 1e-3);
    }

    @Test
    public void kvhRefitTakesProportionsAndKeepsHeight() throws Exception {
        // The name passed to read becomes the character's group name. The resource path is
        // relative to the core package.
        SegmentPointTop top = new KvhReader(FileTrjTest.class.getResourceAsStream("tutorial1/sidle_away.kvh")).read("sidle_away");
        double height = top.getHeight();

        // the same skeleton with longer shins, written by the program's own writer
        SegmentPointTop longLegs = new KvhReader(FileTrjTest.class.getResourceAsStream("tutorial1/sidle_away.kvh")).read("x");
        // Both shins get offsets of 60 downward; the rest of the skeleton stays as in the
        // resource.
        longLegs.findSegmentPoint("LeftLowLeg").setRelPos(new javax.vecmath.Vector3d(0, -60, 0));
        longLegs.findSegmentPoint("RightLowLeg").setRelPos(new javax.vecmath.Vector3d(0, -60, 0));
        File kvh = new File(dir, "long.kvh");
        write(kvh, longLegs.getStringKvh());

        assertTrue(top.updateRelPosWithKvh(kvh));
        // The refit keeps the total height, so only proportions come from the file.
        assertEquals(height, top.getHeight(), 1e-9);
        double ratio = top.findSegmentPoint("LeftLowLeg").getLength() / top.findSegmentPoint("LeftFoot").getLength();
        // The test expects the foot length from the file to correspond to 38. If the refit scales
        // every length by one factor s to keep the height, the shin is 60s and the foot 38s, so
        // the ratio is 60/38 ≈ 1.579 whatever s is.
        assertEquals(60.0 / 38.0, ratio, 1e-9);

        // another structure or a broken file: nothing changes
        File other = new File(dir, "other.kvh");
        // A valid file with only Hips and one end site, which does not match the character's
        // structure.
        write(other, "HIERARCHY\nROOT Hips\n{\n\tOFFSET\t0.0\t0.0\t0.0\n\tEnd Site Head\n\t{\n\t\tOFFSET\t0.0\t10.0\t0.0\n\t}\n}\n");
        assertFalse(top.updateRelPosWithKvh(other));
        write(other, "HIERARCHY\nROOT Hips\n{\n");
        assertFalse(top.updateRelPosWithKvh(other));
        // The ratio from the successful refit is unchanged, so neither failed call altered any
        // length.
        assertEquals(60.0 / 38.0, top.findSegmentPoint("LeftLowLeg").getLength() / top.findSegmentPoint("LeftFoot").getLength(), 1e-9);
    }

    @Test
    public void malformedFilesGiveParseException() throws Exception {
        String[] bad = {
            "HIERARCHY\nROOT Hips\n{\n\tOFFSET\t0.0\t0.0\n}\n",               // OFFSET with 2 values
            "HIERARCHY\nROOT Hips\n{\n\tOFFSET\t0.0\t0.0\t0.0\n",             // unclosed
            "HIERARCHY\nROOT Hips\n{\n\tOFFSET\t0.0\t0.0\t0.0 @\n}\n",        // a character no token takes
        };
        // Every malformed text must make both the BVH reader and the KVH reader throw
        // ParseException.
        for (int i = 0; i < bad.length; i++) {
            try {
                new BvhReader(new java.io.ByteArrayInputStream(bad[i].getBytes())).read("bad");
                fail("bvh " + i);
            } catch (ParseException expected) {
            }
            try {
                new KvhReader(new java.io.ByteArrayInputStream(bad[i].getBytes())).read("bad");
                fail("kvh " + i);
            } catch (ParseException expected) {
            }
        }
        // Copies the character files so the TRJ reader, pointed at dir, can find the character
        // sidle_away named in each text.
        legacyProject();
        String[] badTrj = {
            "sidle_away STARTFRAME { time 0.0 NoSuchJoint 1.0 2.0 true }",  // unknown segment
            "sidle_away STARTFRAME { time 0.0 Hips 1.0 }",                   // point without y and near
            "sidle_away STARTFRAME { time 0.0 Hips 1.0 2.0 true } %",        // a character no token takes
        };
        for (int i = 0; i < badTrj.length; i++) {
            TrjVer1Reader reader = new TrjVer1Reader(new java.io.ByteArrayInputStream(badTrj[i].getBytes()));
            // The current folder must be set before read so the reader knows where to look for
            // character files.
            reader.setCurrentDir(dir);
            try {
                reader.read();
                fail("trj " + i);
            } catch (ParseException expected) {
            }
        }

        // the program's loader hands it on as the FileNotFoundException its callers show: a broken legacy project adds no character
        write(new File(dir, "broken.trj"), badTrj[2]);
        try {
            FileTrj.getInstance().load(new File(dir, "broken.trj"));
            fail("legacy trj");
        } catch (FileNotFoundException expected) {
        }
        // The failed load leaves the top-segment list empty.
        assertEquals(0, SegmentPoint.getTopSegments().length);
    }

    @Test
    public void projectThatCannotBeWrittenOrReadFails() throws Exception {
        FileTrj.getInstance().load(legacyProject());
        // a file already has the name of the project's folder: the character files cannot be written
        write(new File(dir, "taken"), "");
        try {
            FileTrj.getInstance().save(new File(dir, "taken.trj"));
            fail("save");
        } catch (FileNotFoundException expected) {
        }
        File trj = new File(dir, "project.trj");
        // A successful save makes dir/project and project.trj, which the next two cases modify.
        FileTrj.getInstance().save(trj);

        // a second character whose skeleton file is cut short
        FileWriter w = new FileWriter(trj, true);
        w.write("addCharacter cut\n");
        w.close();
        write(new File(dir, "project/cut.kvh"), "HIERARCHY\nROOT Hips\n{\n");
        // Only the top segments are cleared here; the singleton is not reset before the reload.
        SegmentPoint.clearTopSegments();
        try {
            FileTrj.getInstance().load(trj);
            fail("kvh");
        } catch (FileNotFoundException expected) {
        }
        // the one character again, with keys that have a coordinate that is no number
        write(trj, "TRJ_VER 2.00\naddCharacter sidle_away\n");
        write(new File(dir, "project/sidle_away.keys"), "Start 2D\nHips 0.0 x 1.0 true\nEnd 2D\n");
        SegmentPoint.clearTopSegments();
        try {
            FileTrj.getInstance().load(trj);
            fail("keys");
        } catch (FileNotFoundException expected) {
        }
    }
}
