/*
 * Reads DXF text, skips to the ENTITIES section and collects each 3DFACE entity from its
 * group-code/value token pairs into a Dxf3DFace, then builds a Java 3D Shape3D from those faces,
 * which getDxfShape returns. Every constructor except the no-argument one calls load; load(URL,
 * String) opens the stream, gunzips it when the name ends in ".gz", and hands it to
 * load(InputStream). Faces whose isparallel() is true or whose n is below 3 after omitDuplicated()
 * are dropped, and four-corner faces become two triangles. dxfColor and getPointIndex are separate
 * helpers that load does not call.
 */
package lorraNor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;

public class DxfLoader{
    boolean reverseFlag = false;
    int npoints;
    Vec[] points;
    Vec[] gpoints;
    int[][] shared_pvecs_list;
    Vec[] pvecs;
    int npolygons;
    Vector[] polygons;
    Shape3D dxfShape;

    public DxfLoader(){
	npoints = 0;
	points = null;
	gpoints = null;
	shared_pvecs_list = null;
	pvecs = null;
	npolygons = 0;
	polygons = null;
    }

    public DxfLoader(InputStream input){
	load(input);
    }

    public DxfLoader(URL base, String fname){
	load(base, fname);
    }

    public DxfLoader(InputStream input, boolean rflag){
	reverseFlag = rflag;
	load(input);
    }

    public DxfLoader(URL base, String fname, boolean rflag){
	reverseFlag = rflag;
	load(base, fname);
    }

    /**
     * Converts a DXF color index into RGB written to colorElevel[0..2], so the array needs at
     * least three slots. Indexes 0, 256, 8, 9 and anything outside the handled ranges give white.
     */
    public void dxfColor(int colorID, int[] colorElevel){

        int r,g,b;

	if(colorID == 0){
            r = 255; g = 255; b = 255; 
	}else if(colorID == 256){
            r = 255; g = 255; b = 255; 
	}else if(colorID >= 1 && colorID <=7){
	    int normal_color[][] = {
		{255, 0, 0},
		{255, 255, 0},
		{0, 255, 0},
		{0, 255, 255},
		{0, 0, 255},
		{255, 0, 255},
		{255, 255, 255}};
            r = normal_color[colorID-1][0];
            g = normal_color[colorID-1][1];
            b = normal_color[colorID-1][2];
	
	}else if(colorID >= 10 && colorID <= 249){
	    // The tens digit selects one of 24 hue rows and the units digit gives the shade.
	    // Brightness steps from 5 down to 1 as the shade goes from 0 to 9, and odd shades are
	    // pale.
	    int  n = colorID / 10;
	    int shade = colorID % 10;
	    int brightness = 5 - shade / 2;
	    int pale = shade % 2;
	    int max, color_code[][] = {
		{1, 0, 0},
		{4, 1, 0},
		{2, 1, 0},
		{4, 3, 0},
		{1, 1, 0},
		{3, 4, 0},
		{1, 2, 0},
		{1, 4, 0},
		{0, 1, 0},
		{0, 4, 1},
		{0, 2, 1},
		{0, 4, 3},
		{0, 1, 1},
		{0, 3, 4},
		{0, 1, 2},
		{0, 1, 4},
		{0, 0, 1},
		{1, 0, 4},
		{1, 0, 2},
		{3, 0, 4},
		{1, 0, 1},
		{4, 0, 3},
		{2, 0, 1},
		{4, 0, 1}};
	    // Pale shades add the row maximum to each component, pulling it toward white. For index 31
	    // (row {2,1,0}, brightness 5), this gives r=255*4*5/20=255, g=255*3*5/20=191 and
	    // b=255*2*5/20=127. Index 30 instead gives 255, 127, 0.
	    if(pale == 1){
		max = Math.max(color_code[n-1][0], Math.max(color_code[n-1][1], color_code[n-1][2]));
		r = 255 * (color_code[n-1][0] + max) * brightness / (5 * max * 2);
		g = 255 * (color_code[n-1][1] + max) * brightness / (5 * max * 2);
		b = 255 * (color_code[n-1][2] + max) * brightness / (5 * max * 2);
	    } else{
		max = Math.max(color_code[n-1][0], Math.max(color_code[n-1][1], color_code[n-1][2]));
		r = 255 * color_code[n-1][0] * brightness / (5 * max);
		g = 255 * color_code[n-1][1] * brightness / (5 * max);
		b = 255 * color_code[n-1][2] * brightness / (5 * max);
	    }
            
	}else if(colorID >= 250 && colorID <= 255){
	    // Gives six gray levels, from 255*1/7=36 for index 250 up to 255*6/7=218 for index 255.
	    int gray_color = 255 * (colorID-250+1) / 7;
            r = gray_color; g = gray_color; b = gray_color;

	}else{
            r = 255; g = 255; b = 255;
	}
        colorElevel[0] = r;
        colorElevel[1] = g;
        colorElevel[2] = b;
    }

    /***** scan inputstream
     * and report a word in it, checking by cr(13) or LF(10) or space or tab. *****/
    public String scanString(InputStream in) throws IOException{
	int len = 0, ch;
	do {
	    ch = in.read();
	} while(ch == 0x20 || ch == 0x09 || ch == 0x0a || ch == 0x0d);

	// A null result means the stream ended before any non-whitespace byte, which callers treat as
	// end of input.
	if(ch < 0) return null;
	/* After the above routine, "ch" has the first character code, read from "in" */
	byte[] data = new byte[256];
	data[len++] = (byte) ch;

	while((ch = in.read()) >= 0 && (ch != 0x20 && ch != 0x09 && ch != 0x0a && ch != 0x0d)) {
	    // The buffer starts at 256 bytes and doubles when full, so a token has no fixed length
	    // limit.
	    if(data.length <= len) {
		byte[] ndata = new byte[data.length * 2];
		System.arraycopy(data, 0, ndata, 0, data.length);
		data = ndata;
	    }
	    data[len++] = (byte) ch;
	}
	// Bytes are decoded with the platform default charset.
	return new String(data, 0, len);
    }

    public void load(URL baseurl, String file){
	InputStream is = null;
	try{
	    is = new URL(baseurl, file).openStream();
	    // Decompression is chosen only by the file-name suffix, not by the stream contents.
	    if(file.endsWith(".gz")) {
		is = new GZIPInputStream(is);
	    }
	    load(is);
	}catch(Exception e){
	    // Failures are printed and swallowed, so dxfShape keeps whatever value it had before the
	    // call.
	    e.printStackTrace();
	    System.out.print("Error in loading dxf " + file + "\n");
	    return;
	}finally{
	    // Closing here also covers the failure path. When a GZIPInputStream wraps the stream,
	    // closing it closes the underlying stream too.
	    try { if(is!=null)is.close(); }catch(Exception e){}
	}
    }

    public void load(InputStream input){
	Vector faces = null;
	try{
	    String str;
	    int code;
	    Dxf3DFace face = null;
	    // Discards tokens until one equals ENTITIES, ignoring case. If the stream ends first, the
	    // method returns without building a shape.
	    for(;;){
		if((str=scanString(input)) == null) return;
		if(str.equalsIgnoreCase("ENTITIES")) break;
	    }
	    faces = new Vector();

	    // Tokens are consumed in pairs: a group code, then its value. Because tokens split on any
	    // whitespace, a value containing a space shifts the pairing of everything after it.
	    while((str=scanString(input)) != null){
		// A code that is not an integer throws here, and the catch below then abandons the whole
		// load.
		code = new Integer(str).intValue();
		if((str=scanString(input)) == null) break;
		// Pairs other than code 0 are ignored until a 3DFACE has started.
		if(code != 0 && face == null) continue;
		switch(code){
		case 0:
		    // Every code 0 ends the current face, and only a 3DFACE value starts a new one.
		    face = null;
		    if(str.equalsIgnoreCase("3DFACE")){
			faces.addElement(face = new Dxf3DFace());
		    }
		    break;
		// Codes 10/20/30, 11/21/31, 12/22/32 and 13/23/33 set x, y and z of corners 0 to 3. Other
		// codes fall through the switch unused.
		case 10:
		    face.v[0].x = new Double(str).doubleValue();
		    break;
		case 20:
		    face.v[0].y = new Double(str).doubleValue();
		    break;
		case 30:
		    face.v[0].z = new Double(str).doubleValue();
		    break;
		case 11:
		    face.v[1].x = new Double(str).doubleValue();
		    break;
		case 21:
		    face.v[1].y = new Double(str).doubleValue();
		    break;
		case 31:
		    face.v[1].z = new Double(str).doubleValue();
		    break;
		case 12:
		    face.v[2].x = new Double(str).doubleValue();
		    break;
		case 22:
		    face.v[2].y = new Double(str).doubleValue();
		    break;
		case 32:
		    face.v[2].z = new Double(str).doubleValue();
		    break;
		case 13:
		    face.v[3].x = new Double(str).doubleValue();
		    break;
		case 23:
		    face.v[3].y = new Double(str).doubleValue();
		    break;
		case 33:
		    face.v[3].z = new Double(str).doubleValue();
		    break;
		// The color index is stored on the face, but the geometry built below does not use it.
		case 62:
		    face.color=Integer.parseInt(str);
		}
	    }
	}catch(Exception e){
	    e.printStackTrace();
	    System.out.print("Error in loading dxf\n");
	    return;
	}
	npolygons = faces.size();
	polygons = new Vector[npolygons];
	npoints = npolygons * 3;
	points = new Vec[npoints];
	int vertexCount = 0;
	int i, l;
	int[] colorElevel = new int[3];
	Dxf3DFace face;
	int[] rco = new int[4];
	// Six slots per face cover the worst case, where every face is a quad split into two
	// triangles.
	javax.vecmath.Point3d[] pcol = new javax.vecmath.Point3d[faces.size()*6];
        	System.err.println("size = "+faces.size());
                // l counts emitted triangles. For 10 faces, with 4 quads, 5 triangles and 1
                // degenerate, l ends at 13, giving 39 vertices.
                l = 0;
	for(i=0; i < faces.size(); i++){
	    face = (Dxf3DFace) faces.elementAt(i);
	    face.omitDuplicated();
                if(face.isparallel() || face.n < 3){
		    // degenerate faces are skipped
                }else{
                    pcol[l*3] = new javax.vecmath.Point3d(face.v[0].x, face.v[0].y, face.v[0].z);
                    pcol[l*3+1] = new javax.vecmath.Point3d(face.v[1].x, face.v[1].y, face.v[1].z);
                    pcol[l*3+2] = new javax.vecmath.Point3d(face.v[2].x, face.v[2].y, face.v[2].z);
                    l++;
                    // The second triangle reuses corner 0 and corner 2, splitting the quad along
                    // the 0–2 diagonal.
                    if(face.n == 4){
                        // 四角形の残りの三角形
                        pcol[l*3] = new javax.vecmath.Point3d(face.v[0].x, face.v[0].y, face.v[0].z);
                        pcol[l*3+1] = new javax.vecmath.Point3d(face.v[2].x, face.v[2].y, face.v[2].z);
                        pcol[l*3+2] = new javax.vecmath.Point3d(face.v[3].x, face.v[3].y, face.v[3].z);
                        l++;
                    }
                }
	}
        
        // Only the first 3*l entries of pcol are copied; the unused tail slots stay null and are
        // not read.
        TriangleArray tg = new TriangleArray(3*l,TriangleArray.COORDINATES);
        tg.setCoordinates(0, pcol, 0, 3*l);
        dxfShape = new Shape3D(tg);
	// npolygons is reset to the triangle count, replacing the face count set earlier.
	npolygons = l;
    }
		
    public Shape3D getDxfShape(){
	return dxfShape;
    }

    /**
     * Scans in order and fills the first null slot with v, so entries must be packed from index 0.
     * It returns the index of the first entry whose eq(v) is true, or -1 when the array is full
     * and nothing matches.
     */
    public int getPointIndex(Vec points[], Vec v){
	int i;
	for(i=0; i<points.length; i++){
	    if(points[i] == null){
		points[i] = v;
		return i;
	    }
	    if(points[i].eq(v)) return i;
	}

	return -1;
    }
}
