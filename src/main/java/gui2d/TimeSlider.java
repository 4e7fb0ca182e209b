/*
 * Toolbar with previous/next keyframe buttons around a drawing panel. The panel paints the scale
 * and keyframe marks through the shared KeyframeViewHead, which also holds the current time.
 * setActiveTime updates the head and passes the change to the 2D panel and the 3D view. When asked
 * to notify, it also informs the reference movie, the animation editors and the research frame.
 * changeRange sets the visible span and redraws.
 */
package gui2d;

import display.Frame3D;

import function.DopeSheetFrame;
import function.FunctionCurveFrame;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lorraNor.BuildingResearchFrame;

import lorvovik.BodyClickPanel;
import lorvovik.movie.MovieFileOpenFrame;

/**
 * タイムスライダ。
 * 目盛りとキーフレームの印と現在時刻を表示し、クリックで時刻を変える。
 */
public class TimeSlider extends JToolBar {
    /** 開いている参照動画(長さを目盛りに表示する) */
    public MovieFileOpenFrame movieFrame = null;

    private BodyClickPanel bodyClickPanel = null;
    private BuildingResearchFrame buildingResearchFrame = null;

    private double startTime = 0.0;
    private double endTime = 10.0;

    KeyFrameDisplay display = new KeyFrameDisplay();
    /**
     * The head reads this slider's range and paints on display, so both are created together.
     */
    KeyframeViewHead head = new KeyframeViewHead(this, display);

    JButton prevKeyButton = new JButton("<");
    JButton nextKeyButton = new JButton(">");

    public TimeSlider() {
        try {
            // Setup errors are printed rather than thrown, so the slider is still constructed.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        display.setPreferredSize(new Dimension(500, 40));
        display.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));

        prevKeyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    head.selectPreviousFromTail();
                }
            });
        nextKeyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    head.selectNextFromHead();
                }
            });

        add(prevKeyButton);
        add(display);
        add(nextKeyButton);
    }

    public void setBodyClickPanel(BodyClickPanel bcp) {
        bodyClickPanel = bcp;
    }

    public void setBuildingResearchFrame(BuildingResearchFrame frame) {
        buildingResearchFrame = frame;
    }

    public double getActiveTime() {
        return head.getActiveTime();
    }

    /**
     * 現在時刻を設定する。
     * @param time 時刻 [sec]
     * @param notify trueなら時刻の変化を2D・3D表示、参照動画、アニメーションエディタに知らせる。
     *               falseは2Dの編集から呼ばれるときで、印と3D表示だけを更新する。
     */
    public void setActiveTime(double time, boolean notify) {
        head.setActiveTime(time);
        head.update();
        display.repaint();

        // Without a bodyClickPanel, the 2D panel, 3D frame, movie and editors are not updated.
        // Only the research frame still hears of notifying changes.
        if (bodyClickPanel != null) {
            if (notify) {
                if (movieFrame != null) {
                    bodyClickPanel.setImageKeyFrame(movieFrame.getImageKeyFrame(time));
                }
                // These getInstance calls create the editor windows on first use; the time is
                // narrowed to float.
                FunctionCurveFrame.getInstance().setPlayTime((float)time);
                DopeSheetFrame.getInstance().setPlayTime((float)time);
            }
            bodyClickPanel.repaint();
            if (Frame3D.getInstance() != null) {
                Frame3D.getInstance().update3D(time);
            }
        }
        if (buildingResearchFrame != null && notify) {
            buildingResearchFrame.update3D(time);
        }
    }

    /** 表示する時間の範囲を変える． */
    public void changeRange(double start, double end) {
        // start and end are stored as given; their order is not checked.
        startTime = start;
        endTime = end;
        head.update();
        display.repaint();
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    /**
     * 目盛りとキーフレームを描くパネル。
     */
    public class KeyFrameDisplay extends JPanel {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            head.draw(g);
        }
    }
}
