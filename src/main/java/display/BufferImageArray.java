package display;

import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.RestrictedAccessException;

/**
 * javax.media.j3d.Canvas3D버퍼에 어떤장면이 있을때 이것을 BufferedImage라는 파일형식으로
 * 변환시키는데 필요한 클래스
 */
public class BufferImageArray{
	boolean remained = true;
	Canvas3D canvas3D;
	int width = 300;
	int height = 300;

	BodyTrajManipulatePanel bodyman;

/**Canvas3D객체를 이용하여 BufferImageArray객체 생성*/
public BufferImageArray(Canvas3D canvas3D){
		this.canvas3D = canvas3D;
		this.width = canvas3D.getWidth();
		this.height = canvas3D.getHeight();
		}

/**
 * Canvas3D버퍼에 있는 장면을  BufferedImage라는 파일형식으로 변환시킨후 리턴하는 함수 
 * @return BufferedImage 
 */
public BufferedImage getCurrentBufferImage() throws RestrictedAccessException{
	// Returns null once next() has found no step left.
	if(!remained) return null;
	// pose the body at this step's time, as the preview (RepeatDisplay) does
	Frame3D.getInstance().update3D(bodyman.startTime + bodyman.currentStep * (1.0f / bodyman.animationSpeed));
	try{
		// Finish any pending off-screen render before starting this one.
		if(canvas3D.isRendererRunning()) canvas3D.waitForOffScreenRendering();
		canvas3D.renderOffScreenBuffer();
		canvas3D.waitForOffScreenRendering();
		}
	catch(Exception ex){
		// Any failure here is rethrown as RestrictedAccessException, and the original cause is
		// dropped.
		throw new RestrictedAccessException();
		}

	return canvas3D.getOffScreenBuffer().getImage();
	}


public int getWidth(){return width;}
public int getHeight(){return height;}
public void setHeight(int height){ this.height = height; }
public void setWidth(int width){ this.width = width; }
public boolean isRemained(){return remained;}
public void setRemained(boolean remained){ this.remained = remained; }
public void next(){remained = bodyman.next();}
public void setBodyman(BodyTrajManipulatePanel bodyman){ this.bodyman = bodyman; }
}
