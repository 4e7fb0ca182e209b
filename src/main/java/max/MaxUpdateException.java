/*
 * Update failure signal whose toString returns value itself, null for the no-argument form.
 */
package max;

//	MaxUpdateException Class
public class MaxUpdateException extends MaxException 
{
	String value;
	public MaxUpdateException() {}
	public MaxUpdateException(String v) {value=v;}
	public String toString(){return value;}
}
