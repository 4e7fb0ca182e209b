/*
 * Holds an AWT Image paired with a double time value, as a mutable pair with plain getters and
 * setters.
 */
package lorvovik.movie;

import java.awt.Image;

public class ImageKeyFrame
{

		Image image;
		double time;

		/**
		 * Stores both arguments exactly as given, with no checks, so a null image or a negative
		 * time is accepted.
		 */
		public ImageKeyFrame(Image image, double time)
		{
			super();
			this.image = image;
			this.time = time;
		}

		public Image getImage()
		{
			return image;
		}

		public double getTime()
		{
			return time;
		}

		public void setImage(Image image)
		{
			this.image = image;
		}

		public void setTime(double d)
		{
			time = d;
		}

}
