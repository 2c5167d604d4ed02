/*
 * Holds six integer fields that describe an application's context: its unique id, application and
 * content categories with their trust levels, and the content rules followed. The fields are
 * public and not final, so they can change after construction. toString lists them in hex.
 */
package unnamed;

public class VncContextInformation {
    public int applicationUniqueId;
    public int applicationCategoryTrustLevel;
    public int contentCategoryTrustLevel;
    public int applicationCategory;
    public int contentCategory;
    public int contentRulesFollowed;


    /**
     * Stores each value exactly as given, with no checks on range or consistency.
     */
    public VncContextInformation(int applicationUniqueId,
        int applicationCategoryTrustLevel, int contentCategoryTrustLevel,
        int applicationCategory, int contentCategory, int contentRulesFollowed) {
        super();
        this.applicationUniqueId = applicationUniqueId;
        this.applicationCategoryTrustLevel = applicationCategoryTrustLevel;
        this.contentCategoryTrustLevel = contentCategoryTrustLevel;
        this.applicationCategory = applicationCategory;
        this.contentCategory = contentCategory;
        this.contentRulesFollowed = contentRulesFollowed;
    }

    public int getApplicationCategory() {
        return applicationCategory;
    }

    public int getApplicationCategoryTrustLevel() {
        return applicationCategoryTrustLevel;
    }

    public int getApplicationUniqueId() {
        return applicationUniqueId;
    }

    public int getContentCategory() {
        return contentCategory;
    }

    public int getContentCategoryTrustLevel() {
        return contentCategoryTrustLevel;
    }

    public int getContentRulesFollowed() {
        return contentRulesFollowed;
    }
    
    @Override
    public String toString() {
    	
    	// Builds one line per field; the last line has no trailing newline.
    	StringBuffer buf = new StringBuffer();
    	buf.append("VNCContextInformation\n");
    	// toHexString pads nothing and prints negatives in two's complement. For example, 10 gives
    	// "0xa" and -1 gives "0xffffffff".
    	buf.append("    - applicationUniqueId           = 0x" + Integer.toHexString(applicationUniqueId) + "\n");
    	buf.append("    - applicationCategoryTrustLevel = 0x" + Integer.toHexString(applicationCategoryTrustLevel) + "\n");
    	buf.append("    - contentCategoryTrustLevel     = 0x" + Integer.toHexString(contentCategoryTrustLevel) + "\n");
    	buf.append("    - applicationCategory           = 0x" + Integer.toHexString(applicationCategory) + "\n");
    	buf.append("    - contentCategory               = 0x" + Integer.toHexString(contentCategory) + "\n");
    	buf.append("    - contentRulesFollowed          = 0x" + Integer.toHexString(contentRulesFollowed));
    
    	return buf.toString();
    }

}
