/*
 * Tests the identity-provider mapper that turns claims from a brokered upstream login into
 * user-session notes. Each test puts a parsed ID token or user-info JSON into the shared context
 * data and passes a config map with mapping lists and allow flags. It then checks which notes land
 * on the mocked authentication session. The amr values are translated through key/value pairs, acr
 * values are kept only when mapped or when acrAllow is on, and iss_fwd falls back to the issuer
 * configured on the provider.
 */
package fr.telmetra.mappers;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.keycloak.broker.oidc.OIDCIdentityProvider;
import org.keycloak.broker.oidc.OIDCIdentityProviderConfig;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.representations.JsonWebToken;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.keycloak.util.JsonSerialization;

import com.fasterxml.jackson.databind.JsonNode;

class ClaimToUserSessionNoteMapperTest {

	private final ClaimToUserSessionNoteMapper mapper = new ClaimToUserSessionNoteMapper();
	private final AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class);
	private final BrokeredIdentityContext context;

	/**
	 * Builds an enabled OIDC provider config whose issuer is the fallback value for iss_fwd when
	 * no iss claim is present.
	 */
	ClaimToUserSessionNoteMapperTest() {
		OIDCIdentityProviderConfig idpConfig = new OIDCIdentityProviderConfig();
		idpConfig.setEnabled(true);
		idpConfig.setIssuer("https://upstream/realms/configured");
		context = new BrokeredIdentityContext("upstream-user", idpConfig);
		context.setAuthenticationSession(authSession);
	}

	/** The upstream ID token, parsed as the identity provider parses it. */
	private void idToken(String claims) throws Exception {
		// Stores the token under the key the OIDC provider uses for its validated ID token, which
		// is where the mapper is expected to find amr and acr.
		context.getContextData().put(OIDCIdentityProvider.VALIDATED_ID_TOKEN,
				JsonSerialization.readValue(claims, JsonWebToken.class));
	}

	/** The config as the admin console saves it: a MAP_TYPE option is a JSON list of key/value pairs. */
	private static IdentityProviderMapperModel model(Map<String, String> config) {
		IdentityProviderMapperModel model = new IdentityProviderMapperModel();
		// Map.of returns an immutable map, so a HashMap copy gives the model an ordinary mutable
		// config.
		model.setConfig(new HashMap<>(config));
		return model;
	}

	@Test
	void amrAndAcrAreTranslatedIntoJsonArrayNotes() throws Exception {
		// The number 7 and the unmapped sms are there to show that they are dropped. The single
		// acr string shows it is written as an array.
		idToken("{\"amr\":[\"pwd\",\"hwk\",7,\"sms\"],\"acr\":\"eidas2\"}");
		IdentityProviderMapperModel model = model(Map.of(
				"amrMapping", "[{\"key\":\"pwd\",\"value\":\"pwd\"},{\"key\":\"hwk\",\"value\":\"mfa\"},{\"key\":\"hwk\",\"value\":\"hwk\"}]",
				"acrMapping", "[{\"key\":\"eidas1\",\"value\":\"low\"}]",
				"acrAllow", "true"));

		mapper.importNewUser(null, null, null, model, context);

		// Trace: pwd maps to pwd, and hwk matches two pairs giving mfa then hwk in list order. The
		// number 7 and sms are discarded, which leaves ["pwd","mfa","hwk"].
		verify(authSession).setUserSessionNote("amr", "[\"pwd\",\"mfa\",\"hwk\"]");
		// eidas2 has no acrMapping entry but acrAllow is true, so it is kept as a one-element
		// array.
		verify(authSession).setUserSessionNote("acr", "[\"eidas2\"]");
	}

	@Test
	void nothingSurvivingWritesNoNote() throws Exception {
		idToken("{\"amr\":[\"otp\"],\"acr\":\"eidas2\"}");

		// otp matches no key, and there is neither an acrMapping nor acrAllow, so neither claim
		// has a surviving value.
		mapper.updateBrokeredUser(null, null, null, model(Map.of("amrMapping", "[{\"key\":\"pwd\",\"value\":\"pwd\"}]")),
				context);

		verify(authSession, never()).setUserSessionNote(eq("amr"), any());
		verify(authSession, never()).setUserSessionNote(eq("acr"), any());
	}

	@Test
	void issFwdComesFromTheClaimOrTheConfiguredIssuerOnlyWhenStoreIssIsOn() throws Exception {
		// No ID token or user info is in the context yet, so the configured issuer is expected.
		mapper.updateBrokeredUser(null, null, null, model(Map.of("issFwdAllow", "true")), context);
		verify(authSession).setUserSessionNote("iss_fwd", "https://upstream/realms/configured");

		// Once user info carries an iss claim, that claim is expected to win over the configured
		// issuer.
		context.getContextData().put(OIDCIdentityProvider.USER_INFO,
				JsonSerialization.readValue("{\"iss\":\"https://upstream/realms/claim\"}", JsonNode.class));
		mapper.updateBrokeredUser(null, null, null, model(Map.of("issFwdAllow", "true")), context);
		verify(authSession).setUserSessionNote("iss_fwd", "https://upstream/realms/claim");

		// A fresh mock is used because authSession already recorded iss_fwd calls, so the never()
		// check would not isolate the last call.
		AuthenticationSessionModel offSession = mock(AuthenticationSessionModel.class);
		context.setAuthenticationSession(offSession);
		// The user info with iss is still present, so only the false flag explains why no note is
		// written.
		mapper.importNewUser(null, null, null, model(Map.of("issFwdAllow", "false")), context);
		verify(offSession, never()).setUserSessionNote(eq("iss_fwd"), anyString());
	}
}
