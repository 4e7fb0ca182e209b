/*
 * Checked exception with an optional message, passed straight to Exception.
 */
package max;

public class FilePropertiesException extends Exception
{
        public FilePropertiesException()
                { super(); }

        public FilePropertiesException( String msg ) {
                super(msg);
        }
}
