/*
 * Reacts to command strings from the connection: a message containing INIT builds a text block
 * framed by POSITION and ENDPOSITION lines and hands its bytes to a WriteThread on the output
 * stream of tcp. Messages containing only GET or SET have no effect.
 */
package max;

import java.util.Hashtable;
import java.util.Vector;

import lorvovik.MainPanel;

/**
 * BodyProxyクラス
 *
 *
 */

public class MaxProxyBody 
{

	// セグメントテーブル
	private Hashtable _segmentTable;

	// JPaneloutput
	private MainPanel mainPanel = null;

	// Thread Use
	MaxTCPConnection tcp;
	/**
	 * Replaced by a new writer on every INIT.
	 */
	WriteThread wt;
	
	/**
	 * GUIのMainPanelクラスをセットする。
	 * @param mainPanel メインパネルインタンス
	 */	
	public void setMainPanel(MainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}


	/**
	 * メッセージキュー
	 */
	public void recvMessage(String str)  throws MaxConnectionException, MaxUpdateException {
		// Checks are substring matches in this order, so a message containing both INIT and SET
		// takes only the INIT branch.
		if (str.indexOf("INIT") >= 0) {
			updateBody_SetData();
		}
		else
			if (str.indexOf("GET") >= 0) {
			}
			else
				if (str.indexOf("SET") >= 0) {
				}
	}
	
	/**
	 * データ OUT(START)
	 */
	private void updateBody_SetData() throws MaxConnectionException 
	{
		Vector vec = new Vector();
		String str = new String();
		
		// BODY移動
		// フラグON(BODY MOVE)
		str += "POSITION\n";
		for( int i=0;i<vec.size();i++ ) {
			str += (String)vec.get(i);
		}

		// フラグOFF
		str += "ENDPOSITION\n";

		//  WriteThread Use
		if( tcp.outstr ==  null ) throw new MaxConnectionException("MaxTCPConnection WriteThread Err");
		byte[] buff = new byte[str.length()];
		// getBytes uses the platform default charset, so the length passed on is the encoded byte
		// count, not str.length().
		buff = str.getBytes();

		// Any failure while creating the writer is rethrown with the same message as the
		// missing-stream case.
		try {
			wt = new WriteThread(tcp.outstr,buff,buff.length);
		} catch(Exception e){
			throw new MaxConnectionException("MaxTCPConnection WriteThread Err");
		}		
	}
}
