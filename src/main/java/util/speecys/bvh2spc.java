/*
 * Converts a BVH motion capture file into per-frame pose files and one motion file under the DATA
 * folder of a directory the user picks. convertBvh fixes the order of steps. ReadInitPos fills the
 * servo names and neutral positions from DATA/system/init0000.pos. ReadBVH then fills each servo's
 * per-frame angles and sets m_Frames, m_FrameTime and m_Sname. SaveSPSFile is called repeatedly to
 * write one POSE file per frame, and SaveMTNFile writes MOTION/<name>.mtn listing those files with
 * their times. All state passes between these steps through instance fields, and every failure
 * shows a dialog, returns 0 and makes convertBvh return false.
 */
package util.speecys;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/*********************************************************************
	BVHからSPCファイルへの変換プログラム
 *
 *　＜Speecys用BVHからSPCファイルへの変換について＞
 *　　本プログラムはBVHファイルから「EIC Studio」の動作ファイルである「*.mtn」ファイルを作成するものです。
*********************************************************************/

public class bvh2spc {

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// データDATAフォルダ
	static String nmDataFolder = "DATA";


	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// 座標データ(クラス)
    class  FDPOS {	
		 public float x;
		 public float y;
		 public float z;
	 }

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// サーボデータ
    class SERVO_INFO {
	    String name 	= new String();
    	int    pos;
    	float  fpos[];		// フレーム数の分(ReadBVH)
	 }

    /**
     * Thirty-two slots; ReadBVH and SaveSPSFile use only indices 0 to 27, which ReadInitPos must
     * have created.
     */
    private SERVO_INFO  m_servo[] = new SERVO_INFO[32];	// サーボデータ
    private double      m_FrameTime;				// フレーム時間
    private int         m_Frames;					// フレーム数
    private StringBuffer m_Sname = new StringBuffer();			// 出力ファイル名の元になるファイル名
    /**
     * SaveSPSFile's call counter: 0 means the next call only prepares the folders, and a value k
     * above 0 means the next call writes frame k-1.
     */
    private int         m_Scount = 0;				// SPCファイル用カウンタ

    File targetDir = null;	// DATAフォルダが存在するディレクトリ
    
    /**
     * Parent for every dialog; null centres them on the screen.
     */
    Component prntCmp = null;
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// init0000.pos読み込み
    private int ReadInitPos(){
    	BufferedReader bufReader = null;
    	
        /* 初期データの読み込み */
    	if(targetDir == null || !targetDir.exists()) return 0;
    	
        // The leading "/" in the child path is still resolved under targetDir by the File(parent,
        // child) constructor.
        File fp = new File(targetDir, "/"+nmDataFolder+"/system/init0000.pos");
        try{
        	bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(fp)));
        }catch(FileNotFoundException ne){
            JOptionPane.showMessageDialog(prntCmp, "init0000.posファイルが見つかりません。パスが正しいか確認してください\n"+fp.getAbsoluteFile().getPath(), "ERROR", JOptionPane.ERROR_MESSAGE);
        	return 0;
        }

        try{
            // The first line is skipped; the second holds the number of servo lines, and an
            // unparseable count reads no servos.
            bufReader.readLine();
            /* データ数読み込み */
            String num = bufReader.readLine();
            int cnt;
            try {
	        	cnt =Integer.parseInt(num); 
        	} catch(NumberFormatException ne) {
        		cnt = 0;
        	}
            StringBuffer read= new StringBuffer();
            
            // Each servo line has fixed columns: characters 0 to 3 are the name and characters 4
            // to 9 are the angle. The angle is stored in tenths, so " -12.5" becomes -125 and an
            // unparseable value becomes 0.
            for(int i=0;i<cnt;i++){
	        	m_servo[i] = new SERVO_INFO();
	        	read.setLength(0);
	            read.append(bufReader.readLine());
	            m_servo[i].name = read.substring(0,4);
	            String posstr = read.substring(4,10);
	            try {
		        	m_servo[i].pos = (int)(Float.parseFloat(posstr)*10.0f);
	        	} catch(NumberFormatException ne) {
	        		m_servo[i].pos = 0;
	        	}
	
            }
            bufReader.close();
        }catch(IOException e){
            JOptionPane.showMessageDialog(prntCmp, "init0000.pos読み込みエラー", "ERROR", JOptionPane.ERROR_MESSAGE);
        	return 0;
        }
        return 1;
    }
    
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// BVH読み込み　ファイル
	private int ReadBVH(File bvhFile){
    	Reader bvhStream = null;
	    try {
	    	//BVHファイル読み込み
	        File fp = bvhFile.getAbsoluteFile();
	    	//拡張子を除いたファイル名
	    	StringBuffer sname= new StringBuffer();
	    	// Only the last extension is removed, so "walk.test.bvh" becomes "walk.test"; a name
	    	// with no dot is kept whole.
	    	sname.append(bvhFile.getName());
	    	int i = sname.length();
	        for(int j=i-1; j>=0;j--){
	        	if(sname.charAt(j) == '.'){
	        		sname.setLength(j);
	        		break;
	        	}
	        }
	        bvhStream = new FileReader(fp);
	    	// The Reader opened here is closed by the overload it is passed to.
	    	return ReadBVH(bvhStream,sname.toString());	    	
	    } catch(FileNotFoundException e) {
          JOptionPane.showMessageDialog(prntCmp, "BVH file read error!!", "ERROR", JOptionPane.ERROR_MESSAGE);
    	}
    	return 0;
    }
    
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// BVH読み込み
    //  Memo
    //  bvhStream: bvhファイルデータが流れてくる場合は、Readerで設定する
    //  bvhName  : InputStreamを使う場合は、ここでファイル名を設定する
    private int ReadBVH(Reader bvhStream, String bvhName){
    	// Per-frame scratch holding 25 joints of three channel values each; the HIERARCHY section
    	// is never parsed, so every frame line must have this fixed layout.
    	FDPOS fx[] = new FDPOS[32];
    	BufferedReader bufReader = null;
    	String read;
    	
        m_Frames = 0;

        bufReader = new BufferedReader(bvhStream);
        try{
        	/* 規定の文字列を読み飛ばす */
        	do{
        		read = bufReader.readLine();
        	}while(read != null && ((read.length()<6) || (read.startsWith("MOTION") == false)));

        	/* データ数を取得 */
        	String read1 = bufReader.readLine();
	        if(read1 != null) try {
	            // Assumes the label "Frames:" is exactly seven characters; "Frames: 120" gives
	            // 120.
	            read1 = read1.substring(7, read1.length()).trim();
        		m_Frames =Integer.parseInt(read1); 
        	} catch(NumberFormatException ne) {
        		m_Frames = 0;
        	}

            //チェック
        	if(m_Frames <= 0){
        		bufReader.close();
                JOptionPane.showMessageDialog(prntCmp, "BVHファイルにキー情報が存在しない、もしくはファイルフォーマットが間違っているため読み込みに失敗しました", "ERROR", JOptionPane.ERROR_MESSAGE);
        	   	return 0;
        	}
        	// Needs m_servo[0] to m_servo[27], so init0000.pos must list at least 28 servos.
        	for (int j = 0; j < 28; j++) m_servo[j].fpos = new float [m_Frames];	// フレーム数の分

            //コマ時間
        	read1 = bufReader.readLine();
	        try {
	            // Assumes the eleven-character label "Frame Time:"; "Frame Time: 0.033333" gives
	            // 0.033333.
	            read1 = read1.substring(11, read1.length()).trim();
	        	m_FrameTime = (Float.parseFloat(read1)); 
        	} catch(NumberFormatException ne) {
	        	m_FrameTime = 0.0d; 
        	}            	

            //チェック
        	if(m_FrameTime <= 0f){
        		bufReader.close();
                JOptionPane.showMessageDialog(prntCmp, "BVHのキー情報が正しくありません。", "ERROR", JOptionPane.ERROR_MESSAGE);
        	    return 0;
        	}

        	//データ取得
            for (int i = 0; i < m_Frames; i++){
        		read1 = bufReader.readLine();     //データ取得
                  
                //関節位置
                for (int cnt =0; cnt<25; cnt++){
                	fx[cnt] = new FDPOS();		//空のデータを作成
                	fx[cnt].x = fx[cnt].y = fx[cnt].z = 0;
                }
                //空白区切りで取得
            	StringTokenizer st = new StringTokenizer(read1);
                // Values arrive in Z, X, Y order per joint. fx[0] takes the first three values of
                // the line, and no servo reads it.
                for (int cnt = 0; cnt < 25; cnt++){
                	// CM単位でのキー情報取得	
						/* BVHは(Z,X,Y)の順 */
                	if (st.hasMoreTokens()) fx[cnt].z = Float.parseFloat(st.nextToken()); //Z
                	if (st.hasMoreTokens()) fx[cnt].x = Float.parseFloat(st.nextToken()); //X
                    if (st.hasMoreTokens()) fx[cnt].y = Float.parseFloat(st.nextToken()); //Y
        		}


            	//	サーボへの割り当て
                m_servo[0+0].fpos[i]  =  fx[3].y; 				//腰-上半身接着 spinz

                              
                	 m_servo[0+1].fpos[i]  =  fx[4].x;    			//首 
                 
                  	m_servo[0+2].fpos[i]  =  fx[9].x;   			//右上腕 
                  	
                 	m_servo[0+3].fpos[i]  = -fx[10].z;  			//右上腕(右肩) 左右 
                 	
            		m_servo[0+4].fpos[i]  =  90f;					//右上腕－回転（　値　　） 
            		m_servo[0+5].fpos[i]  = -fx[11].z;   			//右ひじ 
            		m_servo[0+6].fpos[i]  =  fx[12].y;   			//右前腕 
            		
            		// 左腕部
                	m_servo[0+7].fpos[i]  =  fx[5].x;    			//左上腕 
            		m_servo[0+8].fpos[i]  = -fx[6].z;   			//左上腕(左肩) 左右 
              		m_servo[0+9].fpos[i]  =  90f;					//左上腕－回転（　値　　） 
                	m_servo[0+10].fpos[i] = -fx[7].z;   			//左ひじ 
                	m_servo[0+11].fpos[i] =  fx[8].y; 			  	//左前腕 
             
                	// 頭部
                	m_servo[0+12].fpos[i] =  fx[1].x;   			//頭-なべ(上下) 
                  	m_servo[0+13].fpos[i] =  fx[2].y;   			//首 
                  	                  	                  	
                	// 右手部
                	m_servo[0+14].fpos[i] =  fx[20].y;  			//右手首(右手先)(左右) 
                	m_servo[0+15].fpos[i] = -fx[19].z;  			//右手先（手首）（上下） 
                	m_servo[0+16].fpos[i] =  fx[21].x;  			//右親指(左右) 
                	
               	
                	// 左手部
                	m_servo[0+17].fpos[i] = fx[14].y; 			    //左手首(左手先)(左右) 
                	m_servo[0+18].fpos[i] = -fx[13].z;  			    //左手先（手首）（上下） 
                	m_servo[0+19].fpos[i] = fx[15].x;  			    //左親指(左右) 
                	 
                	// 右足部
                	 m_servo[0+20].fpos[i] = fx[22].x;   			//右もも(股)前後 
                 	 m_servo[0+21].fpos[i] = fx[23].x;   		    //右すね（ひざ）前後 
                     m_servo[0+22].fpos[i] = -fx[24].z;  			    //右足先(つま先) 上下 
                     m_servo[0+23].fpos[i] = 0f;      					//右足先--左右 
                	
                	// 左足部
                	 m_servo[0+24].fpos[i] =  fx[16].x;     		//左もも(股)前後 
                	 m_servo[0+25].fpos[i] =  fx[17].x;  		    //左すね（ひざ）前後 
                     m_servo[0+26].fpos[i] = -fx[18].z  ;  		    //左足先(つま先) 上下
                       
                     m_servo[0+27].fpos[i] = 0f  ;     					//左足先--左右
                     
		 }	//ループ
           bufReader.close();
        }catch(IOException e){
            JOptionPane.showMessageDialog(prntCmp, "BVHファイルの読み込みに失敗しました。", "ERROR", JOptionPane.ERROR_MESSAGE);
            return 0;
        }
        // The base name is stored only after a full successful read, and it names every output
        // file.
        m_Sname.setLength(0);
        m_Sname.append(bvhName);
    	return 1;
    }
    
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// SPSファイル出力
    private int SaveSPSFile(){
        // Each call does one step of the pose output. With m_Frames=2, the first call only
        // prepares and returns 1, the second writes frame 0 and returns 1, and the third writes
        // frame 1, resets the counter and returns 2. That makes m_Frames+1 calls in all.
        OutputStream os = null;
        int i = 0;
        String fnamer = null;
        String fnamew = null;

    	//数値を文字列に変換
    	PrintfFormat pf = null;

        //フォルダ作成
    	File posedir = new File(targetDir,("/"+nmDataFolder+"/POSE"));
    	File motiondir = new File(targetDir,("/"+nmDataFolder+"/MOTION"));

        //書き込みーーーーーーーーーーーーー
    	if(m_Scount != 0){
    		i = m_Scount - 1;
        	String istr = new PrintfFormat("%04d").sprintf(i);
            // The file name is the base name plus the frame index formatted with the %04d pattern.
            fnamew = "/"+nmDataFolder+"/POSE/"+m_Sname+"_"+istr+".pos";  
            File  fp = new File(targetDir, fnamew);
            try{
                os = new FileOutputStream(fp);
            }catch(FileNotFoundException e){
                JOptionPane.showMessageDialog(prntCmp, "POSE file write error!![1]", "ERROR", JOptionPane.ERROR_MESSAGE);
                m_Scount = 0;
                return 0;
           }
            
            try{
             	//数値を文字列に変換
            	istr = new PrintfFormat("%03d").sprintf(i);

             	// Writes a fixed header and a servo count of 28, then one line per servo.
             	os.write("SSR1POSETX000120050000\n".getBytes());
            	os.write("28\n".getBytes());
             	for(int j=0; j<28 ;j++){
	                // Each value is the neutral angle (tenths divided by 10) minus the BVH angle.
	                // With a neutral angle of 12.5 and a BVH angle of 20.0 this is -7.5. The sign
	                // is written explicitly and the magnitude is formatted with %05.1f, followed
	                // by a fixed "0000000000.0" tail.
	                if((m_servo[j].pos/10.0 - m_servo[j].fpos[i]) >= 0){
	                	pf = new PrintfFormat("%05.1f");
	                	String fstr = pf.sprintf(m_servo[j].pos/10.0 - m_servo[j].fpos[i]);
	                    os.write((m_servo[j].name.toString()+"+"+fstr+"0000000000.0\n").getBytes());
	                }else{
	                	pf = new PrintfFormat("%05.1f");
	                	String fstr = pf.sprintf( (m_servo[j].pos/10.0 - m_servo[j].fpos[i])* -1.0);
	                    os.write((m_servo[j].name.toString()+"-"+fstr+"0000000000.0\n").getBytes());
	                }
           	 	}
                os.close();
          	}catch(IOException e){
                if(fp != null){
     				JOptionPane.showMessageDialog(prntCmp, fp.getAbsolutePath()+"\nPOSEファイルの書き込みに失敗しました。", "ERROR", JOptionPane.ERROR_MESSAGE);
                }else{
    				JOptionPane.showMessageDialog(prntCmp, "POSEファイルの書き込みに失敗しました。", "ERROR", JOptionPane.ERROR_MESSAGE);
                }
           		return 0;
            }
    	}else{
    		// This first call writes no pose. It creates the POSE and MOTION folders and asks
    		// about overwriting only when the frame-0000 file exists. Later pose files are
    		// replaced without asking.
    		if(!posedir.exists()) posedir.mkdir();
    		if(!motiondir.exists()) motiondir.mkdir();
            fnamer = "/"+nmDataFolder+"/POSE/"+m_Sname+"_"+"0000"+".pos";  
            File fp = new File(targetDir, fnamer);
            if(fp.canRead()){
       		 	int rc = JOptionPane.showConfirmDialog(prntCmp, fp.getAbsolutePath()+"\nPOSEファイルは既に存在します。上書きしますか？", "上書き確認", JOptionPane.YES_NO_OPTION);
       		 	fp = null;
       		 	// Refusing resets the counter, so a later conversion starts again from the
       		 	// preparation step.
       		 	if(rc != JOptionPane.YES_OPTION){
       		 		m_Scount = 0;
       		 		return 0;
       		 	}
            }
    	}
    	m_Scount++;
        
    	//終了判定
    	if(m_Scount > m_Frames){
    		m_Scount = 0;
    		return 2;	//外部フラグを立てる
    	}
    	return 1;
    }
    
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// MTNファイル出力
    File saveMTNfile = null;
    private int SaveMTNFile(){
        String fnamer=null;
        String fnamew=null;
        OutputStream os = null;
        File fp = null;
    	
        //MTNファイル作成
        fnamer = "/"+nmDataFolder+"/MOTION/"+m_Sname+".mtn";  
        fp = new File(targetDir, fnamer);
        // Recorded before any check, so convertBvh's success dialog can show the path.
        saveMTNfile = fp;
        if(fp.exists()){
        	int rc = JOptionPane.showConfirmDialog(prntCmp, fp.getAbsolutePath()+"\nMOTIONファイルは既に存在します。上書きしますか？", "上書き確認", JOptionPane.YES_NO_OPTION);
        	if(rc != JOptionPane.YES_OPTION) return 0;
        }
        try {
         	os = new FileOutputStream(fp);
         } catch (FileNotFoundException e) {
             // An unopenable file returns 0 with no dialog of its own.
             return 0;
         }

         //コマ数
         fnamew = "/"+nmDataFolder+"/MOTION/"+m_Sname+".mtn";    
         fp = new File(targetDir,fnamew);
         try {
         	// Writes a fixed header, the frame count and a fixed "00000000" line, then two lines
         	// per frame.
         	os.write("SSR1EMTNTX000120050000\n".getBytes());
         	os.write((new Integer(m_Frames)).toString().getBytes());
         	os.write("\n".getBytes());
         	os.write("00000000\n".getBytes());
         	
         	//サーボファイル名
         	for(int j=0; j<m_Frames; j++){
             	//時間フォーマット整形
             	PrintfFormat pf = new PrintfFormat("%06d");
             	// The frame time is rounded to whole milliseconds once, before multiplying. With
             	// 0.033333 s each step is 33 ms, so frame 30 is stamped 990.
             	String istr = pf.sprintf(((int)Math.round(m_FrameTime * 1000.0) * j));

             	os.write("KFRM".getBytes());
             	os.write(istr.getBytes());
                os.write("\n".getBytes());

                //フレーム数
             	istr = new PrintfFormat("%04d").sprintf(j);
                // Names the pose file that SaveSPSFile wrote for the same frame index.
                os.write(("PNME"+m_Sname+"_"+istr+".pos\n").getBytes());
         	}
         	
         	os.close();
      	}catch(IOException e){
      		return 0;
      	}
        
        return 1;
    }

	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// 変換処理本体
	public boolean convertBvh(int version, Reader in){
        
        //保存先確認
		JFileChooser dirChooser = new JFileChooser();
        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dirChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        dirChooser.setDialogTitle("Speecys DATAフォルダが存在するフォルダを選択");
        // Cancelling any chooser ends the conversion with false and writes no files.
        if(dirChooser.showOpenDialog(prntCmp) != JFileChooser.APPROVE_OPTION) return false;
        targetDir = dirChooser.getSelectedFile();

        //ファイル読み込み
        if(ReadInitPos()==0) return false;



        // Version 1 lets the user pick a .bvh file, starting in the chosen directory. Version 2
        // reads from the given Reader and takes the output base name from a typed input.
        if(version ==1){
            // ------ file filter ------
            FileFilter ffilter = new BvhFiles();
            JFileChooser bvhFileChooser = new JFileChooser();
            bvhFileChooser.setFileFilter(ffilter); //BVHファイルのみ選択可能
            bvhFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            bvhFileChooser.setCurrentDirectory(targetDir);
            bvhFileChooser.setDialogTitle("変換するBVHファイルを選択");
    		if(bvhFileChooser.showOpenDialog(prntCmp) != JFileChooser.APPROVE_OPTION) return false;
            File bvhFile = bvhFileChooser.getSelectedFile();

            if(ReadBVH(bvhFile)==0) return false;
            
        }else if(version ==2){
            String input = JOptionPane.showInputDialog(prntCmp, "ファイル名を入力してください");
            if(in != null){
                if(ReadBVH(in, input)==0) return false;
            }
        }
        

        //SPSファイル
        int rv;
        // Repeats until SaveSPSFile reports the last frame (2); a 0 from any step aborts.
        do{
        	rv = SaveSPSFile();
        	if(rv == 0) return false;
        	
        }while(rv != 2);

        //MTNファイル
        if(SaveMTNFile() == 0) return false;
        
        JOptionPane.showMessageDialog(prntCmp, "ファイル変換は正常に終了しました。\n"+saveMTNfile, "ファイル変換終了", JOptionPane.INFORMATION_MESSAGE);

        return true;
	}
	
    public void setParentComponent(Component p){
    	prntCmp = p;
    }

    /**
     * Directories are accepted so the user can navigate. The ".bvh" match is case-sensitive, so
     * files ending ".BVH" are hidden.
     */
    class BvhFiles extends FileFilter{
        // ファイルを受理するかチェック
        public boolean accept(File name){
	        if(name.isDirectory()
	    	||  name.getName().endsWith(".bvh")){
    		    return true;
	        }
	        return false;
        }
                
        // choosable extension -> *.bvh
        public String getDescription(){
    	    return "BVH file(*.bvh)";
        }
    }

    
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
	////////////////////////////////////////////////// 
    public static void main(String argv[]){
       	// Runs the version 1 conversion with no parent component. System.exit ends the program
       	// once the conversion returns, whatever its result, including the Swing threads the
       	// dialogs started.
       	bvh2spc inst = new bvh2spc();
    	inst.convertBvh(1,null);
        System.exit(0);
    }

}
