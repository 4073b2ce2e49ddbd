package com.sap.xsa.core.instancemanager.client;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Both fields are public and start as null, meaning "not set". Both setters return this for
 * chaining, and withBindingParameters stores the given map reference itself.
 */
public class RebindOptions {
	
	public Map<String, Object> binding_parameters = null;
	public LocalDateTime deletion_time = null;	
		
	/**
	 * This function retrieves Binding parameters defined for a service instance entry
	 * @return Map<String,Object> parameters
	 */
	public Map<String, Object> getBindingParameters() {
		return binding_parameters;
	}

	public RebindOptions withBindingParameters(Map<String, Object> binding_parameters) {
		this.binding_parameters = binding_parameters;
		return this;
	}
	
	/**
	 * This function retrieves rebind deletion timer defined for a service instance entry
	 * @return LocalDateTime object
	 */
	public LocalDateTime getDeletionTime() {
		return deletion_time;
	}
	
	public RebindOptions setDeletionTime(LocalDateTime deletion_time) {
		this.deletion_time = deletion_time;
		return this;
	}
	
}
