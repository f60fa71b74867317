/*
 * Base for response payload classes; its toString returns null, so subclasses override it.
 */
package com.torsazo.appstore.client2.api.model.outputdata;

public class BaseOutputData {
	
  
	@Override
	public String toString() {
		return null;
	}

}
