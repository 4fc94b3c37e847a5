/*
 * Tells the remote service admin framework that this provider handles the
 * "com.syvevio.dosgi.essencermi" configuration type, returning the supported types, intents and
 * configuration defaults from EssenceRmiConstants. The framework calls
 * createRemoteServiceAdminInstance to build instances wired to an RSAInstanceCustomizer.
 */
package com.syvevio.dosgi.dsw.essencermi;

import com.google.common.base.Objects;
import com.syvevio.dosgi.dsw.service.RemoteServiceAdminFactoryCustomizer;
import com.syvevio.dosgi.dsw.service.RemoteServiceAdminInstance;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class RSAFactoryCustomizer implements RemoteServiceAdminFactoryCustomizer  {

	public String getDefaultConfigurationType() {
		return "com.syvevio.dosgi.essencermi";
	}

	public Collection<String> getSupportedConfigurationTypes() {
		return EssenceRmiConstants.SUPPORTED_CONFIG_TYPES;
	}

	public Collection<String> getSupportedIntents() {
		return EssenceRmiConstants.SUPPORTED_INTENTS;
	}

	public Map<String,Object> getConfigurationDefaults() {
		return EssenceRmiConstants.getConfigurationDefaults();
	}

	public RemoteServiceAdminInstance createRemoteServiceAdminInstance(
            BundleContext rsaContext,
            BundleContext proxyContext, Map<String,Object> config) {
		// Each instance gets its own RSAInstanceCustomizer, so the socket factory cache and
		// lifecycle state are not shared between instances.
		return new RemoteServiceAdminInstance(rsaContext, proxyContext, this, new RSAInstanceCustomizer(), config);
	}

	@Override
	public String toString() {
		Objects.ToStringHelper ts = Objects.toStringHelper(this);
		// The identity hash tells instances apart in logs even when other fields would print the
		// same.
		ts.add("this", "0x" + Integer.toHexString(System.identityHashCode(this)));
		return ts.toString();
	}
}
