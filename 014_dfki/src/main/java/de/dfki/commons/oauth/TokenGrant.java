package de.dfki.commons.oauth;

import com.google.gson.Gson;

/**
 * Component names are snake_case so Gson writes them unchanged as the JSON keys of a token
 * response.
 */
public record TokenGrant(String token_type, String access_token, long expires_in, String scope) {

	public String toJsonString() {
		return new Gson().toJson(this);
	}
	

	/**
	 * Interface fields are implicitly public static final, so these act as string constants.
	 */
	public static interface GrantType {

		String password = "password";
		String client_credentials = "client_credentials";
		String authorization_code = "authorization_code";

	}

	public static interface Key {

		String access_token = "access_token";
		String expires_in = "expires_in";
		String scope = "scope";

	}
	
	public static interface TokenType {
		
		String BEARER = "Bearer";
		String REFRESH = "Refresh";
		String ID = "ID";
	}

	public static interface Scope {

		String openid = "openid";
		String comem = "comem";
	}
	
	public static interface Claim {

		// Authorized party - the party to which the ID Token was issued
		String AZP="azp";
		
		// Issuer Identifier for the Issuer of the response
		String ISS="iss";

	}
}
