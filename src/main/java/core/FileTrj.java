/*
 * Persists characters to and from a trajectory (.trj) file and a directory named after that file's
 * path minus its extension. load first tries the Ver2.00 format: it takes the movie path and
 * character names from the .trj file, builds each character from its .kvh file and optional .ik
 * file, registers it with SegmentPoint, and then reads its .poly and .keys files. Any other file
 * goes to TrjVer1Reader, which yields one character whose .poly sits next to the .trj file. save
 * writes the .trj file, then the .kvh, .ik, .poly and .keys files of every registered top segment.
 * The trj and movieFilePath fields are shared state, and getDirPath works only after load or save
 * has set trj.
 */
package core;

import _generated.javacc_def.KvhReader;
import _generated.javacc_def.TrjVer1Reader;

import function.BezierCurve;
import function.BezierPoint;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import util.LorvovikPoint;

/**
 * データの永続化を行う.
 * getInstance()でインスタンスを取得する.シングルトン.
 * load()を呼ばない限りファイルからデータはロードされない.
 * save()を呼ばない限りファイルにデータは保存されない.
 * 入力ファイルからどのファイルを読み込むかを判別し、各SegmentPointTopを読み込む.
 * save()の場合は保存するSegmentPointTopに応じてファイルを作成し、内容は各SegmentPointTopに出力させる.
 */
public class FileTrj {
	
	/**
	 * Created lazily; getInstance is synchronized, so concurrent first calls still produce a
	 * single instance.
	 */
	private static FileTrj self = null;
	
	/**
	 * インスタンスを取得する.
	 *
	 * @return インスタンス
	 */
	public static synchronized FileTrj getInstance(){
		if (self == null) self = new FileTrj();
		return self;
	}
	
	//ファイル関係フィールド
	File trj;
	/**
	 * After loading, a relative movie path from the file has already been resolved against the
	 * directory of the .trj file.
	 */
	String movieFilePath;
	
	//trjファイルから拡張子を除いたパス(最後に「/」付き)を得る
	String getDirPath(){
		// The path must contain a dot, since the text after the last one is cut off; for example,
		// /data/walk.trj gives /data/walk/.
		String dirPath = trj.getAbsolutePath();
		dirPath = dirPath.substring(0,dirPath.lastIndexOf("."));
		//実際のディレクトリがない場合作る
		File dir = new File(dirPath);
		// mkdir creates only the final path element. The check repeats on each call, and loadTrj
		// calls this once per character.
		if(!dir.isDirectory() || !dir.canRead()) dir.mkdir();
		return dirPath + "/";
	}
	
	public String getMovieFilePath() {
		return this.movieFilePath;
	}
	
	public void setMovieFilePath(String p) {
		this.movieFilePath = p;
	}
	
	/**
	 * After a reset, load or save must set trj again before getDirPath is usable.
	 */
	public void resetAll() {
		trj = null;
		movieFilePath = null;
	}

	// Ver2.00読込
	public void load(File trjFile) throws FileNotFoundException {
		// Storing the absolute form ensures getParent returns a directory even when a bare file
		// name was passed.
		this.trj = new File(trjFile.getAbsolutePath());
		// Called for its side effect: it creates the character directory even when the file turns
		// out to be in the old format.
		String dirPath = getDirPath(); //キャラクターディレクトリパスを取得
		// Ver2.00 loadTrjできない場合 -> oldTrj
		if (loadTrj() == false) {
			// loadTrj returns false only when the file is unreadable or lacks the exact "TRJ_VER
			// 2.00" line. The old format loads its own .poly and has no .keys file.
			loadOldTrj();
			return;
		}
		// 各SPTに対してpoly->keysを読み込む.
		for (int i = 0; i < SegmentPoint.getTopSegments().length; i++) {
			SegmentPointTop spt = SegmentPoint.getTopSegments()[i];
			// For each character, .poly is read before .keys.
			loadPoly(dirPath, spt.getGroupName(), spt); //★poly
			loadKey(dirPath, spt);
		}
		
	}

	// 保存
	public void save(File trjFile) throws FileNotFoundException {
		this.trj = new File(trjFile.getAbsolutePath());
		String dirPath = getDirPath(); //キャラクターディレクトリパスを取得
		// The .trj file is written first. Then each character's .kvh, .ik, .poly and .keys are
		// written in that order, and a FileNotFoundException from any of them stops the rest.
		saveTrj();
		//各SPTに対してKvh->Ik->poly->keysを保存.
		for (int i = 0; i < SegmentPoint.getTopSegments().length; i++) {
			SegmentPointTop spt = SegmentPoint.getTopSegments()[i];
			saveKvh(spt);
			saveIk(spt);
			savePoly(dirPath, spt);
			
			saveKey(dirPath, spt);
		}
	}


	//Ver2.00以前の読込
	synchronized private void loadOldTrj() throws FileNotFoundException {
		FileInputStream in = null;
		try{
			in = new FileInputStream(this.trj);
			TrjVer1Reader trjReader = new TrjVer1Reader(in);
			trjReader.setCurrentDir(this.trj.getParentFile());
			SegmentPointTop oldTop = trjReader.read();
			// aviFileName may be relative; it is resolved against the .trj file's directory in the
			// same way loadTrj does.
			this.movieFilePath = trjReader.aviFileName;
			File tmp;
			if (this.movieFilePath != null) {
				tmp = new File(movieFilePath);
				if (!tmp.isAbsolute()) this.movieFilePath = trj.getParent() + "/" + this.movieFilePath;
			}
			// Recomputes the 3D pose and rotations at every 2D keyframe time, as loadKey does,
			// before the character is registered.
			Double[] times = oldTop.get2DKeyframeTimes();
			for(int i=0;i<times.length;i++){
				oldTop.calc3d(times[i]);
				oldTop.calcRotation(times[i].doubleValue());
			}
			SegmentPoint.addTopSegment(oldTop);//旧形式から読み込んだのでAdd
			//古いtrjファイルからpolyを読み込む
			loadPoly(trj.getParent() + "/", oldTop.getGroupName(), oldTop);
		}catch(FileNotFoundException e){
			// FileNotFoundException passes through unchanged. Any other failure is printed and
			// rethrown as FileNotFoundException carrying the .trj name, so callers deal with only
			// one exception type.
			throw e;
		}catch(Exception ex){
			ex.printStackTrace();
			throw new FileNotFoundException(trj.getName());
		}finally{
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	//Ver2.00の読み込み
	synchronized private boolean loadTrj() throws FileNotFoundException {
		BufferedReader reader = null;
		try{
			File file = new File(this.trj.getAbsolutePath());
			if (!file.canRead()) return false;
			reader = new BufferedReader(new FileReader(file));
			File tmp;
			
			String line = null;
			StringTokenizer st;
			boolean found = false;
			// Lines before the header are skipped, and the header must match exactly, so a
			// trailing space fails the match.
			while ((line = reader.readLine()) != null) {
				if (line.equals("TRJ_VER 2.00")) {
					found = true;
					break;
				}
			}
			if (!found) return false;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("setMovie")) {
					st = new StringTokenizer(line); st.nextToken();
					if (st.hasMoreTokens()) {
						// Only the second token is kept, so a path containing a space is cut at
						// that space. For example, "setMovie clip.avi" with /data/walk.trj becomes
						// /data/clip.avi.
						this.movieFilePath = st.nextToken();
						tmp = new File(movieFilePath);
						if (!tmp.isAbsolute()) this.movieFilePath = trj.getParent() + "/" + this.movieFilePath;
					}
				} else if (line.startsWith("addCharacter")) {
					st = new StringTokenizer(line); st.nextToken();
					String groupName = st.nextToken();
					// "addCharacter walk1" opens /data/walk/walk1.kvh. A missing .kvh file throws
					// FileNotFoundException out of load.
					FileInputStream kvhIn = new FileInputStream(new File(getDirPath() + groupName + "." + "kvh"));
					KvhReader kvhReader = new KvhReader(kvhIn);
					SegmentPointTop top;
					try { top = kvhReader.read(groupName); } finally { kvhIn.close(); }
					File ikFile = new File(getDirPath() + groupName + "." + "ik");
					if (ikFile.canRead()) {
						FileInputStream fis = new FileInputStream(ikFile);
						// The whole .ik file is read into one buffer sized to the file length and
						// decoded with the platform default charset.
						byte[] buf = new byte[(int)ikFile.length()];
						try { fis.read(buf, 0, (int)ikFile.length()); } finally { fis.close(); }
						StringBuffer sbuf = new StringBuffer(new String(buf));
						top.createIk(sbuf);
					}
					// Registration happens only after .kvh and .ik parse, so a failing character
					// is left out while characters registered before it stay registered.
					SegmentPoint.addTopSegment(top);
				}
			}
		}catch (FileNotFoundException e){
			throw e;
		}catch(Exception ex){
			ex.printStackTrace();
			throw new FileNotFoundException(trj.getName());
		}finally{
			try { if (reader != null) reader.close(); } catch (Exception e) {}
		}
		return true;
	}

	//Ver2.00の書き出し
	// 仕様通りにtrjファイルを書き出し.
	protected void saveTrj() throws FileNotFoundException {
		try{
			File file = new File(this.trj.getAbsolutePath());
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			// The header is followed by two blank lines. loadTrj ignores these, because after the
			// header it acts only on setMovie and addCharacter lines.
			writer.println("TRJ_VER 2.00");
			writer.println("");
			writer.println("");
			if (movieFilePath != null && !movieFilePath.equals("")) {
				File tmp = new File(movieFilePath);
				// A movie in the same directory as the .trj file is written as its bare name, e.g.
				// /data/clip.avi next to /data/walk.trj becomes "setMovie clip.avi"; loadTrj
				// resolves it back.
				if (tmp.getParent().equals(file.getParent())) { 
					writer.println("setMovie " + tmp.getName());
				} else {
					writer.println("setMovie " + this.movieFilePath);
				}
			}
			
			//各キャラクターを書き出し
			for (int i = 0; i < SegmentPoint.getTopSegments().length; i++) {
				SegmentPointTop spt = SegmentPoint.getTopSegments()[i];
				// These group names decide which .kvh, .ik, .poly and .keys files load looks for.
				writer.println("addCharacter " + spt.getGroupName());
			}
			writer.close();
			// PrintWriter does not throw on write errors, so checkError after close reports them,
			// converted to FileNotFoundException; other exceptions are only printed.
			if (writer.checkError()) throw new FileNotFoundException(file.getPath());
		}catch(FileNotFoundException e){
			throw e;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void importModel(File kvhFile) throws FileNotFoundException {
		String groupName = kvhFile.getAbsolutePath();
		groupName = groupName.substring(0, groupName.lastIndexOf("."));
	}

	/*****************************
	 *書き出し関係
	 *****************************/

	//.kvhを書き出す
	protected void saveKvh(SegmentPointTop spt) throws FileNotFoundException {
		/****とりあえずモーションなし****/
		
		try{
			File file = new File(getDirPath() + spt.getGroupName() + "." + "kvh");
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			writer.print(spt.getStringKvh());
			// The motion section always declares zero frames; animation data is kept in the .keys
			// file.
			writer.print("MOTION\n");
			writer.print("Frames: 0\n");
			writer.print("Frame Time: 0.0\n");
			writer.close();
			if (writer.checkError()) throw new FileNotFoundException(file.getPath());
		}catch(FileNotFoundException e){
			throw e;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	//IKの制御点を保存.
	protected void saveIk(SegmentPointTop spt) throws FileNotFoundException {
		try{
			File file = new File(getDirPath() + 
					spt.getGroupName() + "." + "ik");
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			// Written even when empty, so on reload loadTrj finds the file and passes its text to
			// createIk.
			writer.print(spt.getFileContentsIK());
			writer.close();
			if (writer.checkError()) throw new FileNotFoundException(file.getPath());
		}catch(FileNotFoundException e){
			throw e;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}

	/**
	 * .keysからキーフレームを読み込んで、設定する.
	 * @param dirPath
	 * @param spt 読み込み先のキャラクター
	 */
	protected void loadKey(String dirPath, SegmentPointTop spt) throws FileNotFoundException {
		File keyFile = new File(dirPath + spt.getGroupName() + "." + "keys");
		try{
			// The reader is opened before clearKeyframes, so a missing .keys file leaves existing
			// keyframes untouched. Its FileNotFoundException lands in the IOException handler,
			// where it is only printed.
			BufferedReader reader = new BufferedReader(new FileReader(keyFile));
			String line = null;
			StringTokenizer st;
			spt.clearKeyframes();
			// Names the user has already chosen to ignore, so each unknown name is asked about
			// once.
			Set ignoreSegSet = new HashSet();
			while ((line = reader.readLine()) != null) {
					/** 2D */
					if (line.equals("Start 2D")) {
						while (true) {
							try {
								// If the file ends before "End 2D", line is null. The
								// NullPointerException then reaches the outer handler, which
								// reports the .keys file as not found.
								line = reader.readLine(); if (line.equals("End 2D")) break;
								// The prefix tests run before the segment-name branch, so a point
								// whose name starts with "scale", "fix" or "imgpos" is read as
								// that record. "scale 1.5 0.8" maps time 1.5 to scale 0.8.
								if (line.startsWith("scale")) {
									st = new StringTokenizer(line);
									st.nextToken();
									Double time = new Double(st.nextToken());
									Double scale = new Double(st.nextToken());
									spt.scales.put(time, scale);
								} else if (line.startsWith("fix")) {
									st = new StringTokenizer(line);
									st.nextToken();
									Double time = new Double(st.nextToken());
									String fixname = st.nextToken();
									spt.putFixedPoint(time, spt.findSegmentPoint(fixname));
								} else if (line.startsWith("imgpos")) {
									st = new StringTokenizer(line);
									st.nextToken();
									Double time = new Double(st.nextToken());
									Point3d p = new Point3d(0.0, 0.0, 1.0);
									// The fields are assigned only after all three values parse,
									// so "imgpos 2.0 10 20" keeps the whole default (0, 0, 1).
									try { //値が足りない場合は既定値のまま
										double x = Double.parseDouble(st.nextToken());
										double y = Double.parseDouble(st.nextToken());
										double z = Double.parseDouble(st.nextToken());
										p.x = x;
										p.y = y;
										p.z = z;
									} catch (Exception ignore) {
									}
									spt.putImgPos(time, p);
								} else {
									st = new StringTokenizer(line);
									String name = st.nextToken();
									SegmentPoint sp = spt.findSegmentPoint(name);
									if (sp != null) {
										// Format: "head 1.0 120.0 80.0 true". Any word other than
										// a case-insensitive "true" gives near = false.
										Double time = new Double(st.nextToken());
										Double x = new Double(st.nextToken());
										Double y = new Double(st.nextToken());							
										Boolean near = new Boolean(st.nextToken());
										LorvovikPoint kp = new LorvovikPoint(x.doubleValue(), y.doubleValue(), near.booleanValue());
										sp.put2DKeyframePoint(time, kp);
									} else {
										//一度メッセージを出した名前に関しては再び出さない
										if (ignoreSegSet.contains(name)) continue;
										int ans = JOptionPane.showConfirmDialog(null, name + "は存在しません。無視しますか。", "確認", JOptionPane.OK_CANCEL_OPTION);
										// Cancel aborts the whole load as FileNotFoundException.
										// OK, or closing the dialog, records the name as ignored.
										if (ans == JOptionPane.CANCEL_OPTION) {
											throw new Exception("Segment Point " + name + " does not exist");
										}
										ignoreSegSet.add(name);
									}
								}
								
							} catch (NoSuchElementException ex) {
								// A line with too few tokens is dropped silently, along with
								// whatever it had stored before the token ran out.
								if (line == null) throw new Exception("Parsing Error");
							}
						}
						Double[] times = spt.get2DKeyframeTimes();
						// Done once, after the whole 2D section, for every keyframe time of the
						// character.
						for(int i=0;i<times.length;i++){ //寄与関節の回転値を更新
							spt.calc3d(times[i]);
							spt.calcRotation(times[i].doubleValue());
						}						
					}
					
					/** 3D */
					if (line.equals("Start 3D")) {
						spt.clear3dKeys();
						BezierCurve csc = null;
						// Collects each curve that received points, so loadCurve runs once per
						// curve after all its points are in place.
						ArrayList ar = new ArrayList();
						while (true) {
							try {
								line = reader.readLine();
								if (line.equals("End 3D")) break;
								st = new StringTokenizer(line);
								String name = st.nextToken();
								SegmentJoint sj = spt.findSegmentJoint(name);
								if (sj != null) {
									String curve = st.nextToken();
									// The rest of the line keeps its leading space: "hip rotX BT
									// true" gives " BT true", and a BEZIER line gives " BEZIER
									// ..." for the BezierPoint constructor.
									String data = st.nextToken("\n");
									// Position curves belong only to the top segment itself;
									// rotation curves apply to any joint. csc keeps its previous
									// curve from one line to the next.
									if (sj == spt) {  
										if (curve.equals("posX")) csc = spt.getTransX();
										if (curve.equals("posY")) csc = spt.getTransY();
										if (curve.equals("posZ")) csc = spt.getTransZ();
									}
									if (curve.equals("rotX")) csc = sj.getRotX();
									if (curve.equals("rotY")) csc = sj.getRotY();
									if (curve.equals("rotZ")) csc = sj.getRotZ();
									
									if (data.startsWith(" BT")) {
										if (data.endsWith("false")) csc.weightedTangent = false;
										else if (data.endsWith("true")) csc.weightedTangent = true;
									} else {								
										BezierPoint p = new BezierPoint(data);
										if (csc != null) {											
											p.ctrlptNew = false;
											csc.addPoint(p);
											if (!ar.contains(csc)) ar.add(csc);
										} else {
											// An unknown curve or joint fails the whole load as
											// FileNotFoundException.
											throw new Exception("Cannot find curve "+name+" "+curve);
										}
									}
								} else {
									 throw new Exception("Segment Point " + name + " does not exist");
								}
								
							} catch (NoSuchElementException ex) {
								if (line == null) throw new Exception("Parse Error");
							}
						}
						for (int i = 0; i < ar.size(); i++) {
							csc = (BezierCurve)ar.get(i);
							// Curves that received only BT lines are not in the list and are not
							// reloaded.
							csc.loadCurve();
						}
					}
			}
			reader.close();
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
			throw new FileNotFoundException(keyFile.getName());
		}
	}

	/**
	 * .keysファイルを保存する.
	 * @param dirPath
	 * @param spt 保存するキャラクター
	 */
	protected void saveKey(String dirPath, SegmentPointTop spt) throws FileNotFoundException {
		File keyFile = new File(dirPath + spt.getGroupName() + "." + "keys");
		try{
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(keyFile)));
			
			Double time;
			
			// Writes the format loadKey parses: scale, fix and imgpos records, then per-point
			// keyframes inside the 2D markers, then BT and BEZIER curve lines inside the 3D
			// markers.
			writer.println("Start 2D");
			//scale
			Iterator it = spt.scales.keySet().iterator();
			while (it.hasNext()) {
				time = (Double)it.next();
				Double scale = (Double)spt.scales.get(time);
				writer.println("scale "+time+" "+scale);
			}
			//fix
			it = spt.fixedPoints.keySet().iterator();
			while (it.hasNext()) {
				time = (Double)it.next();
				// Only the fixed point's name is stored; loadKey resolves it again with
				// findSegmentPoint.
				String fixpt = ((SegmentPoint)spt.fixedPoints.get(time)).getName();
				writer.println("fix "+time+" "+fixpt);
			}
			//imgpos
			it = spt.imgpos.keySet().iterator();
			while (it.hasNext()) {
				time = (Double)it.next();
				Point3d p = (Point3d)spt.imgpos.get(time);
				// x and y are truncated to int while z stays a double, e.g. (10.7, 20.2, 1.0)
				// gives "imgpos t 10 20 1.0".
				writer.println("imgpos "+time+" "+(int)p.x+" "+(int)p.y+" "+p.z);
			}
			Vector v = spt.getAllSegmentPoints();
			for (int i = 0; i < v.size(); i++) {
				SegmentPoint sp = (SegmentPoint)v.elementAt(i);
				String name = sp.getName();
				double t = 0.0;
				// The first negative time returned ends the listing for this point.
				for (int count = 0; (t = sp.get2DKeyframeTimeByIndex(count)) >= 0; count++) {
					LorvovikPoint kp = sp.get2DKeyframePoint(t);
					writer.println(name+" "+t+" "+kp.x+" "+kp.y+" "+kp.near);
				}
			}
		
			writer.println("End 2D");
			
			// 3D
			writer.println("Start 3D");
			
			BezierPoint[] ctrlPoints = null;
			for (int i = 0; i < v.size(); i++) {
				SegmentPoint bs = (SegmentPoint)v.elementAt(i);
				String name = bs.getName();
				
				if (bs == spt) {
					// For each curve, a BT line carries weightedTangent and is followed by one
					// BEZIER line per control point, in the shape loadKey reads back.
					ctrlPoints = spt.getTransX().getCtrlPoints();
					writer.println(name+" posX BT "+spt.getTransX().weightedTangent);
					for (int j = 0; j < ctrlPoints.length; j++) writer.println(name+" posX BEZIER "+ctrlPoints[j]);
					ctrlPoints = spt.getTransY().getCtrlPoints();
					writer.println(name+" posY BT "+spt.getTransY().weightedTangent);
					for (int j = 0; j < ctrlPoints.length; j++) writer.println(name+" posY BEZIER "+ctrlPoints[j]);
					ctrlPoints = spt.getTransZ().getCtrlPoints();
					writer.println(name+" posZ BT "+spt.getTransZ().weightedTangent);
					for (int j = 0; j < ctrlPoints.length; j++) writer.println(name+" posZ BEZIER "+ctrlPoints[j]);
				}
				
				// A top segment that is also a SegmentJoint gets both position and rotation
				// curves.
				if (bs instanceof SegmentJoint) {
					SegmentJoint segment = (SegmentJoint)bs;
					ctrlPoints = segment.getRotX().getCtrlPoints();					
					writer.println(name+" rotX BT "+segment.getRotX().weightedTangent);
					for (int j = 0; j < ctrlPoints.length; j++) writer.println(name+" rotX BEZIER "+ctrlPoints[j]);
					ctrlPoints = segment.getRotY().getCtrlPoints();
					writer.println(name+" rotY BT "+segment.getRotY().weightedTangent);
					for (int j = 0; j < ctrlPoints.length; j++) writer.println(name+" rotY BEZIER "+ctrlPoints[j]);
					ctrlPoints = segment.getRotZ().getCtrlPoints();
					writer.println(name+" rotZ BT "+segment.getRotZ().weightedTangent);
					for (int j = 0; j < ctrlPoints.length; j++) writer.println(name+" rotZ BEZIER "+ctrlPoints[j]);
				}

			}
			writer.println("End 3D");
			
			
			writer.close();
			if (writer.checkError()) throw new FileNotFoundException(keyFile.getPath());
		}catch(FileNotFoundException e){
			throw e;
		}catch(IOException ioe){
			ioe.printStackTrace();
		}catch(Exception ex){
			// Failures other than FileNotFoundException are only printed, so save goes on to the
			// next character.
			ex.printStackTrace();
		}
		
	}

	//.polyを読み込む
	public void loadPoly(String dirPath, String groupName, SegmentPointTop spt) {
		// Expects "CHARACTER polySet", then one line per joint: "name obj sx sy sz flag [ref,ref]
		// r g b". Errors are printed and never thrown, so parsing stops at the first bad line and
		// keeps joints already applied.
		File polyFile = new File(dirPath + groupName + "." + "poly");
		String line = null;
		BufferedReader reader = null;
		try{
			reader =
				new BufferedReader(new FileReader(polyFile));
			line = reader.readLine();
			StringTokenizer st = new StringTokenizer(line, " ");
			// When the first token is not CHARACTER, that line is still consumed and the poly set
			// is left unchanged.
			if (st.nextToken().equals("CHARACTER")) {
				String polySet = st.nextToken();
				spt.removePoly();
				spt.setPolySet(polySet);
			}

			while ((line = reader.readLine()) != null) {
				if (line.equals("")) continue;
				st = new StringTokenizer(line);
				String name = st.nextToken();
				SegmentJoint sp = spt.findSegmentJoint(name);
				if (sp != null) {
					// Done before the remaining tokens are parsed, so a malformed line leaves this
					// joint with its poly removed.
					sp.removePoly();
					String objName = st.nextToken();
					double scaleX = Double.parseDouble(st.nextToken());
					double scaleY = Double.parseDouble(st.nextToken());
					double scaleZ = Double.parseDouble(st.nextToken());
					// Consumes the flag column that savePoly always writes as false.
					Boolean.getBoolean(st.nextToken());
					//scaleRefを読み込む
					String tok = null;
					Vector childrenStrContainer = new Vector();
					// The list may contain spaces, so tokens are gathered until one holds "]":
					// "[arm," and "leg]" give arm and leg, and "[]" gives none. Text after "]" in
					// that token is dropped.
					while(true) {
						tok = st.nextToken();
						//子をコンマ区切りで分解
						String target = tok;
						boolean break_flag = false;
						int r_paren_pos = tok.indexOf("]"); 
						if (r_paren_pos != -1) {
							target = tok.substring(0, r_paren_pos);
							break_flag = true;
						}
						target = target.replaceAll("\\[", "");
						String[] subtarget = target.split(",");
						for(int i=0; i<subtarget.length;i++) {
							String str = subtarget[i].trim();
							if (str.length() == 0) continue; //empty?
							childrenStrContainer.add(str);
						}
						if (break_flag) break;
					} 
					//スケール参照追加 polyScaleRef
					sp.polyScaleRef.clear();					
					sp.polyScaleRef.addAll(childrenStrContainer);	
					
					//メッシュカラーのR G Bを読み込む
					int colX = Integer.parseInt(st.nextToken());
					int colY = Integer.parseInt(st.nextToken());
					int colZ = Integer.parseInt(st.nextToken());	
					
					sp.polyName = objName;
					sp.initScale(new Vector3d(scaleX, scaleY, scaleZ));
					
					sp.polyColor = new Color(colX, colY, colZ);
					
				} 
			}//while 
		}catch (Exception ex){
			System.err.println("Error occurred while reading a line:"+line
					+" at file:"+polyFile.getAbsolutePath()+".");
			ex.printStackTrace();
		}finally{
			try { if (reader != null) reader.close(); } catch (Exception e) {}
		}
		
	}

	//.polyを書き出し.
	protected void savePoly(String dirPath, SegmentPointTop spt) throws FileNotFoundException {
		File polyFile = new File(dirPath + spt.getGroupName() + "." + "poly");

		try{
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(polyFile)));
			writer.println("CHARACTER "+spt.getPolySet());
			Vector v = spt.getAllSegmentPoints();
			for (int i = 0; i < v.size(); i++) {
				SegmentPoint sp = (SegmentPoint)v.elementAt(i);
				// Only joints get a line; other segment points have no poly data.
				if (sp instanceof SegmentJoint) {
					SegmentJoint joint = (SegmentJoint)sp;					
					Vector3d scale = joint.scale3d;					
					Color c = joint.polyColor;
					
					// A joint with no colour is saved as blue and comes back blue on reload.
					if (c == null) c = Color.BLUE; // default
				
					writer.print(sp.getName() + " " + joint.polyName + " " + 
						scale.x + " " + scale.y + " " + scale.z + " ");					
					//ポリゴン近接度 距離フラグ、廃止	
					
					boolean no_use_verbose = false;
					// Kept as a placeholder so the column layout still matches loadPoly.
					writer.print(no_use_verbose+" ");
					
					
					writer.print("[");
					for(int j=0; j<joint.polyScaleRef.size(); j++) {
						//カンマ区切り
						writer.print(joint.polyScaleRef.get(j));
						
						// References are joined with commas and no spaces, and an empty list is
						// written as "[]".
						if(j!=joint.polyScaleRef.size()-1){
							writer.print(","); //最後の要素以外は,をつける
						} 
					}				
					writer.println("] "+c.getRed() + " " + c.getGreen() + " " + c.getBlue());					
				}
			}
			writer.close();
			if (writer.checkError()) throw new FileNotFoundException(polyFile.getPath());
		}catch(FileNotFoundException e){
			throw e;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
