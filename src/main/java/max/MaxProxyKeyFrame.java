/*
 * Moves keyframe data in both directions between the first top segment of the skeleton and a peer
 * on MaxTCPConnection. The constructor registers the proxy with the connection through SetData,
 * and recvMessage dispatches each text command. On GET it samples every 2D keyframe time and turns
 * each joint's Euler angles into a quaternion, giving one MaxBody3D per time in keyFrameMap. It
 * then writes that map as SETKEY…ENDSETKEY lines in Shift_JIS through a WriteThread. On SET it
 * parses records, groups them by time, converts quaternions back to Euler angles and the root
 * translation, rebuilds the 2D keyframes and resets the panel view. recvMessage is synchronized,
 * so one instance handles one command at a time.
 */
package max;

import core.SegmentJoint;
import core.SegmentPoint;
import core.SegmentPointTop;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import lorvovik.MainPanel;

import util.Logger;

/**
 * MaxProxyKeyFrameクラス
 *
 *
 */
public class MaxProxyKeyFrame {
	// キー時間(Float)の昇順に並べる
	Map keyFrameMap = new TreeMap(new Comparator() {
		// Orders Float keys numerically, so equal times replace the earlier body. A NaN key
		// compares as 0 against every key.
		public int compare(Object arg0, Object arg1) {
			float v1 = ((Float) arg0).floatValue(), v2 = ((Float) arg1)
					.floatValue();
			if (v1 < v2)
				return -1;
			if (v1 > v2)
				return 1;
			return 0;
		}

		public boolean equals(Object obj) {
			return true;
		}
	});

	// JPanel Use
	MainPanel mainPanel = null;

	MaxBody3D maxBody3D = null;

	boolean alldelete;

	// Thread Use
	WriteThread wt;

	/**
	 * Set only by the constructor; GET replies are written to its outstr.
	 */
	MaxTCPConnection tcp;
	
	/**
	 * Divisor for ROOTPOS output and multiplier for incoming root positions; the only value
	 * assigned in this class is 1.
	 */
	int scale = 1;

	//	コンストラクタ
	public MaxProxyKeyFrame(MaxTCPConnection tcpc) throws MaxConnectionException,MaxException {
		// A null connection raises MaxException, so tcp is non-null after successful construction.
		Logger.log("MaxProxyKeyFrame");
		if (tcpc != null) {
			tcp = tcpc;
			tcp.SetData(this);
			Logger.log("MaxProxyKeyFrame End");
		}
		else throw new MaxException("MaxTCPConnection is null");					
	}

	private void deleteAllKeyFrameExport() throws LorvovikUpdateException {
		mainPanel.repaint();
	};
	
	/**
	 * GUIのMainPanelクラスをセットする。
	 * @param mainPanel メインパネルインタンス
	 */	
	public void setMainPanel(MainPanel mainPanel) {
		// A null argument keeps the previous panel. SET handling calls mainPanel.resetView, so a
		// panel must be set before a SET message arrives.
		if (mainPanel != null) {
			this.mainPanel = mainPanel;
		}
	}
	/**
	 * メッセージキュー
	 */
	public synchronized void recvMessage(String str) throws LorvovikUpdateException {
		Logger.log("  recvMessage In");
		// Messages containing INIT are ignored. Otherwise GET is tested before SET, then TEST, so
		// a message containing GET and SET is handled as GET. Errors from either update are
		// printed, not propagated.
		if (str.indexOf("INIT") < 0) {
			if (str.indexOf("GET") >= 0) {
				try {
					updateMaxKeyFrame();
				} catch (MaxUpdateException e) {
					System.err.println(e);
				}
			}
			else
				if (str.indexOf("SET") >= 0) {
					try {
						updateLorvovikKeyFrame(str);
					} catch (LorvovikUpdateException e) {
						System.err.println(e);
					}
				}
				else
					if (str.indexOf("TEST") >= 0) {
						// TEST messages reach an empty method and change nothing.
						test();
					}
		}
	}

	private void updateMaxKeyFrame() throws MaxUpdateException {
		try {
			// Cleared first, so each reply holds only the skeleton's current keyframes.
			this.keyFrameMap.clear();
			// 今のボディのキーフレーム時刻ごとに 関節名->回転, ROOTPOS->ルート位置 のテーブルをつくる
			SegmentPointTop top = SegmentPoint.getTopSegments()[0];
			Double[] times = top.get2DKeyframeTimes();
			Vector v = top.getAllSegmentPoints();
			// Each body's table maps joint names to quaternions, plus ROOTPOS to a Vector3d root
			// translation.
			for (int k = 0; k < times.length; k++) {
				double t = times[k].doubleValue();
				MaxBody3D body = new MaxBody3D();
				for (int i = 0; i < v.size(); i++) {
					// Only SegmentJoint entries contribute rotations; other segment points are
					// skipped.
					if (v.get(i) instanceof SegmentJoint) {
						SegmentJoint joint = (SegmentJoint) v.get(i);
						Vector3d eul = joint.getEulerRad(t);
						// Z, X, Y の順に回転を合成する(SegmentJoint3D.update)
						Matrix3d rot = new Matrix3d(), each = new Matrix3d();
						// Builds Rz·Rx·Ry. For example, Euler (0, 0, π/2) yields a 90° turn about
						// Z and the quaternion (0, 0, ≈0.707, ≈0.707).
						rot.rotZ(eul.z);
						each.rotX(eul.x);
						rot.mul(each);
						each.rotY(eul.y);
						rot.mul(each);
						Quat4d q = new Quat4d();
						q.set(rot);
						body.jointAngleTable.put(joint.getName(), q);
					}
				}
				body.jointAngleTable.put("ROOTPOS", top.getTranslation(t));
				this.keyFrameMap.put(new Float(t), body);
			}
		}
		catch (Exception e) {
			// A sampling failure is only printed; serialization still runs with whatever times
			// were completed.
			e.printStackTrace();
		}

		int keysize = 0;
		keysize = this.keyFrameMap.size();

		Logger.log("updateMaxKeyFrame() size()=" + keysize);
		Logger.log("updateMaxKeyFrame() called " + this.keyFrameMap);

		try {
			// 文字列生成
			String strbuff = "SETKEY\n";
			Set set = this.keyFrameMap.entrySet();
			Iterator i = set.iterator();
			// TreeMap iteration gives ascending times. The order of names within one time follows
			// Hashtable enumeration and is unspecified.
			while (i.hasNext()) {
				Map.Entry mapentry = (Map.Entry) i.next();
				MaxBody3D value = (MaxBody3D) mapentry.getValue();
				strbuff += updateMaxKeyFrame_toString(value.jointAngleTable, (Float) mapentry.getKey());
			}

			strbuff += "ENDSETKEY\n";
			// Stringから切り出し
			byte[] buff = new byte[strbuff.length()];
			// Encoded as Shift_JIS, so the length handed to WriteThread is the encoded byte count.
			buff = new String(strbuff).getBytes("SJIS");

			try {
				// A writer failure becomes MaxUpdateException; the outer catch prints it and
				// throws a fresh MaxUpdateException.
				wt = new WriteThread(tcp.outstr, buff, buff.length);
			} catch (Exception e) {
				throw new MaxUpdateException();
			}
		} catch (Exception e) {
			System.err.println(e);
			throw new MaxUpdateException();
		}
	}

	/**
	 * Emits one line per non-null entry, "name x y z w time" for joints or "ROOTPOS x y z 0.0
	 * time" for the root, writing NaN components as 0.0.
	 */
	private String updateMaxKeyFrame_toString(Hashtable _jointAngleTable,
			Float time) {
		String str = "";
		// テーブルから取り出しながらループ
		Enumeration enumerate = _jointAngleTable.keys();
		while (enumerate.hasMoreElements()) {
			String tag = (String) enumerate.nextElement();
			// NULLは書き出さない
			if (_jointAngleTable.get(tag) == null) {
			}
			else {
				if (tag.equals("ROOTPOS")) {
					Vector3d v3 = (Vector3d) _jointAngleTable.get(tag);
					scale = 1;
					// Scales the table's vector in place by 100/scale. A root of (0.5, 2.0, 0) at
					// time 1.0 becomes "ROOTPOS 50.0 200.0 0.0 0.0 1.0".
					v3.scale(100.0 / scale);
					str += tag + " ";
					if (!Double.isNaN(v3.x)) {
						str += v3.x + " ";
					}
					else {
						str += "0.0 ";
					}
					if (!Double.isNaN(v3.y)) {
						str += v3.y + " ";
					}
					else {
						str += "0.0 ";
					}
					if (!Double.isNaN(v3.z)) {
						str += v3.z + " ";
					}
					else {
						str += "0.0 ";
					}
					// Pads the line to four values before the time, matching the field count of
					// joint lines.
					str += "0.0" + " ";
					
					str += time + "\n";
				}
				else {
					Quat4d pts = (Quat4d) _jointAngleTable.get(tag);
					if (pts.x == Double.NaN)
						continue;
					str += tag + " ";
					if (!Double.isNaN(pts.x)) {
						str += pts.x + " ";
					}
					else {
						str += "0.0 ";
					}
					if (!Double.isNaN(pts.y)) {
						str += pts.y + " ";
					}
					else {
						str += "0.0 ";
					}
					if (!Double.isNaN(pts.z)) {
						str += pts.z + " ";
					}
					else {
						str += "0.0 ";
					}
					if (!Double.isNaN(pts.w)) {
						str += pts.w + " ";
					}
					else {
						str += "0.0 ";
					}
					str += time + "\n";
				}
			}
		}
		return str;
	}

	private void updateLorvovikKeyFrame(String str) throws LorvovikUpdateException {
		// 複数キーフレームに対する処理をまとめて
		HashMap keyframehashmap = new HashMap();
		// 動作中のキーフレーム
		Quat4d keyvector = new Quat4d();

		try {
			// ストリームから文字列を読み込む
			StreamTokenizer streamtokenizer = new StreamTokenizer(
					new StringReader(str));

			// Skips tokens until the word SETKEY, then reads records until ENDSETKEY or end of
			// input. The parser takes each record as a word followed by time, x, y, z, w.
			while (streamtokenizer.nextToken() != StreamTokenizer.TT_EOF) {
				if (streamtokenizer.ttype == StreamTokenizer.TT_WORD
						&& streamtokenizer.sval.equals("SETKEY")) {

					// キーフレーム再生した値
					while (streamtokenizer.nextToken() != StreamTokenizer.TT_EOF && !streamtokenizer.sval.equals("ENDSETKEY")) {
						// テキストをセット
						String segmentName = new String(streamtokenizer.sval);
						// A numeric token where a name is expected leaves sval null. The next
						// equals check then throws, and the whole message fails before anything is
						// applied.
						streamtokenizer.nextToken();
						// 時間をセット
						Float t = new Float(streamtokenizer.nval);
						// BODY
						streamtokenizer.nextToken();
						double x = streamtokenizer.nval;
						streamtokenizer.nextToken();
						double y = streamtokenizer.nval;
						streamtokenizer.nextToken();
						double z = streamtokenizer.nval;
						streamtokenizer.nextToken();
						double w = streamtokenizer.nval;

						// keyvector is reused for each record; updateKeyFrame_nodeSET stores a
						// copy, so later records don't overwrite earlier ones.
						keyvector.x = x;
						keyvector.y = y;
						keyvector.z = z;
						keyvector.w = w;

						Logger.log("   Name:" + segmentName + " x:" + x + " y:"
								+ y + " z:" + z + "  w:" + w + "  t:" + t);
						// A failure on one record is printed, and parsing continues with the next.
						try {
							updateKeyFrame_nodeSET(keyframehashmap, t,
									segmentName, keyvector); 
										
						} catch (LorvovikUpdateException e) {
							System.err.println(e);
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse failures abort here, before the skeleton is touched, because applying happens
			// only in the second phase.
			System.err.println(e);
			e.printStackTrace();
			throw new LorvovikUpdateException();
		}

		// hashmap生成
		try {
		SegmentPointTop top = SegmentPoint.getTopSegments()[0];
		// 複数キーフレームに対する処理をまとめて
		Iterator i = keyframehashmap.entrySet().iterator();
			// HashMap order, so keyframe times are applied in no particular order.
			while (i.hasNext()) {
				Map.Entry keyframe = (Map.Entry) i.next();
				// keyframe key(時間取得)
				Float t = (Float) keyframe.getKey();
				
				// その時点のセグメントリスト取り出し
				HashMap segments = (HashMap) keyframe.getValue();
	
				Iterator j = segments.entrySet().iterator();
				while (j.hasNext()) {
					Map.Entry segment = (Map.Entry) j.next();
					// セグメント名取り出し
					String sname = (String) segment.getKey();
					// セグメント動作量
					Quat4d value = (Quat4d) segment.getValue();
					// 名前の関節に Z, X, Y の順の合成を戻したオイラー角を入れる(知らない名前は飛ばす)
					SegmentJoint joint = top.findSegmentJoint(sname);
					// Names without a matching joint are skipped.
					if (joint == null)
						continue;
					Matrix3d m = new Matrix3d();
					m.set(value);
					// Inverts Rz·Rx·Ry: x = asin(m21), y = atan2(−m20, m22), z = atan2(−m01, m11).
					// Quaternion (0, 0, 0.7071, 0.7071) gives m01 = −1 and m11 = 0, so z = π/2 and
					// x = y = 0. asin keeps x within ±π/2.
					joint.putEulerRad(t.doubleValue(), new Vector3d(Math.asin(m.m21),
							Math.atan2(-m.m20, m.m22), Math.atan2(-m.m01, m.m11)));
				}
				// セグメントRoot位置
				Quat4d q = (Quat4d) segments.get("ROOTPOS");
				// Without a ROOTPOS record, the root sits at the origin for that time.
				if (q == null)
					q = new Quat4d(0.0, 0.0, 0.0, 1.0);
				Vector3d rootPos = new Vector3d(q.x, q.y, q.z);
				// Only x, y and z are used, multiplied by scale; the fourth value is dropped.
				rootPos.scale(scale);
				top.putTranslation(t.doubleValue(), rootPos);
				// 2d,3dでのキャッシュを消去して2Dキーフレームにする
				top.clearCached2DPoint(true);
				top.clearCached3DPoint(true);
				top.put2DKeyframeFrom3D(t.doubleValue(), true);
			}
			// 終わったら表示をリセットする
			mainPanel.resetView(0.0f);
		} catch (Exception e) {
				// Any failure here, including at resetView, leaves the times already applied on
				// the skeleton.
				e.printStackTrace();
				throw new LorvovikUpdateException();
		}
	}

	//	Data Out
	private void updateKeyFrame_nodeSET(HashMap frames, Float keyTime,
			String Name, Quat4d q) throws LorvovikUpdateException {

		// Finds the map for keyTime by linear scan with Float.equals, which treats 0.0 and −0.0 as
		// different times, and creates the map if it is absent. It stores a copy of q under the
		// name, so a repeated name at the same time keeps the last value.
		HashMap segments = null;

		// 登録を参照し変化ノードのhashmapを取得
		Set set = frames.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry frame = (Map.Entry) it.next();
			Float frameTime = (Float) frame.getKey();
			if (keyTime.equals(frameTime)) {
				segments = (HashMap) frame.getValue();
				break;
			}
		}

		// 既存のキーがない場合新規追加
		if (segments == null) {
			segments = new HashMap();
			frames.put(keyTime, segments);
		}

		//確実に指定する
		if (segments.containsKey(Name) == true) {
			segments.remove(Name);
		}

		// 表示用のhashmapを再生する
		segments.put(new String(Name), new Quat4d(q));
	}

	//	キーフレームのダンプ
	private void Dump(HashMap keyframehashmap) {
		// キーフレーム表示
		Iterator iterator = keyframehashmap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry mapentry = (Map.Entry) iterator.next();
			// キーのとりだし
			Float t = (Float) mapentry.getKey();

			// その時点のセグメントリストとセグメント回転情報取り出し
			HashMap keyframehashmapnode = (HashMap) mapentry.getValue();
			Iterator iterator2 = keyframehashmapnode.entrySet().iterator();
			while (iterator2.hasNext()) {
				Map.Entry mapentry2 = (Map.Entry) iterator2.next();
				String bvhName = (String) mapentry2.getKey();
				Quat4d value = (Quat4d) mapentry2.getValue();
			}
		}
	}

	//	テスト用メソッド x
	private void test() {

	}
}
