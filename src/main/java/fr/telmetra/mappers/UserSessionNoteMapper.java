/*
 * OIDC protocol mapper that copies one named user session note into a token claim, by default the
 * iss_fwd note written by ClaimToUserSessionNoteMapper. The note value can optionally be replaced
 * by a name-based UUID. It is then wrapped in a one-element collection and handed to
 * OIDCAttributeMapperHelper, which applies the configured claim name, JSON type and inclusion
 * flags. When the note is missing, no claim is added. Static factories build mapper models
 * preconfigured either for this mapper or for Keycloak's built-in user session note mapper.
 */
package fr.telmetra.mappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.models.UserSessionNoteDescriptor;
import org.keycloak.protocol.ProtocolMapperUtils;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenResponseMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.protocol.oidc.mappers.OIDCIDTokenMapper;
import org.keycloak.protocol.oidc.mappers.TokenIntrospectionTokenMapper;
import org.keycloak.protocol.oidc.mappers.UserInfoTokenMapper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.IDToken;

public class UserSessionNoteMapper extends AbstractOIDCProtocolMapper
		implements OIDCAccessTokenMapper, OIDCIDTokenMapper, OIDCAccessTokenResponseMapper, UserInfoTokenMapper, TokenIntrospectionTokenMapper {

	/**
	 * Filled once in the static block: the note name, then the UUID flag, then the standard claim
	 * options added by OIDCAttributeMapperHelper.
	 */
	private static final List<ProviderConfigProperty> configProperties = new ArrayList<ProviderConfigProperty>();
	private static final Logger LOGGER = Logger.getLogger(UserSessionNoteMapper.class);
	private static final String TO_HASH = "to-hash";

	public static final String PROVIDER_ID = "oidc-kns-userssessionmodel-note-mapper";

	static {
		ProviderConfigProperty property;
		property = new ProviderConfigProperty();
		property.setName(ProtocolMapperUtils.USER_SESSION_NOTE);
		property.setLabel("userSession.modelNote.label");
		property.setHelpText("userSession.modelNote.tooltip");
		property.setType(ProviderConfigProperty.STRING_TYPE);
		// The default note name matches the iss_fwd note set by ClaimToUserSessionNoteMapper.
		property.setDefaultValue("iss_fwd");
		configProperties.add(property);
		
		property = new ProviderConfigProperty();
		property.setName(TO_HASH);
		property.setLabel("Value to UUID");
		property.setHelpText("Convert value to UUID value");
		property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		configProperties.add(property);		
		
		// Passes Keycloak's built-in UserSessionNoteMapper class rather than this one, so the
		// include-in options offered follow that class's mapper interfaces.
		OIDCAttributeMapperHelper.addAttributeConfig(configProperties, org.keycloak.protocol.oidc.mappers.UserSessionNoteMapper.class);
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return configProperties;
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getDisplayType() {
		return "KNS User Session Note";
	}

	@Override
	public String getDisplayCategory() {
		return "Token mapper";
	}

	@Override
	public String getHelpText() {
		return "Map a custom client session note to a token claim.";
	}

	/**
	 * AccessToken extends IDToken, so this override serves access tokens as well as ID tokens.
	 */
	@Override
	protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession, KeycloakSession keycloakSession,
			ClientSessionContext clientSessionCtx) {
		Collection<String> noteValues = getClaim(mappingModel, userSession, clientSessionCtx);
		// A missing note adds no claim at all, rather than an empty or null claim.
		if (noteValues == null)
			return;
		OIDCAttributeMapperHelper.mapClaim(token, mappingModel, noteValues);
	}

	/**
	 * Covers claims placed directly in the token endpoint response, using the same lookup as the
	 * token override.
	 */
	@Override
	protected void setClaim(AccessTokenResponse accessTokenResponse, ProtocolMapperModel mappingModel, UserSessionModel userSession,
			KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
		Collection<String> noteValues = getClaim(mappingModel, userSession, clientSessionCtx);
		if (noteValues == null)
			return;
		OIDCAttributeMapperHelper.mapClaim(accessTokenResponse, mappingModel, noteValues);
	}

	private Collection<String> getClaim(ProtocolMapperModel mappingModel, UserSessionModel userSession, ClientSessionContext clientSessionCtx) {
		// The note name comes from this mapper's config; e.g. with the default iss_fwd and to-hash
		// on, the same issuer value yields the same UUID on every call, so clients see a stable
		// opaque id instead of the raw value.
		String noteName = mappingModel.getConfig().get(ProtocolMapperUtils.USER_SESSION_NOTE);
		String value = userSession.getNote(noteName);
		LOGGER.debug("setClaim token : get note " + noteName + "=" + value);
		if (value == null)
			return null;
		if (Boolean.valueOf(mappingModel.getConfig().get(TO_HASH))) {
			// nameUUIDFromBytes makes a version 3, MD5-based UUID that is identical for identical
			// bytes; getBytes uses the platform default charset.
			value = UUID.nameUUIDFromBytes(value.getBytes()).toString();
		}
		Collection<String> attributeValue = new ArrayList<String>();
		attributeValue.add(value);
		return attributeValue;
	}

	/**
	 * Shortcut for callers without a userinfo choice; it delegates with userInfo set to false.
	 */
	public static ProtocolMapperModel createClaimMapper(String name, String userSessionNote, String tokenClaimName, String jsonType,
			boolean accessToken, boolean idToken, boolean introspectionEndpoint) {
		return createClaimMapper(name, userSessionNote, tokenClaimName, jsonType, accessToken, idToken, false, introspectionEndpoint);
	}

	public static ProtocolMapperModel createClaimMapper(String name, String userSessionNote, String tokenClaimName, String jsonType,
			boolean accessToken, boolean idToken, boolean userInfo, boolean introspectionEndpoint) {
		ProtocolMapperModel mapper = new ProtocolMapperModel();
		mapper.setName(name);
		mapper.setProtocolMapper(PROVIDER_ID);
		mapper.setProtocol(OIDCLoginProtocol.LOGIN_PROTOCOL);
		Map<String, String> config = new HashMap<String, String>();
		config.put(ProtocolMapperUtils.USER_SESSION_NOTE, userSessionNote);
		config.put(OIDCAttributeMapperHelper.TOKEN_CLAIM_NAME, tokenClaimName);
		config.put(OIDCAttributeMapperHelper.JSON_TYPE, jsonType);
		// Each include flag is written only when true; an absent key counts as not included.
		if (accessToken)
			config.put(OIDCAttributeMapperHelper.INCLUDE_IN_ACCESS_TOKEN, "true");
		if (idToken)
			config.put(OIDCAttributeMapperHelper.INCLUDE_IN_ID_TOKEN, "true");
		if (userInfo)
			config.put(OIDCAttributeMapperHelper.INCLUDE_IN_USERINFO, "true");
		if (introspectionEndpoint)
			config.put(OIDCAttributeMapperHelper.INCLUDE_IN_INTROSPECTION, "true");
		mapper.setConfig(config);
		return mapper;
	}

	/**
	 * Create config model mapping the described user session note with Keycloak's built-in user session note mapper.
	 * 
	 * @param userSessionNoteDescriptor the descriptor of the model to map.
	 * @return a {@link ProtocolMapperModel} for the descriptor.
	 */
	public static ProtocolMapperModel createUserSessionNoteMapper(UserSessionNoteDescriptor userSessionNoteDescriptor) {
		// The resulting model names Keycloak's built-in mapper rather than PROVIDER_ID, so this
		// class's UUID option does not apply to it. The descriptor's toString becomes the note
		// name, and the claim goes into the access token, the ID token and introspection.
		return org.keycloak.protocol.oidc.mappers.UserSessionNoteMapper.createClaimMapper(userSessionNoteDescriptor.getDisplayName(), userSessionNoteDescriptor.toString(),
				userSessionNoteDescriptor.getTokenClaim(), "String", true, true, true);
	}
}
