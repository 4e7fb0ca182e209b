/*
 * Round-trip tests for motion export and import. Each test builds the character from the
 * sidle_away kvh resource with keys at 0, 0.5 and 1.0 s. It then writes files into a fresh
 * temporary directory and checks the loaded curves, skeleton and file text. setUp and tearDown
 * clear the shared top-segment list, so no test sees another's characters.
 */
package core;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import _generated.javacc_def.KvhReader;

/**
 * BVH export and import (FileBvh.save/load/saveDefaultHuman/loadMotion) and Maya export (FileMaya.save).
 * The character is sidle_away (src/test/resources/core/tutorial1); the templates are in home/characters.
 */
public class FileBvhTest {

    File dir;

    @Before
    public void setUp() throws IOException {
        SegmentPoint.clearTopSegments();
        // createTempFile reserves a unique name; deleting it and calling mkdir turns that name
        // into an empty directory.
        dir = File.createTempFile("filebvh", "");
        dir.delete();
        dir.mkdir();
    }

    @After
    public void tearDown() {
        SegmentPoint.clearTopSegments();
        // Recursive cleanup helper from FileTrjTest.
        FileTrjTest.delete(dir);
    }

    /** the character with a few keys: knees and hips bend, the body moves */
    static SegmentPointTop character() throws Exception {
        SegmentPointTop top = new KvhReader(FileBvhTest.class.getResourceAsStream("tutorial1/sidle_away.kvh")).read("sidle_away");
        for (int k = 0; k < 3; k++) {
            // Key k sits at t = 0, 0.5 and 1.0. The translation is (0,0,0), (10,0,-5) and
            // (20,0,-10); LeftLowLeg X is 0, 20 and 40 degrees; RightUpLeg X is 0, -15 and -30;
            // Neck Y is 0, 10 and 20.
            double t = k * 0.5;
            top.putTranslation(t, new javax.vecmath.Vector3d(10.0 * k, 0, -5.0 * k));
            top.findSegmentJoint("LeftLowLeg").putEulerRad(t, new javax.vecmath.Vector3d(Math.toRadians(20 * k), 0, 0));
            top.findSegmentJoint("RightUpLeg").putEulerRad(t, new javax.vecmath.Vector3d(Math.toRadians(-15 * k), 0, 0));
            top.findSegmentJoint("Neck").putEulerRad(t, new javax.vecmath.Vector3d(0, Math.toRadians(10 * k), 0));
        }
        return top;
    }

    static List lines(File f) throws IOException {
        List lines = new ArrayList();
        BufferedReader r = new BufferedReader(new FileReader(f));
        String line;
        while ((line = r.readLine()) != null) lines.add(line);
        r.close();
        return lines;
    }

    @Test
    public void savedBvhLoadsAsNewBody() throws Exception {
        SegmentPointTop top = character();
        File bvh = new File(dir, "walk.bvh");
        FileBvh.getInstance().save(bvh.getPath(), top);
        FileBvh.getInstance().load(bvh);

        assertEquals(1, SegmentPoint.getTopSegments().length);
        SegmentPointTop loaded = SegmentPoint.getTopSegments()[0];
        // The loaded body is named after the file name without its extension.
        assertEquals("walk", loaded.getGroupName());
        // every point but the TYPE_DEPEND end "Waist", which BVH leaves out; end sites get their parent's name
        Vector points = top.getAllSegmentPoints();
        Vector loadedPoints = loaded.getAllSegmentPoints();
        assertEquals(points.size() - 1, loadedPoints.size());
        assertNull(loaded.findSegmentPoint("Waist"));
        assertEquals(new javax.vecmath.Vector3d(0, -6, 12), loaded.findSegmentPoint("LeftFoot-End").getRelpos());
        assertEquals(top.findSegmentPoint("LeftUpArm").getRelpos(), loaded.findSegmentPoint("LeftUpArm").getRelpos());
        // the motion is in the curves again, one key per frame (24 per second)
        assertEquals(25, loaded.getTransX().getNumKeyframe());
        assertEquals(20.0, loaded.getTranslation(1.0).x, 1e-9);
        assertEquals(-10.0, loaded.getTranslation(1.0).z, 1e-9);
        assertEquals(40.0, loaded.findSegmentJoint("LeftLowLeg").getEulerDeg(1.0).x, 1e-4);
        // Compares at 0.25 s, between two keys, so the interpolated value must survive the round
        // trip.
        assertEquals(top.findSegmentJoint("RightUpLeg").getEulerDeg(0.25).x,
                loaded.findSegmentJoint("RightUpLeg").getEulerDeg(0.25).x, 1e-4);
        assertEquals(20.0, loaded.findSegmentJoint("Neck").getEulerDeg(1.0).y, 1e-4);
    }

    @Test
    public void maxFormatBvhCarriesMotionBackWithLoadMotion() throws Exception {
        // export onto the template humanoid (home/characters/Bvh/template.bvh), then retarget it onto the character
        File bvh = new File(dir, "max.bvh");
        // The template export should show the template's own joint names, such as LeftKnee.
        FileBvh.getInstance().saveDefaultHuman(bvh.getPath(), character());
        assertTrue(lines(bvh).contains("\t\tJOINT LeftKnee"));

        SegmentPointTop top = new KvhReader(FileBvhTest.class.getResourceAsStream("tutorial1/sidle_away.kvh")).read("sidle_away");
        // loadMotion retargets onto characters already registered, so the fresh body is added
        // first.
        SegmentPoint.addTopSegment(top);
        FileBvh.getInstance().loadMotion(bvh);

        assertEquals(40.0, top.findSegmentJoint("LeftLowLeg").getEulerDeg(1.0).x, 1e-4);
        assertEquals(-15.0, top.findSegmentJoint("RightUpLeg").getEulerDeg(0.5).x, 1e-4);
        assertEquals(10.0, top.findSegmentJoint("Neck").getEulerDeg(0.5).y, 1e-4);
        // The 1.0 s of motion comes back as 25 keys.
        assertEquals(25, top.get2DKeyframeTimes().length);
    }

    @Test
    public void maxFormatExportedTwiceGivesTheSameFileAndLeavesTheBody() throws Exception {
        SegmentPointTop top = character();
        File a = new File(dir, "a.bvh");
        File b = new File(dir, "b.bvh");
        FileBvh.getInstance().saveDefaultHuman(a.getPath(), top);
        FileBvh.getInstance().saveDefaultHuman(b.getPath(), top);
        // Control point 2 is the key at 1.0 s, whose X is 20; it is unchanged, so exporting does
        // not alter the body.
        assertEquals(20.0, top.getTransX().getCtrlPoints()[2].value, 1e-9);
        assertTrue(lines(a).equals(lines(b)));
    }

    @Test
    public void importOfAFileThatIsNoBvhKeepsTheAnimation() throws Exception {
        SegmentPointTop top = character();
        SegmentPoint.addTopSegment(top);
        File bad = new File(dir, "bad.bvh");
        FileWriter w = new FileWriter(bad);
        w.write("no bvh\n");
        w.close();
        // An invalid file must leave the registered character's curves as they were.
        FileBvh.getInstance().loadMotion(bad);
        assertEquals(40.0, top.findSegmentJoint("LeftLowLeg").getEulerDeg(1.0).x, 1e-4);
    }

    @Test
    public void mayaExportWritesTheWholeFile() throws Exception {
        File ma = new File(dir, "walk.ma");
        FileMaya.getInstance().save(ma.getPath(), character());

        List lines = lines(ma);
        assertEquals("//Maya ASCII 6.0 scene", lines.get(0));
        assertEquals("// End of template.ma", lines.get(lines.size() - 1));
        assertTrue(lines.contains("createNode joint -n \"LeftLowLeg\" -p \"LeftUpLeg\";"));
        assertTrue(lines.contains("createNode joint -n \"LeftToe\" -p \"LeftFoot\";"));
        assertTrue(lines.contains("connectAttr \"LeftLowLeg_rotateX.o\" \"LeftLowLeg.rx\";"));
        assertTrue(lines.contains("createNode animCurveTL -n \"Hips_translateX\";"));
        int playback = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Records where the playback line appears; each line is also checked for the internal
            // "//@lorvovik" marker, which must not be written.
            if (((String)lines.get(i)).trim().equals("\"playbackOptions -min 0 -max 1000.0 -animationStartTime 0 -animationEndTime 2000.0;\"")) playback = i;
            assertFalse((String)lines.get(i), ((String)lines.get(i)).startsWith("//@lorvovik"));
        }
        assertTrue(playback > 0);
    }
}
