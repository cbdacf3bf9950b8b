/*
 * Identity-provider mapper that runs on both the first import and later brokered logins, reading
 * the amr, acr and, when enabled, iss claims from an upstream OIDC login and storing them as user
 * session notes. Each amr or acr value is looked up in an admin-configured map and either replaced
 * by the mapped list, kept as is, or dropped. The combined result is written as a JSON array
 * string. The notes are set on the authentication session, where a token mapper such as
 * UserSessionNoteMapper can later copy one into a claim.
 */
package fr.telmetra.mappers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.logging.Logger;
import org.keycloak.broker.oidc.KeycloakOIDCIdentityProviderFactory;
import org.keycloak.broker.oidc.OIDCIdentityProviderFactory;
import org.keycloak.broker.oidc.mappers.AbstractClaimMapper;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.IdentityProviderSyncMode;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

/*
 * Mapper une claim en note de session si elle existe
 */
public class ClaimToUserSessionNoteMapper extends AbstractClaimMapper {

	private static final Logger LOG = Logger.getLogger(ClaimToUserSessionNoteMapper.class);

	/**
	 * Each key names a config entry both where the static block declares it and where
	 * addClaimsToSessionNote reads it back, so renaming only one side makes the read find nothing.
	 */
	private static final String AMR_MAPPING = "amrMapping";
	private static final String AMR_ALLOW = "amrAllow";
	private static final String ACR_MAPPING = "acrMapping";
	private static final String ACR_ALLOW = "acrAllow";

	private static final String ISSFWD_ALLOW = "issFwdAllow";

	private static final String[] COMPATIBLE_PROVIDERS = { KeycloakOIDCIdentityProviderFactory.PROVIDER_ID,
			OIDCIdentityProviderFactory.PROVIDER_ID };

	/**
	 * Holds five entries, filled once in the static block and returned as is by
	 * getConfigProperties; the two MAP_TYPE entries hold key to value-list maps, read back with
	 * getConfigMap.
	 */
	private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = new ArrayList<ProviderConfigProperty>();

	static {
		ProviderConfigProperty property;

		// amr Mapping
		property = new ProviderConfigProperty();
		property.setName(AMR_MAPPING);
		property.setLabel("AMR");
		property.setHelpText("AMR mappings");
		property.setType(ProviderConfigProperty.MAP_TYPE);
		CONFIG_PROPERTIES.add(property);

		property = new ProviderConfigProperty();
		property.setName(AMR_ALLOW);
		property.setLabel("Allow AMR not map");
		property.setHelpText("AMR allow non defined value");
		property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		CONFIG_PROPERTIES.add(property);

		// ACR Mapping
		property = new ProviderConfigProperty();
		property.setName(ACR_MAPPING);
		property.setLabel("ACR");
		property.setHelpText("ACR mappings");
		property.setType(ProviderConfigProperty.MAP_TYPE);
		CONFIG_PROPERTIES.add(property);

		property = new ProviderConfigProperty();
		property.setName(ACR_ALLOW);
		property.setLabel("Allow ACR not map");
		property.setHelpText("ACR allow non defined value");
		property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		CONFIG_PROPERTIES.add(property);

		// Iss
		property = new ProviderConfigProperty();
		property.setName(ISSFWD_ALLOW);
		property.setLabel("Store iss");
		property.setHelpText("Store iss value in user session note");
		property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
		CONFIG_PROPERTIES.add(property);
	}

	/**
	 * Contains every enum constant, so supportsSyncMode accepts any sync mode the provider is set
	 * to.
	 */
	private static final Set<IdentityProviderSyncMode> IDENTITY_PROVIDER_SYNC_MODES = new HashSet<>(
			Arrays.asList(IdentityProviderSyncMode.values()));

	public static final String PROVIDER_ID = "kns-oidc-user-session-amr-acr-note-idp-mapper";

	@Override
	public String[] getCompatibleProviders() {
		return COMPATIBLE_PROVIDERS;
	}

	@Override
	public String getDisplayCategory() {
		return "User Session AMR & ACR";
	}

	@Override
	public String getDisplayType() {
		return "User Session Note AMR & ACR Mapper";
	}

	@Override
	public String getHelpText() {
		return "Add ACR & AMR to user session note with translate mapping";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return CONFIG_PROPERTIES;
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public boolean supportsSyncMode(IdentityProviderSyncMode syncMode) {
		return IDENTITY_PROVIDER_SYNC_MODES.contains(syncMode);
	}

	@Override
	public void importNewUser(KeycloakSession session, RealmModel realm, UserModel user,
			IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {

		addClaimsToSessionNote(mapperModel, context);

	}

	@Override
	public void updateBrokeredUser(KeycloakSession session, RealmModel realm, UserModel user,
			IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {

		addClaimsToSessionNote(mapperModel, context);

	}

	/**
	 * Runs on both first import and later logins. It rewrites the amr and acr notes, then, when
	 * Store iss is on, sets iss_fwd from either the token or the provider config.
	 */
	private void addClaimsToSessionNote(IdentityProviderMapperModel mapperModel, BrokeredIdentityContext context) {

		Map<String, List<String>> amrMapping = mapperModel.getConfigMap(AMR_MAPPING);
		// parseBoolean gives false for a missing or non-"true" value, so by default unmapped
		// values are dropped.
		boolean amrAllow = Boolean.parseBoolean(mapperModel.getConfig().get(AMR_ALLOW));

		Map<String, List<String>> acrMapping = mapperModel.getConfigMap(ACR_MAPPING);
		boolean acrAllow = Boolean.parseBoolean(mapperModel.getConfig().get(ACR_ALLOW));

		boolean issFwdAllow = Boolean.parseBoolean(mapperModel.getConfig().get(ISSFWD_ALLOW));

		// Both claims take the same path and are stored under their own names; e.g. amrMapping
		// {pwd: [password, knowledge]} with claim amr [pwd, otp] stores ["password","knowledge"]
		// when amrAllow is false, and ["password","knowledge","otp"] when it is true.
		evaluate(context, "amr", "amr", amrMapping, amrAllow);
		evaluate(context, "acr", "acr", acrMapping, acrAllow);

		// Iss forward
		Object iss;
		if (issFwdAllow) {
			// A String iss is copied verbatim; any other type only logs a warning and leaves
			// iss_fwd unset.
			if ((iss = getClaimValue(context, "iss")) != null) {
				if (iss instanceof String) {
					context.getAuthenticationSession().setUserSessionNote("iss_fwd", (String) iss);
				} else {
					LOG.warn("iss claim : " + iss + " " + iss.getClass());
				}
			} else {
				// With no iss claim, the note falls back to the issuer entry of the identity
				// provider's own config.
				String issConf = context.getIdpConfig().getConfig().get("issuer");
				LOG.warn("iss non présent, from configuration " + context.getIdpConfig().getConfig());
				context.getAuthenticationSession().setUserSessionNote("iss_fwd", issConf);
			}
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("User Session note : " + context.getAuthenticationSession().getUserSessionNotes());
		}
	}

	/**
	 * Reads one claim and passes each string value through translateMap, keeping claim order and
	 * duplicates. The concatenated result is stored under storeName as a JSON array, and
	 * non-string values are logged and skipped.
	 */
	private void evaluate(BrokeredIdentityContext context, String claimName, String storeName,
			Map<String, List<String>> mapping, boolean allowNonMappingValue) {
		Object claimValueObj = getClaimValue(context, claimName);

		List<String> values = new ArrayList<String>();
		if (claimValueObj != null) {
			if (claimValueObj instanceof String) {
				values = translateMap((String) claimValueObj, mapping, allowNonMappingValue);
			} else if (claimValueObj instanceof ArrayList<?> items) {
				// values is reassigned in the String branch, so it is not effectively final and
				// the lambda cannot capture it; inValues is a final alias to the same list.
				List<String> inValues = values;
				items.forEach(item -> {
					if (item instanceof String) {
						inValues.addAll(translateMap((String) item, mapping, allowNonMappingValue));
					} else {
						LOG.warn(claimName + "claimValueObj item : " + item + " " + item.getClass());
					}

				});

			} else {
				LOG.warn(claimName + "claimValueObj : " + claimValueObj + " " + claimValueObj.getClass());
			}
		}
		// When nothing survives translation (no claim, unmapped values with allow off, or a key
		// mapped to an empty list), no note is set and any existing note stays as it was.
		if (!values.isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			// Convert the list to a JSON string
			String jsonValues = null;
			try {
				jsonValues = objectMapper.writeValueAsString(values);
			} catch (JsonProcessingException e) {
				LOG.warn(claimName + " serialisation : " + e.getMessage());
			}

			context.getAuthenticationSession().setUserSessionNote(storeName, jsonValues);
		}
	}

	/*
	 * Get List de valeurs associées à la clé
	 */
	private List<String> translateMap(String value, Map<String, List<String>> mapping, boolean allowNonMappingValue) {
		// A mapped key always wins, even when its list is empty; the flag only decides keys absent
		// from the map, which are kept as a one-element list when true and dropped when false.
		if (mapping.containsKey(value)) {
			return mapping.get(value);
		} else if (allowNonMappingValue) {
			List<String> values = new ArrayList<>();
			values.add(value);
			return values;
		} else {
			return new ArrayList<String>();
		}

	}

}
