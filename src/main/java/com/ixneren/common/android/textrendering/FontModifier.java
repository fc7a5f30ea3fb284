package com.ixneren.common.android.textrendering;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.HandledExceptionLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Modifiers for fonts.
 */

public enum FontModifier implements Proguard.Keep {
	REGULAR("REGULAR", false, false), 
	BOLD("BOLD", true, false),
	ITALIC("ITALIC", false, true), 
	BOLD_ITALIC("BOLD_ITALIC", true, true);

	/**
	 * Stable ids match the constant names, so stored strings map back even if the constants are
	 * reordered.
	 */
	private static Map<String, FontModifier> valuesByStableId;
    static {
    	FontModifier[] values = values();
    	valuesByStableId = new HashMap<String, FontModifier>(values.length);
    	for (FontModifier fm : values) {
    		valuesByStableId.put(fm.stableId, fm);
    	}
    }
    /**
     * Returns a desired font modifier, given its stable Id
     * @param stableId The stable Id
     * @return The respective font modifier
     */
    public static FontModifier fromStableId(String stableId) {
    	FontModifier result = REGULAR;
    	if (stableId != null) {
    		result = valuesByStableId.get(stableId);
    		if (result == null) {
    			result = REGULAR;
                HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException("Bad font modifier [" + stableId + "] in test spec"));
    		}
    	}
    	return result;
    }

    /**
     * Both flags give BOLD_ITALIC; neither gives REGULAR.
     */
    public static FontModifier getFontModifier(boolean isBold, boolean isItalic) {
        if (isBold && isItalic) {
            return FontModifier.BOLD_ITALIC;
        }
        
        if (isBold) {
            return FontModifier.BOLD;
        }
        
        if (isItalic) {
            return FontModifier.ITALIC;
        }
        
        return FontModifier.REGULAR;
        
    }
    private String stableId;
    private boolean isBold;
    private boolean isItalic;
    private FontModifier(String stableId, boolean isBold, boolean isItalic) {
    	this.stableId = stableId;
        this.isBold = isBold;
        this.isItalic = isItalic;
    }
    /**
     * Retrieves the stable id
     * @return The stable id
     */
    public String getStableId() {
    	return stableId;
    }
    /**
     * Returns whether this FontModifier includes the bold modifier
     * @return <b>true</b> if this FontModifier includes the bold modifier, <b>false</b> otherwise
     */
    public boolean isBold() {
        return isBold;
    }
    /**
     * Returns whether this FontModifier includes the italic modifier
     * @return <b>true</b> if this FontModifier includes the italic modifier, <b>false</b> otherwise
     */
    public boolean isItalic() {
        return isItalic;
    }
}
