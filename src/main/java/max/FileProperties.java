package max;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class does reading properties from a file.
 *
 */
public final class FileProperties
{
        /**
         *
         * @param fileName       properties file name,as "temp.properties"
         * @exception            If File Read error,throw Exception.
         * @return Hashtable     return to Properties Hashtable.
         */
        static public Hashtable getProperties(String fileName)
                throws FilePropertiesException
        {
                Properties properties = new Properties();
                try {
                        properties.load(new FileInputStream(new File(fileName)) );
                }
                catch ( Exception e )  {
                        throw new FilePropertiesException(e.getMessage());
                }
                return  properties;
        }
}
