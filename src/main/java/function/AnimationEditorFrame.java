/*
 * Builds an animation editor window from three panels: a graph panel in the centre, a tree panel
 * on the west and a control panel along the top. init wires the panels to one another and must run
 * before any method that touches graphPanel. Curve calls go to the tree panel, then the graph is
 * repainted and the control fields are refreshed from the selected keys. Closing the window either
 * ends the process or hides it and clears its curves. main fills two editor windows with sample
 * curves.
 */
package function;

import core.SegmentJoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import lorvovik.Environment;

import util.Resources;

/**
 * AnimationEditorのメインウィンドウとなるクラス
 */
public class AnimationEditorFrame extends JFrame
        implements ComponentListener {
    /**
     * Created with the frame but not linked to the other panels until init runs.
     */
    ControlPanel ctrlPanel = new ControlPanel(); //コントロールパネル   
    TreePanel treePanel = new TreePanel();
    /**
     * Null until init, so resetAllCurve, removeAllCurve, setPlayTime and componentShown throw
     * NullPointerException if they are called before it.
     */
    GraphPanel graphPanel;
    JPanel mainPanel = new JPanel();
    /**
     * When false, closing hides the window and drops its curves so it can be shown again empty;
     * when true, closing ends the JVM.
     */
    boolean isExitOnClosing = false;

    /**
     * constructor
     */
    protected AnimationEditorFrame() {}

    /**
     * 初期化<br>
     * graphPanel に GraphPanel クラスのインスタンスを指定
     */
    void init(GraphPanel gp) {
        this.graphPanel = gp;

        //all panels
        this.setTitle(graphPanel.getName());
        // Any failure while loading the icon is swallowed and the default icon stays; ImageIO.read
        // returns null when no reader accepts the file, hence the null check.
        try{
            File f = new File(Environment.LORVOVIK_ICON+"lorvovik.png");
            BufferedImage image = ImageIO.read(f);
            if(image != null)
                this.setIconImage(image);
        }catch(Exception e){}

        // Order of wiring: the tree gets the graph, then the graph gets the control and tree
        // panels, then the control panel gets both.
        treePanel.init(graphPanel);
        treePanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        
        graphPanel.init(ctrlPanel, treePanel);
        ctrlPanel.init(graphPanel, treePanel);

        //全体のレイアウト
        getContentPane().add(mainPanel);
        mainPanel.setLayout(new BorderLayout());
        // BorderLayout string constraints: "Center" takes the leftover space around the west and
        // north panels.
        mainPanel.add(graphPanel.getPanel(), "Center");
        mainPanel.add(treePanel, "West");
        mainPanel.add(ctrlPanel, "North");


        this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent we){
            // The selection is cleared on both close paths, before exiting or hiding.
            graphPanel.setSelectedCurve(null);
        	if(isExitOnClosing)
            System.exit(0);
            else{
            	setVisible(false);
            	removeAllCurve();
            }
        }
        });
        // The frame listens to its own component events; only componentShown does any work.
        this.addComponentListener(this);
        this.pack();
    }
    public void addCurve(String main,String sub, BezierCurve c,Color col){
    	// Same as the joint overload, with no SegmentJoint attached.
    	treePanel.addDataSeries(null,main,sub,c,col);
    }
    public void addCurve(SegmentJoint sj, String main,String sub, BezierCurve c,Color col){
    	treePanel.addDataSeries(sj,main,sub,c,col);
    }
    public void resetAllCurve(){
    	treePanel.resetAll();
    	graphPanel.repaint();
    	// Control fields are refreshed from the graph's current selection after the tree's curves
    	// change.
    	ctrlPanel.updateField(graphPanel.getSelectedKeys());
    }
    public void removeAllCurve(){
    	treePanel.removeAll();
    	graphPanel.repaint();
    	ctrlPanel.updateField(graphPanel.getSelectedKeys());
    }
    public boolean addAnimationListner(AnimationEditorListener listner){
    	return ctrlPanel.addAnimationListner(listner);
    }
    public boolean removeAnimationListner(AnimationEditorListener listner){
    	return ctrlPanel.removeAnimationListner(listner);
    }
    
    /**
     * 再生時間をセット
     * @param time 再生時間 [sec]
     */
    public void setPlayTime(float time){
    	// Time is in seconds, per the doc comment.
    	graphPanel.setPlayTime(time);
    }

    public void componentMoved(ComponentEvent ce){
    }
    public void componentHidden(ComponentEvent ce){
    }
    public void componentShown(ComponentEvent ce){
        // On each show, control points are recomputed before the graph is told its size changed.
        graphPanel.updateControlPoints();
        graphPanel.resized();
    }
    public void componentResized(ComponentEvent ce){
    }

    /**
     * for Test only
     */
    public static void main(String[] args){
        // Both arrays are refilled between curves, six points each, with x stepping by 0.5 from 0;
        // only c6 ends off that grid, at x 3.5.
        BezierPoint line[] = new BezierPoint[6];
        BezierPoint line2[] = new BezierPoint[6];
        
        try{
        	// If the system look and feel cannot be set, the default one stays.
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch (Exception e){}

        // Text resources are loaded before any window is created.
        Resources.setTextResource(Environment.lang);

        line[0] = new BezierPoint(0,0);         //x,y
        line[1] = new BezierPoint(0.5,1);
        line[2] = new BezierPoint(1,20);
        line[3] = new BezierPoint(1.5,10);
        line[4] = new BezierPoint(2,-15);
        line[5] = new BezierPoint(2.5,0);
        BezierCurve c = new BezierCurve(line);

        line2[0] = new BezierPoint(0,-10);         //x,y
        line2[1] = new BezierPoint(0.5,-30);
        line2[2] = new BezierPoint(1,-10);
        line2[3] = new BezierPoint(1.5,-30);
        line2[4] = new BezierPoint(2,-10);
        line2[5] = new BezierPoint(2.5,-30);
        BezierCurve c2 = new BezierCurve(line2);
        line[0] = new BezierPoint(0,10);         //x,y
        line[1] = new BezierPoint(0.5,12);
        line[2] = new BezierPoint(1,20);
        line[3] = new BezierPoint(1.5,13);
        line[4] = new BezierPoint(2,-11);
        line[5] = new BezierPoint(2.5,0);
        BezierCurve c3 = new BezierCurve(line);
        line2[0] = new BezierPoint(0,20);         //x,y
        line2[1] = new BezierPoint(0.5,-20);
        line2[2] = new BezierPoint(1,-10);
        line2[3] = new BezierPoint(1.5,-40);
        line2[4] = new BezierPoint(2,-40);
        line2[5] = new BezierPoint(2.5,20);
        BezierCurve c4 = new BezierCurve(line2);
        line[0] = new BezierPoint(0,30);         //x,y
        line[1] = new BezierPoint(0.5,12);
        line[2] = new BezierPoint(1,2);
        line[3] = new BezierPoint(1.5,13);
        line[4] = new BezierPoint(2,-18);
        line[5] = new BezierPoint(2.5,9);
        BezierCurve c5 = new BezierCurve(line);
        line2[0] = new BezierPoint(0,-12);         //x,y
        line2[1] = new BezierPoint(0.5,-35);
        line2[2] = new BezierPoint(1,-13);
        line2[3] = new BezierPoint(1.5,-3);
        line2[4] = new BezierPoint(2,-40);
        line2[5] = new BezierPoint(3.5,-120);
        BezierCurve c6 = new BezierCurve(line2);


        FunctionCurveFrame mf = FunctionCurveFrame.getInstance();
        DopeSheetFrame md = DopeSheetFrame.getInstance();
        mf.show();
        md.show();
        
        // Curves are grouped under a main name, with a sub name for each curve.
        mf.addCurve("Neck","角度X",c,Color.BLUE);
        mf.addCurve("Neck","角度Y",c2,Color.CYAN);
        mf.addCurve("Neck","角度Z",c3,Color.PINK);
        mf.addCurve("Hips","Rotation X",c4,Color.RED);
        mf.addCurve("Hips","Rotation Y",c5,Color.GREEN);
        mf.addCurve("Hips","Rotation Z",c6,Color.ORANGE);
        mf.graphPanel.setPlayTime(1.2f);
        
        md.addCurve("Neck","角度X",c,Color.BLUE);
        md.addCurve("Neck","角度Y",c2,Color.CYAN);
        md.addCurve("Neck","角度Z",c3,Color.PINK);
        md.addCurve("Hips","Rotation X",c4,Color.RED);
        md.addCurve("Hips","Rotation Y",c5,Color.GREEN);
        md.addCurve("Hips","Rotation Z",c6,Color.ORANGE);
        
        // Five more groups of three go only to the dope sheet window, so it ends with 21 curves
        // against mf's 6.
        md.addCurve("HHips","Rotation X",c4,Color.RED);
        md.addCurve("HHips","Rotation Y",c5,Color.GREEN);
        md.addCurve("HHips","Rotation Z",c6,Color.ORANGE);
        md.addCurve("HH2ips","Rotation X",c4,Color.RED);
        md.addCurve("HH2ips","Rotation Y",c5,Color.GREEN);
        md.addCurve("HH2ips","Rotation Z",c6,Color.ORANGE);
        md.addCurve("Hips3","Rotation X",c4,Color.RED);
        md.addCurve("Hips3","Rotation Y",c5,Color.GREEN);
        md.addCurve("Hips3","Rotation Z",c6,Color.ORANGE);
        md.addCurve("HHips4","Rotation X",c4,Color.RED);
        md.addCurve("HHips4","Rotation Y",c5,Color.GREEN);
        md.addCurve("HHips4","Rotation Z",c6,Color.ORANGE);
        md.addCurve("HH2ips4","Rotation X",c4,Color.RED);
        md.addCurve("HH2ips4","Rotation Y",c5,Color.GREEN);
        md.addCurve("HH2ips4","Rotation Z",c6,Color.ORANGE);
        
        md.graphPanel.setPlayTime(1.2f);
        
        // Only closing mf exits the process.
        mf.isExitOnClosing = true;
        

    }
}
