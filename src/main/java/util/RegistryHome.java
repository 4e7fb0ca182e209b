/*
 * Looks up the "home" string under a given key in HKEY_LOCAL_MACHINE through RegistryManager.
 * getHomeDir returns null when the key or value is missing or any call throws, so callers need
 * only test for null.
 */
package util;

public class RegistryHome {
    private RegistryManager rm_;
    private final String InstallHomeKey = "home";
    
    public RegistryHome (String key) {
        rm_ =  new RegistryManager(RegistryManager.HKEY_LOCAL_MACHINE, key);
        
    }
    public String getHomeDir () {
        try {
            if (rm_.existKey()) {
                if (rm_.existValue(InstallHomeKey)) {
                    return rm_.getStringValue(InstallHomeKey);    
                }
                return null;      
            } 
            return null;  
            
        } catch (Exception e) {
            return null;
        }
        
    }
}
