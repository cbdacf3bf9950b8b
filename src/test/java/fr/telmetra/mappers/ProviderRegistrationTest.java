/*
 * Checks that the ServiceLoader registrations on the classpath expose both mappers, each found by
 * its PROVIDER_ID under its own Keycloak provider interface.
 */
package fr.telmetra.mappers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.keycloak.broker.provider.IdentityProviderMapper;
import org.keycloak.protocol.ProtocolMapper;

class ProviderRegistrationTest {

	@Test
	void keycloakFindsBothMappers() {
		// p.get() instantiates every registered provider so that its getId() can be compared.
		assertTrue(ServiceLoader.load(IdentityProviderMapper.class).stream()
				.anyMatch(p -> ClaimToUserSessionNoteMapper.PROVIDER_ID.equals(p.get().getId())));
		assertTrue(ServiceLoader.load(ProtocolMapper.class).stream()
				.anyMatch(p -> UserSessionNoteMapper.PROVIDER_ID.equals(p.get().getId())));
	}
}
