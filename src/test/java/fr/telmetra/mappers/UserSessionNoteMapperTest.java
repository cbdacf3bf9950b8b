/*
 * Tests the protocol mapper that copies a user-session note into a token claim. Models come from
 * the class's own factory methods, and getNote is stubbed on a mocked user session. Each transform
 * method then runs on an empty token, and the test reads the named claim from getOtherClaims.
 * Other tests cover the to-hash option, a missing note and the exact config the factories produce.
 */
package fr.telmetra.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.ImpersonationSessionNote;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.ProtocolMapperUtils;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.IDToken;

class UserSessionNoteMapperTest {

	private final UserSessionNoteMapper mapper = new UserSessionNoteMapper();
	/**
	 * Deep stubs make chained calls on the session return mocks instead of null.
	 */
	private final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
	private final UserSessionModel userSession = mock(UserSessionModel.class);
	private final ClientSessionContext clientSessionCtx = mock(ClientSessionContext.class);

	/**
	 * Builds the iss_fwd to issuer_fwd model with every boolean flag set.
	 * createdModelsCarryTheConfigKeycloakReads shows that this eight-argument form also sets the
	 * user-info flag.
	 */
	private ProtocolMapperModel model() {
		ProtocolMapperModel model = UserSessionNoteMapper.createClaimMapper("iss", "iss_fwd", "issuer_fwd", "String", true, true,
				true, true);
		// Sets the access-token-response inclusion flag so that transformAccessTokenResponse has
		// it to read alongside the other inclusion flags.
		model.getConfig().put(OIDCAttributeMapperHelper.INCLUDE_IN_ACCESS_TOKEN_RESPONSE, "true");
		return model;
	}

	@Test
	void noteLandsInTheClaimOfEveryToken() {
		when(userSession.getNote("iss_fwd")).thenReturn("https://upstream/realms/a");
		ProtocolMapperModel model = model();

		IDToken idToken = mapper.transformIDToken(new IDToken(), model, session, userSession, clientSessionCtx);
		AccessToken accessToken = mapper.transformAccessToken(new AccessToken(), model, session, userSession, clientSessionCtx);
		AccessToken userInfo = mapper.transformUserInfoToken(new AccessToken(), model, session, userSession, clientSessionCtx);
		AccessToken introspection = mapper.transformIntrospectionToken(new AccessToken(), model, session, userSession,
				clientSessionCtx);
		AccessTokenResponse response = mapper.transformAccessTokenResponse(new AccessTokenResponse(), model, session,
				userSession, clientSessionCtx);

		// A raw Map array lets one loop check the same claim on the ID token, access token,
		// user-info token, introspection token and token response.
		for (Map<String, Object> claims : new Map[] { idToken.getOtherClaims(), accessToken.getOtherClaims(),
				userInfo.getOtherClaims(), introspection.getOtherClaims(), response.getOtherClaims() }) {
			assertEquals("https://upstream/realms/a", claims.get("issuer_fwd"));
		}
	}

	@Test
	void toHashGivesTheNameBasedUuidOfTheNote() {
		when(userSession.getNote("iss_fwd")).thenReturn("https://upstream/realms/a");
		ProtocolMapperModel model = model();
		// to-hash is set directly by its literal key on top of the otherwise unchanged model.
		model.getConfig().put("to-hash", "true");

		AccessToken token = mapper.transformAccessToken(new AccessToken(), model, session, userSession, clientSessionCtx);

		// The expected value is the name-based (MD5, version 3) UUID of the note's bytes in the
		// default charset, so the raw issuer text does not appear.
		assertEquals(UUID.nameUUIDFromBytes("https://upstream/realms/a".getBytes()).toString(),
				token.getOtherClaims().get("issuer_fwd"));
	}

	@Test
	void missingNoteAddsNoClaim() {
		// getNote is left unstubbed, so the mock returns null, and the claim key must be absent
		// rather than mapped to null.
		AccessToken token = mapper.transformAccessToken(new AccessToken(), model(), session, userSession, clientSessionCtx);

		assertFalse(token.getOtherClaims().containsKey("issuer_fwd"));
	}

	@Test
	void createdModelsCarryTheConfigKeycloakReads() {
		// This uses the seven-argument form, where the note amr is exposed as claim amr_fwd with
		// JSON type.
		ProtocolMapperModel model = UserSessionNoteMapper.createClaimMapper("amr", "amr", "amr_fwd", "JSON", true, false,
				true);
		assertEquals(UserSessionNoteMapper.PROVIDER_ID, model.getProtocolMapper());
		assertEquals(OIDCLoginProtocol.LOGIN_PROTOCOL, model.getProtocol());
		// Exact map equality proves that no other keys are written. There is no ID-token or
		// user-info flag and no to-hash entry for this combination.
		assertEquals(Map.of(ProtocolMapperUtils.USER_SESSION_NOTE, "amr", OIDCAttributeMapperHelper.TOKEN_CLAIM_NAME, "amr_fwd",
				OIDCAttributeMapperHelper.JSON_TYPE, "JSON", OIDCAttributeMapperHelper.INCLUDE_IN_ACCESS_TOKEN, "true",
				OIDCAttributeMapperHelper.INCLUDE_IN_INTROSPECTION, "true"), model.getConfig());

		assertEquals("true", model().getConfig().get(OIDCAttributeMapperHelper.INCLUDE_IN_USERINFO));

		// The built-in factory is expected to take the mapper name from the display name, the note
		// key from toString, and the claim name from getTokenClaim.
		ProtocolMapperModel builtIn = UserSessionNoteMapper.createUserSessionNoteMapper(ImpersonationSessionNote.IMPERSONATOR_ID);
		assertEquals(ImpersonationSessionNote.IMPERSONATOR_ID.getDisplayName(), builtIn.getName());
		assertEquals(ImpersonationSessionNote.IMPERSONATOR_ID.toString(),
				builtIn.getConfig().get(ProtocolMapperUtils.USER_SESSION_NOTE));
		assertEquals(ImpersonationSessionNote.IMPERSONATOR_ID.getTokenClaim(),
				builtIn.getConfig().get(OIDCAttributeMapperHelper.TOKEN_CLAIM_NAME));
	}
}
