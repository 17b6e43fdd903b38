/*
 * Converts untyped values by their exact runtime type. It falls back to 0, false, an empty string
 * or null instead of casting across types or parsing.
 */
package org.garnevio.android.utils;

import java.util.Properties;

/**
 * A utility class for safely convert types 
 */
public class ValueConverter {
	/**
	 * Only an Integer counts, so a Long 5 or the String "5" both give 0.
	 */
	public static int getInt(Object anObject){
	    if(anObject instanceof Integer){
	      return (Integer)anObject;
	    }
	    return 0;
  	}
  	public static Properties getProperties(Object anObject){
  		if(anObject != null && anObject instanceof Properties){
  			return (Properties)anObject;
  		}
  		return null;
  	}
  	/**
  	 * Any non-null value becomes its usual text form; for example, Double 1.0 gives "1.0". Null
  	 * gives the empty string.
  	 */
  	public static String getString(Object anObject){
	    if(anObject != null){
	      if(anObject instanceof String){
	        return anObject.toString();
	      }else if(anObject instanceof Integer){
	        return ((Integer)anObject).intValue() + "";
	      }else if( anObject instanceof Long){
	        return ((Long)anObject).longValue() + "";
	      }else if(anObject instanceof Double){
	        return ((Double)anObject).doubleValue() + "";
	      }else if(anObject instanceof Float){
	        return ((Float)anObject).floatValue() + "";
	      }else if(anObject instanceof Short){
	        return ((Short)anObject).shortValue() + "";
	      }else if(anObject instanceof Byte){
	        return ((Byte)anObject).byteValue() + "";
	      }else if(anObject instanceof Boolean){
	        return anObject.toString();
	      }else if(anObject instanceof Character){
	        return anObject.toString();
	      }
	      return anObject.toString();
	    }
	    return "";
  	}
  	/**
  	 * Only a Long counts, so an Integer 7 gives 0.
  	 */
  	public static long getLong(Object anObject){
	    if(anObject instanceof Long){
	      return (Long)anObject;
	    }
	    return 0;
  	}
  	public static double getDouble(Object anObject){
	    if(anObject instanceof Double){
	      return (Double)anObject;
	    }
	    // The long literal 0L widens to 0.0.
	    return 0L;
  	}
  	public static boolean getBoolean(Object anObject){
	    if(anObject instanceof Boolean){
	      return (Boolean)anObject;
	    }
	    return false;
	}
}
