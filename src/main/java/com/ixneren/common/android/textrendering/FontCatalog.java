/*
 * Keeps a catalog that maps font names to typefaces, drawing on the platform's built-in faces,
 * maps supplied through registerFont and .ttf files scanned from a directory. Every lookup goes
 * through findTypefaces, which checks these sources in a fixed order: built-in names first, then
 * registered maps, then scanned paths. getTypeface then narrows the resulting modifier map to a
 * single Typeface, with fallbacks. The shared maps are read and written while holding a lock on
 * the catalog. fontNames keeps the built-in names first and inserts each later name directly after
 * them.
 */
package com.ixneren.common.android.textrendering;

import android.graphics.Typeface;

import com.ixneren.common.Benchmark;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A singleton that holds a catalog of all known fonts.
 */
public class FontCatalog {
	private static final String logTag = "FontCatalog";
	/**
	 * A fixed locale keeps the lowercased enum names stable; under a Turkish locale, "SERIF" would
	 * not lowercase to "serif", and the built-in names would no longer match.
	 */
	private static final Locale locale = Locale.ENGLISH;

	private static FontCatalog instance;

	/**
	 * The types of fonts that are built into Android
	 */
	enum DefaultFontType {
		DEFAULT, 
		MONOSPACE, 
		SANS_SERIF, 
		SERIF
	}

    /**
     * Its size, four, is also the insertion index that places every added name directly after the
     * built-ins in fontNames.
     */
    private Map<String, DefaultFontType> fontTypes = new HashMap<String, DefaultFontType>();
    /**
     * Maps a font name to a .ttf path found by loadFontsFromDir; a Typeface is created from this
     * path on each lookup.
     */
    private Map<String, String> fontPaths = new HashMap<String, String>();
    private Map<String, Map<FontModifier, Typeface>> cachedTypefaces = new HashMap<String, Map<FontModifier, Typeface>>();
    private List<String> fontNames = new ArrayList<String>();
    
    /**
     * Only the default family has a BOLD entry, so for monospace, serif and sans serif,
     * getTypeface falls back to the regular face for every modifier.
     */
    private static Map<FontModifier, Typeface> defaultTypefaces = new HashMap<FontModifier, Typeface>(2);
    private static Map<FontModifier, Typeface> monospaceTypefaces = new HashMap<FontModifier, Typeface>(1);
    private static Map<FontModifier, Typeface> serifTypefaces = new HashMap<FontModifier, Typeface>(1);
    private static Map<FontModifier, Typeface> sansSerifTypefaces = new HashMap<FontModifier, Typeface>(1);

    
    static {    		
    	FontModifier regular = FontModifier.REGULAR;
    	defaultTypefaces.put(regular, Typeface.DEFAULT);
    	defaultTypefaces.put(FontModifier.BOLD, Typeface.DEFAULT_BOLD);
    	monospaceTypefaces.put(regular, Typeface.MONOSPACE);
    	serifTypefaces.put(regular, Typeface.SERIF);
    	sansSerifTypefaces.put(regular, Typeface.SANS_SERIF);
    }
    
	/**
	 * In the paths shown, this never returns null: unknown names and files that fail to load both
	 * fall back to defaultTypefaces.
	 */
	private Map<FontModifier, Typeface> findTypefaces(String fontName) {
    	synchronized(this) {
	        DefaultFontType fontType = fontTypes.get(fontName);
	        if (fontType != null) {
	        	switch (fontType) {
	        		case DEFAULT:
	        			return defaultTypefaces;
	        		case MONOSPACE:
	        			return monospaceTypefaces;
	        		case SANS_SERIF:
	        			return sansSerifTypefaces;
	        		case SERIF:
	        			return serifTypefaces;
	        		default:
	        			break;
	        	}
	        }

        	Map<FontModifier, Typeface> typefaces = cachedTypefaces.get(fontName);
            if (typefaces != null) {
                new StringBuilder().append(fontName).append(" found in cached typefaces");
                return typefaces;
            }

            // A scanned file yields a map with a single REGULAR face, built again on every call
            // because the result is not stored.
            String fontPath = fontPaths.get(fontName);
            if (fontPath != null) {
                try {

                    Map<FontModifier, Typeface> fontTypefaces = new HashMap<FontModifier, Typeface>(1);
                    fontTypefaces.put(FontModifier.REGULAR, Typeface.createFromFile(fontPath));
                    return fontTypefaces;
                } catch(Throwable t) {
                    HandledExceptionLoggerFactory.getLogger().logMessage("Failed font path: " + fontPath);
                    HandledExceptionLoggerFactory.getLogger().logException(t);
                    return defaultTypefaces;
                }
            }

	        // This name is checked only after all catalog sources, and its REGULAR entry is the
	        // bold default face, so a request for REGULAR still returns bold text.
	        if ("default bold".equals(fontName)) {
	        	Map<FontModifier, Typeface> fontTypefaces = new HashMap<FontModifier, Typeface>(1);
	        	fontTypefaces.put(FontModifier.REGULAR, Typeface.DEFAULT_BOLD);
	        	return fontTypefaces;
	        }
            Log.logWarning(logTag, "Could not find font by name: " + fontName + " returning default");
	        return defaultTypefaces;
    	}
    }
	
	/**
	 * For example, SANS_SERIF becomes "sans serif", the form in which the built-ins are stored and
	 * listed.
	 */
	private static String getTypeName(DefaultFontType fontType) {
		return fontType.name().toLowerCase(locale).replace('_', ' ');
	}
	/**
	 * Retrieves the global FontCatalog
	 * 
	 * @return The global FontCatalog
	 */
	public static synchronized FontCatalog getInstance() {
		if (instance == null) {
			instance = new FontCatalog();
		}
		return instance;
	}
	
	private FontCatalog() {
    	registerDefaultFonts();
	}
    
    private void registerDefaultFonts() {
    	synchronized(this) {
            for (DefaultFontType fontType : DefaultFontType.values()) {
                String typeName = getTypeName(fontType);
                fontTypes.put(typeName, fontType);
                fontNames.add(typeName);
            }
    	}
    }

    private void scanFontFiles(String[] files, String dirPath, Map<String, String> fonts) {
    	synchronized(this) {
	        for (String file : files) {
	            // Because the name is lowercased first, the suffix test ignores case; the trailing
	            // ".ttf" is also stripped without regard to case.
	            if (file.toLowerCase(locale).endsWith("ttf")) {
	                // Example: "Open-Sans.ttf" becomes "Open Sans". The extension is removed in
	                // any case.
	                String fontName = file.replace('-', ' ').replaceAll("(?i)\\.ttf$", "");
	                if (dirPath != null) {
	                    file = FileUtil.joinPaths(dirPath, file);
	                }
        		    // A repeated name overwrites the stored path but is not listed again. A new
        		    // name goes in at index 4, so the newest font sits right after the built-ins
        		    // and earlier additions shift down one place.
        		    String previous = fonts.put(fontName, file);
        		    if (previous == null) {
        		        fontNames.add(fontTypes.size(), fontName);
        		    }
	            }
	        }       
    	}
	}


    /**
     * Retrieves the default font name
     * @return The name of the default font
     */
    public String getDefaultFontName() {
        return FontCatalog.getTypeName(DefaultFontType.DEFAULT);
    }
    
    /**
     * Retrieves the serif font name
     * @return The name of the serif font
     */
    public String getSerifFontName() {
        return FontCatalog.getTypeName(DefaultFontType.SERIF);
    }
    
    /**
     * Example: "serif" with BOLD finds only REGULAR and returns Typeface.SERIF. "default" with
     * BOLD_ITALIC has no exact entry, so it tries BOLD first and returns Typeface.DEFAULT_BOLD;
     * ITALIC is tried only when BOLD is absent.
     */
    public Typeface getTypeface(String fontName, FontModifier fontModifier) {
    	synchronized (this) {
	        Map<FontModifier, Typeface> typefaces = findTypefaces(fontName);
	        if (typefaces != null) {
	        	Typeface candidate = typefaces.get(fontModifier);
	        	if (candidate == null) {
	        		if (fontModifier == FontModifier.BOLD_ITALIC) {
		        		candidate =  typefaces.get(FontModifier.BOLD);
		        		if (candidate == null) {
		            		candidate = typefaces.get(FontModifier.ITALIC);
		            	}
	        		}
	        		if (candidate == null) {
	            		candidate = typefaces.get(FontModifier.REGULAR);
	        		}
	        	}
	        	return candidate;
	        }
    	}
        return null;
    }
    
    /**
     * Retrieves a list of all known font names
     * @return The list of font names
     */
    public List<String> getFontNames() {
    	synchronized (this) {
    		// The internal list itself is returned, so later additions appear in it, and any edit
    		// by a caller changes the catalog's own list.
    		return fontNames;
    	}
    }
    
    /**
     * Returns true only for an exact key, with no fallback; an unknown name resolves to the
     * default family, which reports REGULAR and BOLD.
     */
    public boolean hasModifier(String fontName, FontModifier fontModifier) {
    	synchronized (this) {
	        Map<FontModifier, Typeface> typefaces = findTypefaces(fontName);
	        if (typefaces != null) {
	        	return typefaces.containsKey(fontModifier);
	        }
	        Log.assertFailed("Asked about modifiers for a non registered font: " + fontName);
    	}
        return false;
    }

    /**
     * Loads fonts from a directory in the file system
     * @param fontsDirName The path to the directory containing the fonts
     */
    public void loadFontsFromDir(String fontsDirName) {
        new StringBuilder().append("Loading fonts from dir: ").append(fontsDirName);
        Benchmark b = Benchmark.start("loading fonts");
        File dir = new File(fontsDirName);
        // File.list returns null when the path is not a readable directory, so nothing is added.
        String[] files = dir.list();
        if (files == null) {
            new StringBuilder().append("Fonts dir does not exist: ").append(fontsDirName);
            return;
        }
        scanFontFiles(files, fontsDirName, fontPaths);
        b.stop().toString();
    }
    
    /**
     * Adds a new font to the font catalog
     * @param name The name of the font
     * @param typefaces The typefaces
     */
    public void registerFont(String name, Map<FontModifier, Typeface> typefaces) {
    	synchronized (this) {
	        // The name is listed only once, while the map entry is replaced.
	        if (!fontNames.contains(name)) {
	            // The check is against fontNames, so a name that is already listed is not listed
	            // twice. For a built-in name, the stored map is shadowed, because findTypefaces
	            // checks fontTypes first.
	            fontNames.add(fontTypes.size(), name);
	        }
	        cachedTypefaces.put(name, typefaces);
    	}
    }
}
