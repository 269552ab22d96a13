/*
 * Indexes the element children of one configuration group by child name plus the value of a chosen
 * attribute, for example "item/abc". Children that are not elements, or whose attribute is missing
 * or empty, are skipped. An empty result is logged and returned as null, as is a null group.
 */
package com.galvivan.basecomponents;

import java.util.HashMap;

public class GDConfigurationGroupCache extends HashMap<String,GDXMLDocument.GDXMLElement> {

	private static final long serialVersionUID = 1L;
	
	static public GDConfigurationGroupCache cacheGroup(GDSessionContext aSessionContext,GDXMLDocument.GDXMLElement confGroup,String keyName) {
		
		GDConfigurations configurations = aSessionContext.getConfigurations();
		
		if (confGroup == null) {
			configurations.LogError("GDConfigurationGroupCache: Null conf group.");
			return null;			
		}
		
		GDConfigurationGroupCache aCache = new GDConfigurationGroupCache();

		GDXMLDocument.GDXMLElement xmlNode = confGroup.firstChild();
		
		if(xmlNode == null) {
			aSessionContext.LogDebug("firstChild is null: confGRoup="+confGroup.name()+" keyName="+keyName);
		}
		
		while ( xmlNode != null ) {
			if (xmlNode.isElement())
			{
				GDXMLDocument.GDXMLElement keyConfig = xmlNode;
				String keyValue = keyConfig.attribute(keyName);
							
				
				if ((keyValue != null) && (!keyValue.isEmpty())) {
					// When two children share a name and key value, the later sibling replaces the
					// earlier one.
					aCache.put(keyConfig.name() + "/" + keyValue, keyConfig);
				}
			
			} // if (xmlNode.isElement())
			xmlNode = xmlNode.nextSibling();

		} // while xmlNode != null

		if (aCache.isEmpty()) {
			configurations.LogError("GDConfigurationGroupCache: conf group " + confGroup.name() + " is empty.");
			return null;
		}
		
		configurations.LogDebug("GDConfigurationGroupCache: conf group " + confGroup.name() + " loaded to cache with " + aCache.size() + " values.");
	
		return aCache;
	}
	
}
