package biz.brarorex.samsung.service;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Interface for the config service, used to read and save settings.
 */ 
public interface ConfigService {

    /**
     * Get settings from the config service.
     * 
     * @return Map of settings.
     * @throws InterruptedException 
     */
    Map<String, String> getSettings() throws InterruptedException;

    /**
     * Set the settings in the config service.
     * 
     * @param map Map of settings.
     * @throws IOException Thrown if there is an io problem.
     */
    void saveSettings(Map<String, String> map) throws IOException;

    /**
     * Write the log buffer to out.
     * 
     * @param out Output stream to which to write log information.
     * @throws IOException
     */
    void writeLog(OutputStream out) throws IOException;
    
}
