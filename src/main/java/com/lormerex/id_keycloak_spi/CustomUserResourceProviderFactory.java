/*
 * Registers a Keycloak realm resource provider under the id "custom-resource", and Keycloak calls
 * create for each session to build a CustomUserResourceProvider bound to that session. The two
 * helper methods wire a new service over a new repository for the given session on every call, so
 * no instance is shared between sessions. init, postInit and close keep no state.
 */
package com.lormerex.id_keycloak_spi;

import com.lormerex.id_keycloak_spi.providers.CustomUserResourceProvider;
import com.lormerex.id_keycloak_spi.repository.UserRepository;
import com.lormerex.id_keycloak_spi.repository.impls.UserRepositoryImpl;
import com.lormerex.id_keycloak_spi.service.UserProviderService;
import com.lormerex.id_keycloak_spi.service.impls.UserProviderServiceImpl;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

@Slf4j
public class CustomUserResourceProviderFactory implements RealmResourceProviderFactory {

    /**
     * Keycloak uses the factory id as the path segment for this realm resource, so changing the
     * value moves its endpoints.
     */
    public static final String USER_RESOURCE_URI = "custom-resource";

    @Override
    public String getId() {
        return USER_RESOURCE_URI;
    }

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new CustomUserResourceProvider(session);
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public void close() {

    }


    public UserProviderService userProvider(KeycloakSession session) {
        return new UserProviderServiceImpl(userRepository(session));
    }

    public UserRepository userRepository(KeycloakSession session) {
        return new UserRepositoryImpl(session);
    }
}
