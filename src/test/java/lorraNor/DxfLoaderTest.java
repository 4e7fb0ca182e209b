/*
 * Feeds DxfLoader small DXF texts built in memory and checks the triangles of its shape: a
 * four-sided 3DFACE gives two triangles, a face whose fourth corner repeats the third gives one,
 * and faces without area or LINE entities give none.
 */
package lorraNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * 3DFACE entities into triangles: four-sided faces, three-sided faces (4th corner = 3rd) and degenerate faces.
 */
public class DxfLoaderTest {

	/**
	 * Writes one 3DFACE on layer 0, with corner i under DXF group codes 10+i, 20+i and 30+i for x,
	 * y and z.
	 */
	static String face(double[][] p) {
		StringBuffer s = new StringBuffer("  0\n3DFACE\n  8\n0\n");
		for (int i = 0; i < 4; i++) {
			s.append(" 1" + i + "\n" + p[i][0] + "\n 2" + i + "\n" + p[i][1] + "\n 3" + i + "\n" + p[i][2] + "\n");
		}
		return s.toString();
	}

	static GeometryArray load(String faces) {
		// Wraps the entities in an ENTITIES section closed by EOF.
		String dxf = "  0\nSECTION\n  2\nENTITIES\n" + faces + "  0\nENDSEC\n  0\nEOF\n";
		DxfLoader loader = new DxfLoader(new ByteArrayInputStream(dxf.getBytes()));
		assertNotNull(loader.getDxfShape());
		return (GeometryArray)loader.getDxfShape().getGeometry();
	}

	@Test
	public void quadKeepsBothTriangles() {
		GeometryArray g = load(face(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}}));
		assertEquals(6, g.getVertexCount());
		// the second triangle reaches the fourth corner
		Point3d p = new Point3d();
		g.getCoordinate(5, p);
		assertEquals(new Point3d(0, 1, 0), p);
	}

	@Test
	public void triangleAndDegenerateFaces() {
		String tri = face(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {1, 1, 0}});
		String line = face(new double[][] {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {2, 0, 0}});
		String point = face(new double[][] {{3, 3, 3}, {3, 3, 3}, {3, 3, 3}, {3, 3, 3}});
		GeometryArray g = load(line + tri + point);
		// Only the true triangle remains: the collinear face and the one-point face add no
		// vertices, so its third corner is vertex 2.
		assertEquals(3, g.getVertexCount());
		Point3d p = new Point3d();
		g.getCoordinate(2, p);
		assertEquals(new Point3d(1, 1, 0), p);
	}

	@Test
	public void linesAroundAFaceAreSkipped() {
		String line = "  0\nLINE\n  8\n0\n 10\n0\n 20\n0\n 30\n0\n 11\n5\n 21\n5\n 31\n0\n";
		GeometryArray g = load(line + face(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}}) + line);
		// The two LINEs add nothing: the result is the quad's 6 vertices, with its second corner
		// at index 1.
		assertEquals(6, g.getVertexCount());
		Point3d p = new Point3d();
		g.getCoordinate(1, p);
		assertEquals(new Point3d(1, 0, 0), p);
	}
}
