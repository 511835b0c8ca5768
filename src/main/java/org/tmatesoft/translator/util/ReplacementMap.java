/*
 * Maps regex patterns for ${programName}, ${programFullName} and ${programHost} to ProductInfo's
 * name, readable name and host.
 */
package org.tmatesoft.translator.util;

import java.util.HashMap;

final class ReplacementMap extends HashMap {
    
    ReplacementMap() {
        put("\\$\\{programName\\}", ProductInfo.getInstance().getName());
        put("\\$\\{programFullName\\}", ProductInfo.getInstance().getReadableName());
        put("\\$\\{programHost\\}", ProductInfo.getInstance().getHost());
    }
    
}
