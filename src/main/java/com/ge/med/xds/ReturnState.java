/*
 * Holds a result code and message and converts them to and from JSON through one shared Jackson
 * ObjectMapper. Jackson uses the no-argument constructor and setters to rebuild an instance. The
 * two-argument constructor requires a code with text, while the setters do not check.
 */
package com.ge.med.xds;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.util.Assert;

public class ReturnState {

	public static final String SUCCESS = "SUCCESS";
	public static final String ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";
	public static final String ERROR_NETWORK = "ERROR_NETWORK";
	public static final String ERROR_INTERNAL = "ERROR_INTERNAL";
	public static final String DOCUMENTENTRYUUID = "DOCUMENT_ENTRY_UUID";
	
	private static ObjectMapper mapper = new ObjectMapper();
	
	private String code;

	private String message;

	public ReturnState() {
	}
	
	public ReturnState(String code, String message) {
		Assert.hasText(code, "code must not be null or blank.");
		this.code = code;
		this.message = message;
	}
	
	/**
	 * A null or blank string fails Spring's Assert with IllegalArgumentException before parsing;
	 * malformed JSON surfaces as IOException.
	 */
	public static ReturnState fromJsonString(String jsonStr) throws IOException {
		Assert.hasText(jsonStr, "jsonStr must not be null or blank.");
		return mapper.readValue(jsonStr, ReturnState.class);
	}
	
	public String toJsonString() throws IOException {
		return mapper.writeValueAsString(this);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
