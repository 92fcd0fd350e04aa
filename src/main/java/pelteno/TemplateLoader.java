package pelteno;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Base class for velocity template loading and rendering.
 *
 * Minor/major groups:
 *   TMD - Template loading and rendering
 *
 */
public abstract class TemplateLoader extends RecordParser
{
    // Timestamp format used when rendering dates
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    // How often we want to reload template (in milliseconds)
    public final static long TIMEOUT_MS = 300000;

    // Template map, replaced whole on each load
    protected volatile HashMap templates = null;

    // Load_time
    protected long loadTime = 0;
    
    // Get template directory
    public String getTemplateDir() 
    {
        return "templates";
    }
    
    // Get template extension
    public String getTemplateExtension() 
    {
        return ".t";
    }
    
    /**
     * Initialize by loading all templates. Refresh after excess threshold.
     *
     */
    public synchronized void init()
    {
        // If templates is uninitialized or refresh time has passed, then reload
        if (templates == null || System.currentTimeMillis() > loadTime+TIMEOUT_MS)
        {
            // Reload only when the map is unset or older than TIMEOUT_MS (300000 ms, five
            // minutes). loadTime is stamped after the load finishes, so the window starts then.
            // init is synchronized, so only one thread reloads at a time.
            loadTemplates();
            loadTime = System.currentTimeMillis();
            Log.debugLog("COM", "TMD071", "Reloaded templates");
        }
    }
    
    /**
     * To be implemented by subclass. Return a string identifying the subdirectory
     * beneath the template directory where all templates for the subclass can be found.
     *
     */
    public abstract String getSubdirectory();
    
    // Load templates from disk files.  
    protected void loadTemplates()
    {
        // A fresh map is built on each load and put in place once filled, so templates removed
        // from disk disappear after the next reload and a render never sees a map being filled.
        HashMap map = new HashMap();
        
        String templateDir = getTemplateDir() + "/" + getSubdirectory();
        // File.list returns null when the directory is missing or unreadable. The loop condition
        // then leaves the map empty, and every render returns null.
        String[] files = new File(templateDir).list();
        for (int i=0; files != null && i<files.length; i++)
        {
            String name = files[i];
            // The key is the file name without the extension, e.g. "orders.t" becomes "orders".
            if (name.endsWith(getTemplateExtension()))
            {   
                try
                {
                    // Lines are rejoined with '\n' whatever the file's line endings were, and the
                    // last line always gets a trailing newline.
                    BufferedReader reader = new BufferedReader(new FileReader(templateDir+"/"+name));
                    StringBuffer template = new StringBuffer();
                    String line;
                    while ((line=reader.readLine()) != null)
                    {
                        template.append(line);
                        template.append('\n');
                    }
                    reader.close(); 
                    map.put(name.substring(0,name.length()-getTemplateExtension().length()), template.toString());
                }
                catch (Exception e)
                {
                    // A file that fails to read is logged and skipped; the other templates still
                    // load.
                    Log.log(0,"Error(TDR106): "+e);
                }
            }
        }
        templates = map;
    }

    /**
     * Perform a template rendering. Return a string of converted output or null and log any failure.
     *
     */
    protected String render(String templateName, LinkedHashMap root)
    {
        // Initialize base class
        init();
        
        // Save ts format
        SimpleDateFormat sd = new SimpleDateFormat(DATE_FORMAT);

        // Get the named template
        String text = (String) templates.get(templateName);
        // An unknown template name returns null before any Velocity work is done.
        if (text == null)
        {
            return null;
        }
        
        // Declare velocity engine and load classpath resource loader
        VelocityEngine ve = new VelocityEngine();
        // The template text is passed straight to evaluate below. The classpath loader only serves
        // resources that the template itself names.
        ve.setProperty("resource.loader","classpath");
        ve.setProperty("classpath.resource.loader.class",ClasspathResourceLoader.class.getName());
        ve.init();
        
        // Declare template context (ie, variable map)
        VelocityContext context = new VelocityContext();
        // A reference left unset (not a quiet one, nor $ALL) renders between NUL marks, which no
        // value in JSON output holds, so the cleanup below rewrites only those and leaves a value
        // holding a '$' as it is.
        EventCartridge cartridge = new EventCartridge();
        cartridge.addReferenceInsertionEventHandler((c, ref, value) -> value != null || ref.startsWith("$!") || ref.equals("$ALL") ? value : "\0"+ref+"\0");
        cartridge.attachToContext(context);
        Iterator iter = root.keySet().iterator();
        while (iter.hasNext())
        {
            // Keys must be Strings; any other key type throws ClassCastException.
            String key = (String) iter.next();
            
            Object value = root.get(key);
            
            // Format timestamp
            if (value instanceof Date)
                value = sd.format((Date) value); 
            
            context.put(key, value);
        }

        // Apply template
        StringWriter sw = new StringWriter();
        ve.evaluate(context,sw,"Template",text);
        
        // Now complete output
        String output = sw.toString();
        
        // If we have an $ALL pattern, then replace with the root map
        int index;
        // Only the first $ALL is replaced; 4 is the length of "$ALL". With $ALL present, the
        // cleanup in the else branch is skipped and unset references stay as written. Otherwise,
        // unset references are rewritten so the output stays JSON. Quoted "$x" becomes "" before
        // bare $x becomes null; reversing the order would turn "$x" into the string "null".
        if ((index=output.indexOf("$ALL")) != -1)
        {
            String json = toJsonLinkedMap(root);
            output = output.substring(0,index)+json+output.substring(index+4);
            output = output.replaceAll("\0([^\0]*)\0","$1");
        }
        else
        {
            // Replace any unset "$word" items with empty string (that are treated as strings)
            output = output.replaceAll("\"\0[^\0]*\0\"","\"\"");
            
            // Replace any unset $word items with null value (not treated as strings)
            output = output.replaceAll("\0[^\0]*\0","null");
        }
        
        // Parse the rendered template and extract its one body item
        Map result = toMap(output);
        // The rendered output must be a JSON object. If it is not, toMap returns null and so does
        // this.
        if (result == null)
        {
            Log.log(0,"Error(TMD118): Template "+templateName+" does not render a JSON object");
            return null;
        }
        Object obj = result.get("body");
        
        // Return any inner map as json
        if (obj == null)
        {
            // A missing body, or a JSON null body, returns null.
            return null;
        }
        else if (obj instanceof LinkedHashMap)
        {
            // LinkedHashMap extends HashMap, so it must be tested first to keep key order. Lists
            // and scalars fall through to toString rather than JSON.
            return toJsonLinkedMap(obj);
        }
        else if (obj instanceof HashMap)
        {
            return toJsonMap(obj);
        }
        else
            return obj.toString();
    }
    
    /**
     * Return a HashMap from a JSON input string, or null if string is invalid or empty.
     *
     */
    public static HashMap toMap(String json)
    {
        HashMap map = null;
        // A null input gives an empty map, but a parse failure gives null, so callers must handle
        // both.
        if (json == null)
            return new HashMap();
        else
        {         
            try {
                ObjectMapper mapper = new ObjectMapper();
                map = mapper.readValue(json,HashMap.class);
            }
            catch (Exception e) {
                // The offending text is logged only in debug mode.
                if (Log.isDebug()) Log.log(0,"Error(SB108): "+e+" for\n"+json);
                return null;
            }
        }
        return map;
    }
    
    /**
     * Return a List from a JSON input string, or null if string is invalid or empty.
     *
     */
    public static List toList(String json)
    {
        // Same contract as toMap: null input gives an empty list, and a parse failure gives null.
        if (json == null)
            return new ArrayList();
        else
        {
            try {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(json,List.class);
            }
            catch (Exception e) {
                if (Log.isDebug()) Log.log(0,"Error(SB108): "+e+" for\n"+json);
                return null;
            }
        }
    }
    
    /**
     * Return a JSON string from a HashMap using Jackson, or null on failure.
     *
     */
    public static String toJsonMap(Object obj)
    {
        // The cast is outside the try, so a non-HashMap throws ClassCastException instead of
        // returning null. A LinkedHashMap passes, being a subclass.
        HashMap map = (HashMap) obj;
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(map);
        }
        catch (Exception e) {
            if (Log.isDebug()) Log.log(0,"Error(SB135): "+e+" for\n"+map);
            return null;
        }
    }
    
    /**
     * Return a JSON string for any object, or null on failure.
     *
     */
    public static String toJson(Object obj)
    {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(obj);
        }
        catch (Exception e) {
            if (Log.isDebug()) Log.log(0,"Error(SB135): "+e+" for\n"+obj);
            return null;
        }
    }
    
    /**
     * Return a String from a LinkedHashMap using Jackson.
     *
     */
    public static String toJsonLinkedMap(Object obj)
    {
        // The cast is outside the try; a plain HashMap throws ClassCastException here.
        LinkedHashMap map = (LinkedHashMap) obj;
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(map);
        }
        catch (Exception e) {
            if (Log.isDebug()) Log.log(0,"Error(SB135): "+e+" for\n"+map);
            return null;
        }
    }
    
    /**
     * Cast an object to a HashMap, returning an empty map for null.
     *
     */
    public static HashMap asMap(Object obj)
    {
        if (obj == null)
            return new HashMap();
        else try
        {
            // Any non-HashMap value, such as a TreeMap, fails the cast and yields null; only null
            // input yields an empty map.
            return (HashMap) obj;
        }
        catch (Exception e)
        {
            if (Log.isDebug()) Log.log(0,"Error(SB108): "+e+" for\n"+obj);
            return null;
        }
    }

    
}
