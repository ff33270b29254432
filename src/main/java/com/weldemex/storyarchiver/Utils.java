package com.weldemex.storyarchiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 *  A class for miscellaneous utilities used by StoryArchiver.
 *  
 */
public class Utils {
    
    private static Properties props = null;
    
    
    /**
     *  Returns an <code>HttpUrlConnection</code> object for the URL specified as a String.
     *  It will still need to be downloaded by <code>downloadFromHttpConnection</code>.
     *  
     *  @param url  The URL for which to return the connection.
     *  @throws IOException if an error occurs!
     *  
     *  @return An open HTTP connection for URL <code>url</code>
     */
    public static HttpURLConnection getHttpConnection(String url) throws IOException {
        URL theUrl = new URL(url);
        // The cast holds for http and https URLs. Any other scheme makes it fail with
        // ClassCastException.
        HttpURLConnection conn = (HttpURLConnection) theUrl.openConnection();
        conn.connect();
        return conn;
    }
    
    /**
     *  Downloads a page using an HttpUrlConnection (returned with a call to <code>getHttpConnection</code>)
     *  and stores it at path <code>fileName</code>
     *  
     *  @param conn     The connection returned by a call to <code>getHttpConnection</code> 
     *  @param fileName The name of the file to store the downloaded page in.
     */
    public static void downloadFromHttpConnection(HttpURLConnection conn, String fileName) throws IOException {
        
        File file = new File(fileName);
        // The streams and the connection are closed even when a read or write fails.
        try (InputStream is = conn.getInputStream();
             BufferedInputStream reader = new BufferedInputStream(is);
             FileOutputStream fos = new FileOutputStream(file)) {
        
            int bytesDownloaded = 0;
            byte[] buffer = new byte[1024];
        
            while(true) {
                int bytesRead = reader.read(buffer);
                // read returns -1 only at end of stream. It may also return fewer bytes than the
                // buffer holds.
                if(bytesRead <= -1) {
                    break;
                }
                // Only bytesRead bytes are written, since the last chunk is usually partial.
                fos.write(buffer, 0, bytesRead);
                bytesDownloaded += bytesRead;
            }
        } finally {
            conn.disconnect();
        }
        
    }
    
    /**
     *  Returns the website part of a full URL.
     *  
     *  Output is expected in the form of either www.site.example or board.host.example
     *  
     *  Untested with sites using username:password@host
     *  For getting website including 2nd tier domains, see #getWebsiteGrouped
     *  
     *  @param fullURL The URL of which to return the website component.
     *  @return The website component of <code>fullURL</code>
     */
    public static String getWebsite(String fullURL) {
        // If "://" is missing, the search below starts at index 2. The result is still rejected by
        // the check that follows.
        int colonSlashSlash = fullURL.indexOf("://");
        int nextSlash = fullURL.indexOf("/", colonSlashSlash + 3);
        
        if(colonSlashSlash == -1 || nextSlash == -1) {
            //Invalid URL
            return "";
        }
        
        String website = fullURL.substring(colonSlashSlash + 3, nextSlash); 
        
        return website;
    }
    
    /**
     *  Returns the website part of a full URL, keeping only the last two labels of the host,
     *  so www.* and other subdomains are grouped under their second-level domain.
     * 
     *  See also #getWebsite()    
     * @param fullURL The URL of which to return the grouped website component.
     * @return The last two labels of the host, or "invalid URL" if no host could be found
     */
    public static String getWebsiteGrouped(String fullURL) {
        int colonSlashSlash = fullURL.indexOf("://");
        int nextSlash = fullURL.indexOf("/", colonSlashSlash + 3);
        
        if(colonSlashSlash == -1 || nextSlash == -1) {
            //Invalid URL
            return "invalid URL";
        }
        
        //www.site.example ==> "site.example"
        //board.host.example ==> "host.example"
        String fullDomain = fullURL.substring(colonSlashSlash + 3, nextSlash);
        // split takes a regular expression, so the dot must be escaped. A bare "." would match
        // every character and leave an empty array.
        String[] domainSplit = fullDomain.split("\\.");
        String retVal = "";
        // Starts two labels from the end. Math.max keeps a one-label host such as "localhost"
        // whole instead of indexing below zero. Example: "board.host.example" splits into 3
        // labels, i starts at 1, giving "host.example".
        for(int i = Math.max(0, domainSplit.length - 2);i < domainSplit.length; i++){
            retVal += domainSplit[i];
            // The dot goes between labels only, never after the last.
            if(i < domainSplit.length - 1){
                retVal += ".";
            }
        }
        return retVal;
    }
    
    /**
     *  Called by getProperty and setProperty to ensure props have been loaded.
     */
    public static void initProperties(){
        // Settings are loaded once, and every later call reuses the same object. A missing or
        // unreadable file leaves it empty, so getProperty then returns null for every key.
        if(props == null) {
            props = new Properties();
            
            File propsFile = new File(System.getProperty("user.home")+File.separator+"storyArchiver.props");
            if(propsFile.exists()){
                try (FileInputStream propsIn = new FileInputStream(propsFile)) {
                    props.load(propsIn);
                } catch (IOException e) {
                    // unreadable settings are ignored; defaults stay empty
                }
            }
        }
    }
    
    
    /**
     *  Returns a property from storyArchiver.props
     *  @param key  The property whose value to return.
     *  @return     The property's value in string form.
     */
    public static String getProperty(String key) {
        initProperties();
        return props.getProperty(key);
    }
    
    
    /**
     *  Sets property <code>key</code> to value <code>value</code> in story archiver storage.
     *  <code>setProperty</code> doesn't keep previous values. The settings file is only
     *  rewritten when the value actually changes.
     *  
     *  @param key      The property to be set.
     *  @param value    The value to be set for property <code>key</code>
     */
    public static void setProperty(String key, String value) {
        initProperties();
        
        // oldVal is checked for null before equals, because a key that was never set has no
        // previous value.
        String oldVal = props.getProperty(key);
        if(oldVal == null || !oldVal.equals(value)){
            props.setProperty(key, value);
            
            File propsFile = new File(System.getProperty("user.home")+File.separator+"storyArchiver.props");
            
            try{
                // The whole settings set is written back, replacing the file, not just the changed
                // key.
                FileOutputStream propsOut = new FileOutputStream(propsFile);
                props.store(propsOut, "User settings maintained by Weldemex StoryArchiver");
                propsOut.close();
            } catch (IOException e) {
                // failure to save settings is ignored
            }
        }
        
        
    }
    
    
    /**
     *  Removes special (or proscribed) characters from <code>string</code>. 
     *  Modification is done by replacing the special/proscribed character with an underscore (_).
     *  
     *  Characters that are sanitized:
     *  <ul>
     *  <li>"
     *  <li>/
     *  <li>\
     *  <li>:
     *  <li>*
     *  <li>?
     *  <li>&lt;
     *  <li>&gt;
     *  <li>|
     *  </ul>
     *  @param string  A <code>String</code> to be sanitized.
     *  
     *  @return the sanitized <code>string</code>, or <code>string</code> itself if nothing needed replacing
     */
    public static String sanitizeString(String string) {
        boolean foundSome = false;
        // toCharArray works on a copy, so the caller's string is left unchanged. Example: "a/b:c"
        // becomes "a_b_c".
        char[] toScan = string.toCharArray();
        for(int i = 0; i < toScan.length; i++) {
            switch(toScan[i]) {
                case '/':
                case '\\':
                case ':':
                case '"':
                case '*':
                case '?':
                case '<':
                case '>':
                case '|':
                    toScan[i] = '_';
                    foundSome = true;
                    break;
            }
        }
        if(foundSome) {
            return new String(toScan);
        }
        // Returns the same instance when nothing was replaced, avoiding a new string.
        return string;
    }
    

}
