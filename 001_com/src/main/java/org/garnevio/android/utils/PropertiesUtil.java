package org.garnevio.android.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class PropertiesUtil {
	/**
	 * Merge two java.util.Properties instance. If pNewProperties is null then return pOldProperties
	 * @param pNewProperties the new properties
	 * @param pOldProperties the old properties
	 * @return pNewProperties if pOldProperties == null or pOldProperties if pNewProperties == null or pNewProperties extended with the key-value pairs of pOldProperties whose keys it does not contain.
	 */
	public static Properties mergeProperties(Properties pNewProperties,
			Properties pOldProperties) {
		if(pNewProperties != null && pOldProperties != null){
			try {
				// propertyNames() also lists old's defaults. containsKey only checks new's own
				// entries, so a key that new has only as a default gets old's value.
				Enumeration<?> lPropertyNames = pOldProperties.propertyNames();
				while(lPropertyNames.hasMoreElements()){
					String lKey = lPropertyNames.nextElement().toString();
					if(!pNewProperties.containsKey(lKey)){
						String lValue = pOldProperties.getProperty(lKey);
						pNewProperties.setProperty(lKey, lValue);
					}
				}
				return pNewProperties;
			} catch (Exception e) {
				// If an exception occurs, the partly merged pNewProperties is still returned.
				e.printStackTrace();
			}
			return pNewProperties;
		}else if(pOldProperties != null){
			return pOldProperties;
		}
		return pNewProperties;
	}
	/**
	 * Builds "key=value" strings, including defaults, in the enumeration order, which is not
	 * defined. Null gives null and empty gives an empty array.
	 */
	public static String[] toStringArray(Properties pNewProperties) {
		List<String> lList = null;
		if(pNewProperties != null ){
			lList = new ArrayList<String>(pNewProperties.size());
			try {
				Enumeration<?> lPropertyNames = pNewProperties.propertyNames();
				while(lPropertyNames.hasMoreElements()){
					String lKey = lPropertyNames.nextElement().toString();
					// A non-String value reads as null here, which gives "key=null".
					String lValue = pNewProperties.getProperty(lKey);
					lList.add(lKey + "=" + lValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lList.toArray(new String[lList.size()]);
		}
		return null;
	}
}
